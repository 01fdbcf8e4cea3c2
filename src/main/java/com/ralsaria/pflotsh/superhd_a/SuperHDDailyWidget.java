/*
 * Draws a home-screen widget that shows one forecast day as a bitmap and lets the user step
 * between days. onUpdate renders each widget from the items cached in tableItems and pushes the
 * result through AppWidgetManager. When no items are cached for a widget, it asks SummaryUtils for
 * data with this class as the listener, and notifyDataSetChanged stores the items and renders
 * again. Per-widget settings live in default SharedPreferences under keys ending in the widget id:
 * day number, theme, name and coordinates. onReceive handles the arrow and image clicks, and
 * onDeleted removes most of these keys.
 */
package com.ralsaria.pflotsh.superhd_a;

import androidx.preference.PreferenceManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralsaria.pflotsh.library_a.DataSetListener;
import com.ralsaria.pflotsh.library_a.summary.SummaryTableItem;
import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Each widget id gets its own entries in placeName and tableItems, and onUpdate draws from those
 * entries.
 */
public class SuperHDDailyWidget extends AppWidgetProvider implements DataSetListener {
    final String clickActionId = "com.ralsaria.superhd.dailywidget.clickaction";
    /**
     * Place name per widget id, drawn before the day text in the title; a missing or empty entry
     * leaves the title as the day text alone.
     */
    private HashMap<Integer, String> placeName = new HashMap<>();
    boolean dataReady = false;
    /**
     * Item lists per widget id as passed to notifyDataSetChanged; a non-null entry is what lets
     * onUpdate draw charts and fetch the place name instead of requesting data.
     */
    HashMap<Integer, ArrayList> tableItems = new HashMap<>();



