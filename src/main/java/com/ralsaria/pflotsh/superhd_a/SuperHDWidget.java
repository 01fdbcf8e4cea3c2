package com.ralsaria.pflotsh.superhd_a;

import androidx.preference.PreferenceManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class SuperHDWidget extends AppWidgetProvider {
    /**
     * Shared across every widget id handled in one onUpdate pass; loadPlaceName sets it per widget,
     * empty when no name is stored (a geocoded name is set on the title later).
     */
    private String placeName = "";
    private final String widgetTag = "weeklyWidget";
    final String extraAppWidgetIdKey = "com.example.superhd.weeklywidget.extraappwidgetid";

    /**
     * Builds a broadcast back to this provider carrying the widget id. Since the request code is
     * random, each call usually yields a distinct PendingIntent, so FLAG_UPDATE_CURRENT rarely
     * merges two widgets' extras.
     */
    private android.app.PendingIntent buildActionPendingIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(extraAppWidgetIdKey, appWidgetId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 (S) on, a PendingIntent must declare its mutability or creation throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, (int) (Math.random() * 10000), intent, flags);
    }

    /**
     * Fills placeName for one widget: the name stored at configuration wins; otherwise placeName
     * stays empty and the global latitude and longitude are reverse geocoded on a worker thread,
     * which then sets the found name as the title of view and pushes view to the widget again.
     */
    public void loadPlaceName(Context context, RemoteViews view, int appWidgetId) {
        placeName = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String storedPlaceName = preferences.getString("com.example.superhd.weeklywidget.name." + appWidgetId, null);
        if (storedPlaceName != null) {
            placeName = storedPlaceName;
            return;
        }
        new Thread(() -> {
            try {
                Log.v("widget", "Get Place");
                Geocoder geocoder;
                List<Address> addresses;
                geocoder = new Geocoder(context);
                // These defaults apply only when no global location has been stored yet.
                float latitude = preferences.getFloat("latitude", 47.36667f);
                float longitude = preferences.getFloat("longitude", 8.55f);
                // Blocking network lookup, so it runs on this thread and not the receiver's main
                // thread; any failure, including no geocoder backend, lands in the catch and
                // leaves the title empty.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                Address address = null;
                if (!addresses.isEmpty()) {
                    address = addresses.get(0);
                }

                if (address != null) {
                    // getLocality may return null, and the title then shows empty. The title is
                    // set on the main thread, after onUpdate has pushed view.
                    String locality = address.getLocality();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        view.setTextViewText(R.id.superhd_widget_toolbar_title, locality);
                        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, view);
                        Log.v("widget", "Get Place updated widget");
                    });
                }
            } catch (Exception exception) {
                Log.e("widget","Exception while geocoding: " + exception.getLocalizedMessage());
                exception.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d("widget", "Changed dimensions: " + minWidth + " width; " + minHeight + " height");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A resize makes the list reload its rows so the factory can lay them out for the new
        // size.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.weeklyForecastListView);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            Log.v(widgetTag, "Deleted app widget: " + id);
            // Removes only the location keys; the theme key for this id stays in preferences.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove("com.example.superhd.weeklywidget.lon." + id)
                    .remove("com.example.superhd.weeklywidget.lat." + id)
                    .remove("com.example.superhd.weeklywidget.name." + id)
                    .apply();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // getAction() can be null for some broadcasts, and equals would then throw before
        // super.onReceive runs.
        if (intent.getAction().equals("com.example.superhd.weeklywidget.CLICK_ACTION")) {

            // A receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to start one.
            Intent openMainActivity = new Intent(context, MainActivity.class);
            openMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openMainActivity);
        }
        else if (intent.getAction().equals("com.example.myapp.action.UPDATE_CLICK")) {

            // Reads the id under the custom key written by buildActionPendingIntent, not the
            // standard EXTRA_APPWIDGET_ID.
            int appWidgetId = intent.getIntExtra(extraAppWidgetIdKey, AppWidgetManager.INVALID_APPWIDGET_ID);
            Toast.makeText(context, "Refresh", Toast.LENGTH_SHORT).show();
            int[] appWidgetIds = new int[] { appWidgetId };

            // 1. Update the data in your widget’s layout
            onUpdate(context, appWidgetManager, appWidgetIds);

            // 2. Tell the widget to refresh its collection
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.weeklyForecastListView);
        }
        // The base class dispatches the standard widget actions such as update and delete to
        // onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("widget", "Widget on update called");
        // There may be multiple widgets active, so update all of them
        for (int i = 0; i < appWidgetIds.length; ++i) {
            int widgetId = appWidgetIds[i];

            // Set up the intent that starts the forecast service, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, WidgetService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The extras are folded into the data URI so intents for different widget ids are not
            // equal; otherwise the system would reuse one adapter for all widgets.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Instantiate the RemoteViews object for the App Widget layout.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.super_hd_widget);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Theme codes are written by the configure activity: 0 default, 1 dark, 2 transparent
            // with white text, 3 transparent with black text. Unknown values fall back to default.
            int theme = preferences.getInt("com.example.superhd.weeklywidget.theme." + widgetId, 0);
            if (theme == 1) {
                rv.setInt(R.id.superhd_widget_root, "setBackgroundColor",  Color.BLACK);
                rv.setTextColor(R.id.superhd_widget_toolbar_title, Color.WHITE);
                rv.setTextColor(R.id.superhd_widget_toolbar_date, Color.WHITE);
                rv.setInt(R.id.superhd_widget_toolbar_refresh_button, "setColorFilter", Color.parseColor("#FFFFFF"));
            } else if (theme == 2) { // transprent
                rv.setInt(R.id.superhd_widget_root, "setBackgroundColor",  Color.TRANSPARENT);
                rv.setTextColor(R.id.superhd_widget_toolbar_title, Color.WHITE);
                rv.setTextColor(R.id.superhd_widget_toolbar_date, Color.WHITE);
                rv.setInt(R.id.superhd_widget_toolbar_refresh_button, "setColorFilter", Color.parseColor("#FFFFFF"));
            } else if (theme == 3) {
                rv.setInt(R.id.superhd_widget_root, "setBackgroundColor",  Color.TRANSPARENT);
                rv.setTextColor(R.id.superhd_widget_toolbar_title, Color.BLACK);
                rv.setTextColor(R.id.superhd_widget_toolbar_date, Color.BLACK);
                rv.setInt(R.id.superhd_widget_toolbar_refresh_button, "setColorFilter", Color.parseColor("#000000"));
            } else { // default
                rv.setInt(R.id.superhd_widget_root, "setBackgroundColor",  Color.WHITE);
                rv.setTextColor(R.id.superhd_widget_toolbar_title, Color.rgb(70, 70, 70));
                rv.setTextColor(R.id.superhd_widget_toolbar_date, Color.rgb(70, 70, 70));
                rv.setInt(R.id.superhd_widget_toolbar_refresh_button, "setColorFilter", Color.parseColor("#000000"));
            }

            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService  through the specified intent.
            // This is how you populate the data.
            rv.setRemoteAdapter(R.id.weeklyForecastListView, intent);

            // Must run before the title is set, because it updates the shared placeName field.
            loadPlaceName(context, rv, widgetId);
            // Example: Monday 14:05 in an English locale formats as "Mon, 14:05"; this is the time
            // of the last refresh.
            SimpleDateFormat dateFormat = new SimpleDateFormat("E, HH:mm", Locale.getDefault());
            String now = dateFormat.format(Calendar.getInstance().getTime());

            rv.setTextViewText(R.id.superhd_widget_toolbar_title, placeName);

            rv.setTextViewText(R.id.superhd_widget_toolbar_date, now);


        // Forces the list rows to reload on each update, not only when the adapter is first
        // attached.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.weeklyForecastListView);
            Intent clickIntent = new Intent(context, SuperHDWidget.class);
            clickIntent.setAction("com.example.superhd.weeklywidget.CLICK_ACTION");
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Request code 0 and the same action make every widget share one PendingIntent, with
            // FLAG_UPDATE_CURRENT replacing its extras; the click handler only opens the main
            // activity, so the id is not needed.
            android.app.PendingIntent clickPendingIntent = android.app.PendingIntent.getBroadcast(context,
                    0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE: 0));

            rv.setPendingIntentTemplate(R.id.weeklyForecastListView, clickPendingIntent);
            // The button and the surrounding area both trigger the same refresh.
            rv.setOnClickPendingIntent(R.id.superhd_widget_toolbar_refresh_button, buildActionPendingIntent(context, "com.example.myapp.action.UPDATE_CLICK", widgetId));
            rv.setOnClickPendingIntent(R.id.superhd_widget_toolbar_refresh_area, buildActionPendingIntent(context, "com.example.myapp.action.UPDATE_CLICK", widgetId));

            appWidgetManager.updateAppWidget(widgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
