/*
 * Supplies the rows of a home-screen list widget of daily forecasts. onDataSetChanged reads the
 * widget's saved place and starts the summary download with this object as listener. It then
 * blocks on a latch until notifyDataSetChanged delivers the table or 30 seconds pass.
 * notifyDataSetChanged keeps every table item and copies the HEADER items into days, one per row.
 * getCount and getViewAt read days under its lock, so a delivery landing on another thread never
 * shows a half-built list, and onDestroy empties days so the count drops to zero.
 */
package com.ralsaria.pflotsh.superhd_a;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralsaria.pflotsh.library_a.DataSetListener;
import androidx.preference.PreferenceManager;
import com.ralsaria.pflotsh.library_a.summary.SummaryTableItem;
import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rows of the weekly widget: one per day for the widget's place, with the days, weather icons
 * and min/max temperatures that SummaryUtils builds from the summary download.
 */
public class WeeklyViewsFactory implements RemoteViewsService.RemoteViewsFactory, DataSetListener {

    private static final String TAG = "widget";

    private final Context context;
    private final int appWidgetId;
    /**
     * Stays false until onCreate, and onDataSetChanged does nothing while it is false.
     */
    private boolean created = false;
    /**
     * Made anew for every refresh and counted down once by notifyDataSetChanged, so a single
     * delivered table ends the wait.
     */
    private CountDownLatch loaded;
    /**
     * Every table item, kept because getViewAt passes the whole list to getWeatherIcon for the day
     * it draws; each delivery replaces it rather than copying into it.
     */
    private ArrayList<SummaryTableItem> items = new ArrayList<>();
    /**
     * Only the HEADER items, one per widget row; its monitor also guards items.
     */
    private final ArrayList<SummaryTableItem> days = new ArrayList<>();

    public WeeklyViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        created = true;
    }

    /**
     * Downloads the summary for the widget's place and waits for it. The first call comes from
     * WidgetService on the main thread before onCreate, where no download may run; the widget host
     * calls it again from its own thread.
     */
    @Override
    public void onDataSetChanged() {
        if (!created) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The per-widget key wins, then the app's general latitude, then the fixed default;
        // longitude below follows the same order.
        float latitude = preferences.getFloat("com.example.superhd.weeklywidget.lat." + appWidgetId, preferences.getFloat("latitude", 47.36667f));
        float longitude = preferences.getFloat("com.example.superhd.weeklywidget.lon." + appWidgetId, preferences.getFloat("longitude", 8.55f));
        // Set before the download starts, because the listener counts it down and may run before
        // await is reached.
        loaded = new CountDownLatch(1);
        new SummaryUtils().prepareSummaryView(latitude, longitude, this, appWidgetId);
        try {
            // The result of await is ignored: after a timeout the rows show the last delivered
            // table, or none.
            loaded.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while loading the weekly forecast");
        }
    }

    @Override
    public void notifyDataSetChanged(ArrayList<SummaryTableItem> tableItems, int widgetId) {
        synchronized (days) {
            items = tableItems;
            days.clear();
            // For example, a table of HEADER, row, row, HEADER gives two days and so two widget
            // rows.
            for (SummaryTableItem item : tableItems) {
                if (item.type == SummaryTableItem.Type.HEADER) {
                    days.add(item);
                }
            }
        }
        loaded.countDown();
    }

    @Override
    public void onDestroy() {
        synchronized (days) {
            days.clear();
        }
    }

    @Override
    public int getCount() {
        synchronized (days) {
            return days.size();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.super_hd_widget_row);
        SummaryTableItem day;
        synchronized (days) {
            // The host can ask for a position after a refresh shrank the list; a bare row is
            // returned then instead of reading past the end.
            if (position >= days.size()) {
                return row;
            }
            day = days.get(position);
            // Called under the lock so items and day come from the same delivery.
            day.getWeatherIcon(items);
        }
        // Theme 0, the value when none is saved for this widget, gives the grey.
        int textColor = textColor(PreferenceManager.getDefaultSharedPreferences(context).getInt("com.example.superhd.weeklywidget.theme." + appWidgetId, 0));
        row.setTextViewText(R.id.weekly_row_day, day.dayStr);
        row.setImageViewResource(R.id.weekly_row_icon, drawableId(day.iconName));
        row.setImageViewResource(R.id.weekly_row_icon2, drawableId(day.icon2Name));
        // %.0f rounds to whole degrees in the default locale, so 7.6 shows as 8°.
        row.setTextViewText(R.id.weekly_row_min, String.format("%.0f°", day.mintemp));
        row.setTextViewText(R.id.weekly_row_max, String.format("%.0f°", day.maxtemp));
        row.setTextColor(R.id.weekly_row_day, textColor);
        row.setTextColor(R.id.weekly_row_min, textColor);
        row.setTextColor(R.id.weekly_row_max, textColor);
        // Fills the widget's click template, which opens the app.
        row.setOnClickFillInIntent(R.id.weekly_row, new Intent());
        return row;
    }

    /** The text colour of the header of SuperHDWidget for the same theme. */
    static int textColor(int theme) {
        // Themes 1 and 2 give white and 3 black; any other value, 0 included, gives dark grey
        // rgb(70, 70, 70).
        if (theme == 1 || theme == 2) {
            return Color.WHITE;
        } else if (theme == 3) {
            return Color.BLACK;
        }
        return Color.rgb(70, 70, 70);
    }

    private int drawableId(String name) {
        // Looks the icon up by name among the app's drawables; Resources.getIdentifier returns 0
        // when no drawable has that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; with hasStableIds true, the host treats the row at a
        // given position as the same item across refreshes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