    /**
     * Builds a broadcast back to this receiver carrying the action and the widget id under
     * extraAppWidgetIdKey, which onReceive reads to know which widget's day to change.
     */
    private PendingIntent createClickIntent(Context context, final String action, int wId) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(extraAppWidgetIdKey, wId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) { // Android 12
            flags = 201326592;
        }
        // The request code is picked at random between 0 and 9999 on each call.
        return PendingIntent.getBroadcast(context, (int) (Math.random() * 10000), intent, flags);

    }
    /**
     * Set by the first onUpdate call only; dpToPx, loadWidgetData and notifyDataSetChanged read
     * it, so onUpdate must have run before any of them.
     */
    Context context;



    /**
     * Scales density-independent pixels by the display density and rounds, for example 11 dp at
     * density 2.0 gives 22 px.
     */
    public int dpToPx(float dp){
        final float density = context.getResources().getDisplayMetrics().density;
        int px = Math.round(dp * density);
        return px;
    }


    /**
     * Fills placeName for one widget, preferring a stored name and falling back to a reverse
     * geocode; updateViews is not touched here.
     */
    public void loadPlaceName(Context context, RemoteViews updateViews, int wId) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String keyName = "com.ralsaria.superhd.dailywidget.name."+wId;



            // A name stored for this widget wins, and no geocoding happens.
            String widgetPlaceName = pref.getString(keyName, null);
            if (widgetPlaceName != null){
                placeName.put(wId, widgetPlaceName);

                return;
            }

            Log.v(logTag, "Get Place");
            // The fallback lookup uses the app-wide latitude and longitude preferences, not the
            // per-widget coordinates, with fixed defaults when they are unset.
            double latitude = pref.getFloat("latitude", (float)47.36667);
            double longitude = pref.getFloat("longitude", (float)8.55);


            Address address = null;
            Geocoder gc = new Geocoder(context);
            // At most one result is requested; an empty list or a null address leaves placeName
            // without an entry for this widget.
            List<Address> addresses = gc.getFromLocation(latitude, longitude, 1); // get the found Address Objects
            if(!addresses.isEmpty()) {
                address = addresses.get(0);
            }
            if (address == null){
                return;
            }
            // The locality of the first address is stored, which may itself be null and then shows
            // as no name.
            placeName.put(wId, address.getLocality());
            Log.v(logTag, "Get Place updated widget");

        } catch (Exception e) {
            // Any geocoding failure is logged and swallowed, so the widget is still drawn, just
            // without a place name.
            Log.e(logTag, "Exception while geocoding: "+e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
    /**
     * Log tag
     */
     private final String logTag = "dailywidget";

    /**
     * Something is loading
     */
     boolean loadPending = false;

     /**
      * Picks coordinates for the widget and starts a summary load, passing this as the listener
      * and the widget id so the result comes back through notifyDataSetChanged for the same id.
      */
     public void loadWidgetData(int appWidgetId) {
        Log.v(logTag, "Loading data for widget: "+appWidgetId);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1000 is a sentinel lying outside any valid latitude, meaning no per-widget location was
        // stored.
        float latPlace = pref.getFloat("com.ralsaria.superhd.dailywidget.lat."+appWidgetId, -1000);
        float lonPlace = pref.getFloat("com.ralsaria.superhd.dailywidget.lon."+appWidgetId, -1000);

        // Only the latitude is tested, so both coordinates switch to the app-wide values together.
        if(latPlace == -1000){
            latPlace = pref.getFloat("latitude", (float)47.36667);
            lonPlace = pref.getFloat("longitude", (float)8.55);
        }

        // SummaryUtils.prepareSummaryView is handed this listener and appWidgetId on the next
        // line; the items it returns are stored by notifyDataSetChanged.
        Log.v(logTag, "Prepare Summary View");

        (new SummaryUtils()).prepareSummaryView(latPlace, lonPlace, this, appWidgetId);

    }

     boolean reloadPending = false;
    /**
     * Receives the items for one widget, caches them, and redraws only that widget; the flags are
     * updated after the redraw.
     */
    @Override
    public void notifyDataSetChanged(ArrayList tableItems, int wId) {
        Log.e(logTag, "Data set changed: "+wId);
        this.dataReady = true;
        this.tableItems.put(wId, tableItems);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Because tableItems now holds an entry for wId, this onUpdate draws the charts and does
        // not call loadWidgetData again.
        onUpdate(context, appWidgetManager, new int[]{wId});
        loadPending = false;
        reloadPending = false;
    }

    /**
     * Extra key shared by createClickIntent and onReceive for the widget id of an arrow or image
     * click.
     */
    final String extraAppWidgetIdKey = "com.ralsaria.superhd.dailywidget.extraappwidgetid";

    /**
     * Logs the new minimum size and redraws the widget so the bitmap is rebuilt at the new
     * dimensions.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.v(logTag, "Changed dimensions: " + width + " width; " + height +" height");
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);


    }


    /**
     * Removes the day, coordinate and name preferences of each deleted widget; the theme key is
     * not among those removed.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for(int wId : appWidgetIds){
            Log.v(logTag, "Deleted app widget: "+wId);
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("com.ralsaria.superhd.dailywidget.daynum."+wId)
                    .remove("com.ralsaria.superhd.dailywidget.lon."+wId)
                    .remove("com.ralsaria.superhd.dailywidget.lat."+wId)
                    .remove("com.ralsaria.superhd.dailywidget.name."+wId)
                    .apply();
        }
        super.onDeleted(context, appWidgetIds);
    }
    final private String clickActionName = "com.ralsaria.superhd.dailywidget.click";
    final String rightClickAction = "rightclick";
    final String leftClickAction = "leftclick";
    /**
     * The prefix plus a widget id forms the same day-number key that onUpdate reads and onDeleted
     * removes.
     */
    private final String dayNumKeyPrefix = "com.ralsaria.superhd.dailywidget.daynum.";
    /**
     * Dispatches on the intent action: the arrows move the shown day and redraw, and the image
     * click opens MainActivity. Every intent is then passed to the superclass so the standard
     * widget broadcasts still reach onUpdate, onDeleted and the rest.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(logTag, "On receive: "+intent.getAction());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The right arrow moves one day forward. The stored day number stays between 0 and 7: a
        // step that would pass 7 returns early without saving or redrawing, for example 7 plus 1
        // gives 8 and the click is ignored.
        if(intent.getAction().equals(rightClickAction)){
            int appWidgetId = intent.getIntExtra(extraAppWidgetIdKey, 0);
            int currentDay = pref.getInt(dayNumKeyPrefix+appWidgetId, 0);
            int newDay = currentDay+1;
            if(newDay > 7) return;
            pref.edit().putInt(dayNumKeyPrefix+appWidgetId, newDay).apply();
            onUpdate(context, appWidgetManager, new int[]{appWidgetId});
        }else if(intent.getAction().equals(leftClickAction)){
            int appWidgetId = intent.getIntExtra(extraAppWidgetIdKey, 0);
            int currentDay = pref.getInt(dayNumKeyPrefix+appWidgetId, 0);
            int newDay = currentDay-1;
            // The left arrow stops at day 0 the same way; from 0 the result would be -1, so
            // nothing changes.
            if(newDay < 0) return;
            pref.edit().putInt(dayNumKeyPrefix+appWidgetId, newDay).apply();
            onUpdate(context, appWidgetManager, new int[]{appWidgetId});
        }else if(intent.getAction().equals(clickActionId)){

            // Starting an activity from a broadcast receiver's context needs
            // FLAG_ACTIVITY_NEW_TASK.
            Intent actionIntent =  new Intent(context, MainActivity.class);
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(actionIntent);
        }
        super.onReceive(context, intent);
    }

    /**
     * Each theme array holds four colors: index 0 is the background, 1 the hour labels and dashed
     * lines, 2 the temperature labels, and 3 the overlay over hours already past on day 0.
     */
    final int[] themeLightColors = new int[] { 0xFFFFFFFF, 0xFF000000, Color.argb(255, 70, 70, 70), Color.argb(230, 255, 255, 255)};
    final int[] themeDarkColors = new int[] { 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, Color.argb(178, 0, 0, 0) };
    final int[] themeTransparentWhiteColors = new int[] { 0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0x00000000 };
    final int[] themeTransparentBlackColors = new int[] { 0x00000000, 0xFF000000, 0xFF000000, 0x00000000 };

    /**
     * Only the first entry is read, as the stroke width in dp of the temperature label paint.
     */
    final float[] hourValues = new float[] { 1, 3, 6, 9, 12, 3, 6, 9, 12};

    /**
     * Redraws every listed widget. For each one it reads the day and theme, builds RemoteViews
     * with the click intents, and sizes a bitmap from the widget options and orientation. It then
     * draws the hour grid, followed by a temperature curve and probability areas for the items
     * whose dayNum matches. The bitmap and click template go into the views, data is requested if
     * none is cached, and the views are pushed.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        int theme;
        int[] currentTheme = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if(this.context == null){
            this.context = context;
        }


            for (int wId : appWidgetIds) {

                // Day offset chosen with the arrows; 0 is the default and the day that gets the
                // current-time marker.
                int dayNum = preferences.getInt("com.ralsaria.superhd.dailywidget.daynum."+wId, 0);


                theme = preferences.getInt("com.ralsaria.superhd.dailywidget.theme."+wId, 0);
                // Theme values 0 to 3 select one of the four color arrays.
                switch(theme) {
                    case 0:
                        currentTheme = themeLightColors;
                        break;
                    case 1:
                        currentTheme = themeDarkColors;
                        break;
                    case 2:
                        currentTheme = themeTransparentWhiteColors;
                        break;
                    case 3:
                        currentTheme = themeTransparentBlackColors;
                        break;
                    default:
                        currentTheme = null;
                        break;
                }



                // Construct the RemoteViews object
                Log.v(logTag, "Updating AppWidgets: "+wId);
                // A fresh RemoteViews is built each time, so every click intent and the bitmap are
                // set again on every update.
                RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.daily_widget_a);

                // Each arrow gets its own broadcast tagged with this widget's id, which onReceive
                // uses to step the day for that widget alone.
                updateViews.setOnClickPendingIntent(R.id.imageViewRightButton, createClickIntent(context, rightClickAction, wId));
                updateViews.setOnClickPendingIntent(R.id.imageViewLeftButton, createClickIntent(context, leftClickAction, wId));



                updateViews.setOnClickPendingIntent(R.id.dailyWidgetImage, createClickIntent(context, clickActionId, wId));

                Bundle options = appWidgetManager.getAppWidgetOptions(wId);
                // The name is drawn only with the day's items, which arrive on the download thread;
                // looking it up only then keeps the blocking lookup off the receiver's main thread.
                if (tableItems.get(wId) != null) {
                    loadPlaceName(context, updateViews, wId);
                }
                // The option sizes are in dp and are converted to pixels so the bitmap matches the
                // widget's pixel size.
                int minWidth = dpToPx(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
                int minHeight = dpToPx(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
                int maxWidth = dpToPx(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
                int maxHeight = dpToPx(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
                Log.e(logTag, "MinWidth = " + minWidth + " MinHeight = " + minHeight + " ; MaxWidth = " + maxWidth +" ; MaxHeight = " + maxHeight);

                int orientation = context.getResources().getConfiguration().orientation;

                int width;
                int height;
                // Landscape uses the maximum width with the minimum height, and portrait uses the
                // minimum width with the maximum height.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    width = maxWidth;
                    height = minHeight;
                } else {
                    width = minWidth;
                    height = maxHeight;
                }

                // A zero width cannot back a bitmap, so the widget is skipped entirely, including
                // the data request and the view update.
                if (width == 0) {
                    Log.e(logTag, "Width of widget " + wId + " is 0");
                    continue;
                }

                Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(myBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);



                // Background first, so the labels, lines, curves and areas all draw over it.
                canvas.drawColor(currentTheme[0]);
                paint.setColor(currentTheme[1]);



                // Hour labels 6, 12 and 18 sit at a quarter, half and three quarters of the width,
                // for example x = 120, 240 and 360 when the width is 480.
                paint.setTextSize(dpToPx(11));
                canvas.drawText("6",   width/4f, dpToPx(28), paint);
                canvas.drawText("12", width/2f, dpToPx(28), paint);
                canvas.drawText("18", 3 * (width/4f), dpToPx(28), paint);

                paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                paint.setStyle(Paint.Style.STROKE);
                // Dashed 10-on, 10-off stroke for the vertical hour lines; the effect is cleared
                // right after so later drawing is solid.
                paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

                // Vertical hour lines start below the hour labels
                canvas.drawLine(width/4f, dpToPx((float) 35), width/4f, height, paint);
                canvas.drawLine(width/2f, dpToPx((float) 35), width/2f, height,  paint);
                canvas.drawLine(3 * (width/4f), dpToPx((float) 35), 3 * (width/4f), height,  paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);

                // Vertical space for the temperature curve below the 50 dp header; every
                // temperature y value is offset by that 50 dp.
                int dayDiagrammHeight = height - dpToPx((float)50);




                // Without cached items only the grid is drawn, and the data request further down
                // fills the cache for a later redraw.
                if(tableItems.get(wId) != null){
                    Log.v(logTag, "TableItems are here");
                    Log.e(logTag, "Loading dayNum: "+dayNum);
                    // Only items whose dayNum equals the selected day are drawn. HISTOGRAMS items
                    // give the title and the temperature curve, and HISTOGRAM_PROB items give the
                    // filled probability areas.
                    for (SummaryTableItem tableItem: (ArrayList<SummaryTableItem>) tableItems.get(wId)) {
                        Paint linePaint[] = new Paint[24];
                        // The paint array holds one stroke paint per hour index, sized for indexes
                        // 0 to 23.
                        if (tableItem.type == SummaryTableItem.Type.HISTOGRAMS && tableItem.dayNum == dayNum) {
                            paint.setTextAlign(Paint.Align.CENTER);
                            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                            paint.setTextSize(dpToPx(14));
                            // The title is centered with its baseline 14 dp from the top and reads
                            // "name, day" when a name is known, otherwise the day text alone.
                            canvas.drawText((placeName.get(wId) == null || placeName.get(wId).isEmpty())?tableItem.dayStr:placeName.get(wId) +", " + tableItem.dayStr, canvas.getWidth() / 2, dpToPx(14), paint);
                            paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                            paint.setTextSize(dpToPx(11));




                            // Get min, max
                            // *****
                            double min = 9999;
                            double max = -9999;
                            // Raw values are tenths, so they are divided by 10; end is the last
                            // index read, inclusive.
                            int end = tableItem.getModelEnd(0);


                            for (int k = 0; k <= end; k++) {
                                double d = tableItem.getVal(0, k) / 10.0;

                                // Values above 99 after scaling are left out of min and max, which
                                // excludes the 999 raw marker, since 999 / 10 = 99.9.
                                if (d > 99)
                                    continue;

                                if (d < min) min = d;
                                if (d > max) max = d;
                            }
                            // Half a degree of padding on each side keeps the extremes off the
                            // edges, for example raw values 105 to 182 give min 10.0 and max 18.7.
                            max += 0.5;
                            min -= 0.5;

                            // *****

                            Path pathLine = new Path();
                            // Find the first existing data set
                            int start = 1;

                            // Steps past leading raw values of 999 so that start - 1 is the first
                            // usable index, for example 999, 999, 120 gives start = 3 and the
                            // curve begins at index 2.
                            while ((start - 1) >= 0 && tableItem.getVal(0, start - 1) == 999)
                                start++;

                            // Start path
                            // preload the last value

                            double previousVal = tableItem.getVal(0, start - 1);
                            // Hour k maps to x = k * width / 23, so index 0 is at the left edge
                            // and index 23 at the right edge.
                            float next_x = (float) ((start - 1) * width / 23.0);
                            // Linear mapping from max down to min across the curve area, for
                            // example with max 20.5, min 9.5 and 15.0, y lands halfway down, 50 dp
                            // + dayDiagrammHeight / 2.
                            float next_y = (float) ((max - (previousVal / 10)) * dayDiagrammHeight / (max - min) + dpToPx((float) 50));
                            pathLine.moveTo(next_x, next_y);

                            for (int k = start; k <= end; k++) {
                                double val = tableItem.getVal(0, k);
                                val /= 10;

                                // Each hour's segment is stroked in the color the item gives for
                                // the temperature at the segment's end.
                                int color = tableItem.getTemperatureColor(val);
                                linePaint[k] = new Paint();
                                linePaint[k].setStyle(Paint.Style.STROKE);
                                linePaint[k].setStrokeWidth(dpToPx(2f));
                                linePaint[k].setColor(color);

                                next_x = (float) (k * width / 23.0);
                                next_y = (float) ((max - val) * dayDiagrammHeight / (max - min) + dpToPx((float) 50));

                                pathLine.lineTo(next_x, next_y);
                                // The path is drawn and reset per segment so each segment keeps
                                // its own color; it restarts at the point just reached to stay
                                // continuous, except after the last hour.
                                canvas.drawPath(pathLine, linePaint[k]);
                                pathLine.reset();
                                if(k != end){
                                    pathLine.moveTo(next_x, next_y);
                                }
                            }


                            // *****

                            paint.setStyle(Paint.Style.FILL);
                            paint.setTextSize(dpToPx(11));


                            // Labels use theme color 2, left-aligned at each hour's x position.
                            paint.setColor(currentTheme[2]);
                            paint.setStrokeWidth(dpToPx(hourValues[0]));

                            paint.setTextAlign(Paint.Align.LEFT);


                            String lastLabelText = "";
                            int last_val_end = 0;
                            // The loop stops before end, so the last hour never gets a label;
                            // prevVal and nextVal fall back to val at the two ends of the range.
                            for (int k = start; k < end; k++) {


                                double val = tableItem.getVal(0, k) / 10.0;
                                int previousY = last_val_end;
                                double prevVal = val;

                                if (k > start) {
                                    prevVal = tableItem.getVal(0, k - 1) / 10.0;
                                }

                                double nextVal = val;

                                if (k < end - 1) {
                                    nextVal = tableItem.getVal(0, k + 1) / 10.0;
                                }

                                // Same vertical mapping as the curve, so each label belongs to its
                                // point, and last_val_end places the label's top 13 dp above it.
                                double y = dpToPx((float) 50) + (max - val) * dayDiagrammHeight / (max - min);

                                int labelHeight = dpToPx(13);
                                last_val_end = (int) (y - labelHeight);

                                long currentValue = Math.round(val);
                                long previousValue = Math.round(prevVal);
                                long nextValue = Math.round(nextVal);



                                // Label the first value and every change that is not part of a steady rise or fall
                                if (k == start || currentValue != previousValue && !(previousValue < currentValue && currentValue < nextValue) && !(previousValue > currentValue && currentValue > nextValue)) {

                                    // Labeled hours are the first hour and any rounded change that
                                    // is not part of a strict rise or fall; for example, rounded
                                    // 10, 11, 12, 12, 11 labels 10 and the first 12, skips 11
                                    // because 10 < 11 < 12, and labels the final 11.
                                    int hour_x = (int) (k * width / 23.0);

                                    String labelText = "" + Math.round(val);

                                    Rect bounds = new Rect();
                                    paint.getTextBounds(labelText, 0, labelText.length(), bounds);

                                    // The label baseline is its top plus the text height. When the
                                    // value drops and the new top would sit above the previous
                                    // label's top, the previous top is kept.
                                    int textY = last_val_end;
                                    // While falling, do not place the label above the previous position
                                    if (val < prevVal) {
                                        if (last_val_end < previousY)
                                            textY = previousY;
                                    }



                                    // A label is drawn only when its text differs from the last
                                    // drawn label.
                                    if (!labelText.equals(lastLabelText)) {
                                        canvas.drawText(labelText, hour_x, textY + bounds.height(), paint);


                                        lastLabelText = labelText;
                                    }
                                }
                            }
                        }else if(tableItem.type == SummaryTableItem.Type.HISTOGRAM_PROB && tableItem.dayNum == dayNum){
                            // Probability areas fill from 35 dp, just under the hour labels, to
                            // the bottom, with a value of 100 at the top edge and 0 at the bottom.
                            final int top = dpToPx((float) 35);
                            int pdiagramHeight = height - top;
                            paint.setStyle(Paint.Style.FILL);
                            // Three series at indexes 0, 1 and 2 are drawn as translucent filled
                            // areas in that order, so later ones lie over earlier ones.
                            int end = tableItem.getModelEnd(0);

                            int start = 1;
                            // As with the temperature curve, leading 999 values are skipped and
                            // the outline starts at the first usable index.
                            while ((start - 1) >= 0 && tableItem.getVal(0, start - 1) == 999)
                                start++;
                            double firstValOverall = tableItem.getVal(0, start - 1);

                            Path probPath = new Path();

                            paint.setColor(Color.argb(120, 150, 178, 193));
                            float next_x = (float) ((start - 1) * width / 23.0);
                            // y = top + (100 - p) * pdiagramHeight / 100, for example p = 25 puts
                            // the point three quarters of the way down the area.
                            float next_y = (float) (top + (100 - firstValOverall) * pdiagramHeight / 100.0);
                            probPath.moveTo(next_x, next_y);

                            for (int h = start; h <= end; h++) {
                                next_x = (float) (h * width / 23.0);
                                next_y = (float) (top + (100 - tableItem.getVal(0, h)) * pdiagramHeight / 100.0);
                                probPath.lineTo(next_x, next_y);

                            }

                            // The outline is closed by going to the hour after end and then back
                            // to x = 0. Using x = 0 instead of the start column means a late start
                            // is joined by a straight edge from the left.
                            next_x = (float) ((end+1) * width / 23.0);
                            // For the first series the closing edge runs 10 dp below the bitmap,
                            // while the other two close on the bottom edge itself.
                            probPath.lineTo(next_x, height + dpToPx(10));

                            next_x = 0;
                            probPath.lineTo(next_x, height + dpToPx(10));


                            probPath.close();
                            canvas.drawPath(probPath, paint);



                            // The index-1 series repeats the same steps: its own skip of leading
                            // 999 values, its own start and its own color.
                            start = 1;
                            while ((start - 1) >= 0 && tableItem.getVal(1, start - 1) == 999)
                                start++;

                            double firstvalRain = tableItem.getVal(1, start - 1);
                            probPath.reset();
                            paint.setColor(Color.argb(120, 58 + 32, 97 + 63, 200));




                            next_x = (float) ((start - 1) * width / 23.0);
                            next_y = (float) (top + (100 - firstvalRain) * pdiagramHeight / 100.0);

                            probPath.moveTo(next_x, next_y);

                            for (int h = start; h <= end; h++) {

                                next_x = (float) (h * width / 23.0);
                                next_y = (float) (top + (100 - tableItem.getVal(1, h)) * pdiagramHeight / 100.0);
                                probPath.lineTo(next_x, next_y);
                            }

                            // The right side of this area closes one hour past end, the same as
                            // the first series.
                            next_x =(float) ( (end+1) * width / 23.0);

                            probPath.lineTo(next_x, height);
                            next_x = 0;
                            probPath.lineTo(next_x, height);


                            probPath.close();
                            canvas.drawPath(probPath, paint);

                            start = 1;
                            while ((start - 1) >= 0 && tableItem.getVal(2, start - 1) == 999)
                                start++;

                            double firstValSnow = tableItem.getVal(2, start - 1);
                            probPath.reset();
                            paint.setColor(Color.argb(120, 10+32, 121, 193));

                            next_x = (float) ((start - 1) * width / 23.0);
                            next_y = (float) (top + (100 - firstValSnow) * pdiagramHeight / 100.0);

                            probPath.moveTo(next_x, next_y);
                            for (int h = start; h <= end; h++) {
                                next_x = (float) (h * width / 23.0);
                                next_y = (float) (top + (100 - tableItem.getVal(2, h)) * pdiagramHeight / 100.0);
                                probPath.lineTo(next_x, next_y);
                            }

                            next_x = (float) ((end+1) * width / 23.0);
                            probPath.lineTo(next_x, height);
                            next_x = 0;

                            probPath.lineTo(next_x, height);

                            probPath.close();
                            canvas.drawPath(probPath, paint);

                            // When data ends before hour 23, a gray 1 dp path is built at the
                            // column after the last hour, for example end 20 gives x = 21 * width
                            // / 23, reaching down to dayDiagrammHeight.
                            if(end < 23){
                                probPath.reset();
                                paint.setColor(Color.argb(255, 106, 106, 106));
                                paint.setStrokeWidth(dpToPx(1));
                                next_x = (float) ((end+1) * width / 23.0);
                                probPath.moveTo(next_x, 0);
                                probPath.lineTo(next_x, dayDiagrammHeight);
                                canvas.drawPath(probPath, paint);
                            }

                            // Only day 0 gets the current-time marker and the shading over past
                            // hours.
                            if(tableItem.dayNum == 0){

                                Calendar calendar = Calendar.getInstance();
                                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                int minute = calendar.get(Calendar.MINUTE);
                                float minuteH = (float)minute/60;

                                // The current time maps across 24 hour-widths, for example 14:30
                                // at width 480 gives (14 + 0.5) * 480 / 24 = 290.
                                float nowX = (hour + minuteH)*width/24;
                                paint.setColor(Color.argb(76, 255, 0, 0));
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(dpToPx(2));
                                canvas.drawLine(nowX, dpToPx((float) 35), nowX, height, paint);

                                paint.setStyle(Paint.Style.FILL);
                                // Theme color 3 covers the hours already past, from the left edge
                                // to the current time, below the hour labels.
                                paint.setColor(currentTheme[3]);
                                canvas.drawRect(0, dpToPx((float) 35), nowX, height, paint);
                            }

                        }
                    }
                }else{
                    Log.v(logTag, "Table items missing");
                }
                // The bitmap is set even when no items were drawn, so a widget still loading shows
                // the grid.
                updateViews.setImageViewBitmap(R.id.dailyWidgetImage, myBitmap);

                // Click template for the widget image
                Intent clickIntent = new Intent(this.context, SuperHDDailyWidget.class);
                clickIntent.setAction(clickActionId);
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wId);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31) { // Android 12
                    flags = 201326592;
                }
                // This template is for click intents filled in by child views of dailyWidgetImage;
                // its clickActionId action makes onReceive open MainActivity.
                PendingIntent clickPendingIntent = PendingIntent.getBroadcast(this.context, 0, clickIntent, flags);

                updateViews.setPendingIntentTemplate(R.id.dailyWidgetImage, clickPendingIntent);
                // Data is requested only when no items are cached, and the views are pushed right
                // after, so the widget shows the bare grid until notifyDataSetChanged redraws it.
                if (tableItems.get(wId) == null) {
                    Log.v(logTag, "Table items = null; load Data");
                    loadWidgetData(wId);
                }

                // Pushing replaces the widget's whole view, so the bitmap and all click intents
                // set above take effect together.
                appWidgetManager.updateAppWidget(wId, updateViews);
            }

    }
}
