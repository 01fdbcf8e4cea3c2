/*
 * Shows a list of forecast rows, grouped by day, for the latitude and longitude passed in the
 * launching intent. onCreate starts SummaryUtils with this activity as its DataSetListener. Each
 * notifyDataSetChanged call swaps in a new item list, then rechecks today's rows for storm values
 * and redraws the list on the UI thread. getItem keeps items sorted by day and type, and tapping a
 * header row folds or unfolds that day's rows by flipping isShown. Tapping a data row picks a
 * layer name and a time, then either returns them as the activity result or opens them through a
 * URI handler before finishing.
 */
package com.ralsaria.pflotsh.library_a.summary;

import androidx.preference.PreferenceManager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.ralsaria.pflotsh.library_a.BaseActivity;
import com.ralsaria.pflotsh.library_a.DataSetListener;
import com.ralsaria.pflotsh.library_a.StormDetailActivity;
import com.ralsaria.pflotsh.library_a.MenuDataUtils;
import com.ralsaria.pflotsh.library_a.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SummaryActivity extends BaseActivity implements DataSetListener {

    /**
     * Preference flag that is saved as true before the info screen is first shown, so that screen
     * opens automatically only once.
     */
    private static final String INFO_ALREADY_SHOWN_PREFERENCEKEY = "com.ralsaria.pflotsh.superhd.summaryinfoshown";

    private static final String TAG = "SummaryActivity";

    /**
     * Created in onCreate and given the coordinates and this activity as its DataSetListener.
     */
    SummaryUtils utils;
    
    /**
     * True when the system night mode is on; copied into every GraphView.
     */
    boolean darkMode = false;
    
    BaseAdapter adapter;
    ListView listView;
    /**
     * Read from the launching intent, defaulting to 0; used for sun times, geocoding and the
     * outgoing URI.
     */
    double latitude, longitude;

    /**
     * Header rows and data rows share one list, sorted by day and then by type ordinal; the
     * adapter shows the headers plus any row whose isShown is set.
     */
    ArrayList<SummaryTableItem> tableItems;

    /**
     * Decoded lazily by getRainBitmap, then reused.
     */
    Bitmap rainBitmap;

    PrecipitationProbability precipitationProbability;
    HashMap<String, SummaryValue[]> summaryValues;

    boolean precipitationProbabilityReady = false;
    boolean summaryValuesReady =false;

    boolean started = false;

    /**
     * Handed to each GraphView in every getView call, so toggling it and refreshing the adapter
     * redraws all rows.
     */
    boolean nerdMode = false; // toggled by a long press on a list row

    /**
     * Counts whole days between two instants, correcting the raw millisecond gap by one hour when
     * exactly one end lies in daylight time. For example, a 25-hour gap that starts in daylight
     * time and ends outside it becomes 24 hours, giving 1. Because of floor, 23 hours gives 0, and
     * a negative gap rounds down to the next lower whole number.
     */
    static public long daysBetween(Calendar startDate, Calendar endDate) {
        long endInstant = endDate.getTimeInMillis();
        long startInstant = startDate.getTimeInMillis();
        TimeZone timezone = TimeZone.getDefault();
        boolean beforeDst = timezone.inDaylightTime(new Date(startInstant));
        boolean afterDst = timezone.inDaylightTime(new Date(endInstant));
        double diffMillis = endInstant - startInstant;
        if (beforeDst && !afterDst) {
            diffMillis -= 3600000;
        } else if (afterDst && !beforeDst) {
            diffMillis += 3600000;
        }

        return (long)Math.floor(diffMillis / (24 * 3600 * 1000));
    }

    /**
     * Parses UTC text of the form yyyy-MM-dd HH:mm:ss into a Calendar in the default zone; when
     * parsing fails it logs and returns null, so callers must check for null.
     */
    public static Calendar getCalendarFromTimeStamp(String timeStamp) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without this line the text would be read as local time and shifted by the zone offset.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            c.setTime(formatter.parse(timeStamp));
            return c;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Inverse of getCalendarFromTimeStamp: formats the calendar's instant as UTC text in the same
     * pattern, for use in the outgoing URI.
     */
    public static String getUTCdatetimeAsString(Calendar calendar)
    {
        final String utcTime;
        final SimpleDateFormat sdf;
        
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcTime = sdf.format(new Date(calendar.getTimeInMillis()));
    
        return utcTime;
    }

    /**
     * Decides whether to show the warning banner by looking only at today's rows (dayNum 0), at
     * the current hour and the next. Thunderstorm rows match on the value 2 or 4 in any of their
     * three series, sun/cloud rows on 6 to 8, and probability rows on 75 to 100 in series 0 only.
     * Every branch is guarded by !isInStorm, so once a match is found it stays true for the rest
     * of the loop.
     */
    public void checkIfInStorm() {
        int currentHour = new GregorianCalendar().get(GregorianCalendar.HOUR_OF_DAY);
        // Clamping to 22 keeps currentHour+1 at 23 or less, inside the 24 hour slots; at 23:00
        // both checks look at hours 22 and 23.
        if (currentHour > 22) {
            currentHour = 22;
        }

        boolean isInStorm = false;

        for (int i=0;i<tableItems.size();i++) {
            SummaryTableItem item = tableItems.get(i);
            if (item.dayNum != 0)
                continue;
            if (! isInStorm && item.type == SummaryTableItem.Type.THUNDERSTORM) {
                if (item.getVal(0, currentHour) == 2 || item.getVal(0, currentHour) == 4 ||
                    item.getVal(1, currentHour) == 2 || item.getVal(1, currentHour) == 4 ||
                    item.getVal(2, currentHour) == 2 || item.getVal(2, currentHour) == 4) {
                    isInStorm = true;
                } else if (
                    item.getVal(0, currentHour+1) == 2 || item.getVal(0, currentHour+1) == 4 ||
                    item.getVal(1, currentHour+1) == 2 || item.getVal(1, currentHour+1) == 4 ||
                    item.getVal(2, currentHour+1) == 2 || item.getVal(2, currentHour+1) == 4) {
                    isInStorm = true;
                } else {
                    isInStorm = false;
                }
            } else if (! isInStorm && item.type == SummaryTableItem.Type.SUNCLOUD) {
                if ((item.getVal(0, currentHour) >= 6 && item.getVal(0, currentHour) <= 8) ||
                    (item.getVal(1, currentHour) >= 6 && item.getVal(1, currentHour) <= 8) ||
                    (item.getVal(2, currentHour) >= 6 && item.getVal(2, currentHour) <= 8)) {
                    isInStorm = true;
                } else if (
                    (item.getVal(0, currentHour+1) >= 6 && item.getVal(0, currentHour+1) <= 8) ||
                    (item.getVal(1, currentHour+1) >= 6 && item.getVal(1, currentHour+1) <= 8) ||
                    (item.getVal(2, currentHour+1) >= 6 && item.getVal(2, currentHour+1) <= 8)) {
                    isInStorm = true;
                } else {
                    isInStorm = false;
                }
            } else if (! isInStorm && item.type == SummaryTableItem.Type.HISTOGRAM_PROB) {
                if ((item.getVal(0, currentHour) >= 75 && item.getVal(0, currentHour) <= 100)) {
                    isInStorm = true;
                } else if (
                    (item.getVal(0, currentHour+1) >= 75 && item.getVal(0, currentHour+1) <= 100)) {
                    isInStorm = true;
                } else {
                    isInStorm = false;
                }
            }
        }

        // The banner appears only when some installed activity resolves this URI; otherwise it
        // stays hidden whatever the data says.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("pflotshstorm://test"));
        if (i.resolveActivity(getPackageManager()) == null) {
            showWarning(false);
        } else {
            showWarning(isInStorm);
        }
    }

    /**
     * Looks up a drawable by its resource name; when no such resource exists it logs and returns
     * null, and setImageDrawable(null) then clears the image.
     */
    public Drawable getDrawable(String name) {
        Resources r = getResources();
        final int resourceId = r.getIdentifier(name, "drawable",
                getPackageName());
        if (resourceId == 0) {
            Log.e("pflotshStorm", "String " + name + " not found in translations");
            return null;
        }
        else {
            return r.getDrawable(resourceId);
        }
    }


    /**
     * Returns the row for the given day and type, creating it and inserting it in sorted position
     * when none exists. The sort key is dayNum * 100 + type ordinal, and insertHere becomes the
     * first row with a larger key. For example, day 1 with ordinal 3 has key 103, so the new row
     * goes after a row with key 102 and before one with key 105 or 200.
     */
    public SummaryTableItem getItem(Calendar cal, int dayNum, String dayStr, SummaryTableItem.Type type) {

        // items are kept sorted by day, then by type
        int insertHere = tableItems.size();

        for (int i=0;i<tableItems.size();i++) {
            SummaryTableItem item = tableItems.get(i);
            // Only the first larger key is kept; later rows do not move the insertion point.
            if (insertHere == tableItems.size()) {
                if (item.dayNum * 100 + item.type.ordinal() > dayNum * 100 + type.ordinal()) {
                    insertHere = i;
                }
            }
            // A match returns at once, so insertHere is used only for new rows.
            if (item.type == type && item.dayNum == dayNum) {
                return item;
            }
        }

        SummaryTableItem newItem = new SummaryTableItem();
        newItem.cal = Calendar.getInstance();
        // Copying the millis gives the row its own Calendar, so later changes the caller makes to
        // cal do not move the row's date.
        newItem.cal.setTimeInMillis(cal.getTimeInMillis());
        newItem.dayNum = dayNum;
        newItem.dayStr = dayStr;
        newItem.type = type;
        // 999 fills every value slot and usedModel slot in all three series; the click handler
        // treats 999 as no value.
        for (int ds=0;ds<=2;ds++) {
            for (int hour=0;hour<24;hour++) {
                newItem.setVal(ds, hour, 999);
                newItem.usedModel[ds][hour] = 999;
            }
        }
        double sunrise = MenuDataUtils.computeSunTime(cal, latitude, longitude, true);
        double sunset = MenuDataUtils.computeSunTime(cal, latitude, longitude, false);
        // The offset keeps its fraction of an hour. For example, 19,800,000 ms gives 5.5.
        double utcOffset = TimeZone.getDefault().getOffset(cal.getTimeInMillis())/3600000.0;
        // The computeSunTime results are shifted by the device zone's offset on this row's date,
        // which puts sunrise and sunset in local hours.
        newItem.sunrise = sunrise + utcOffset;
        newItem.sunset = sunset + utcOffset;

        tableItems.add(insertHere, newItem);

        return newItem;
    }

    /**
     * Decoded on first use and cached in rainBitmap, so later calls return the same Bitmap.
     */
    public Bitmap getRainBitmap() {
        if (rainBitmap == null) {
            rainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rain);
        }
        return rainBitmap;
    }

    /**
     * Same lookup as getDrawable, but returns the id itself, or 0 when the name is not found.
     */
    public int getResId(String name) {
        Resources r = getResources();
        final int resourceId = r.getIdentifier(name, "drawable",
                getPackageName());
        if (resourceId == 0) {
            Log.e("pflotshStorm", "String " + name + " not found in resources");
            return 0;
        }
        else {
            return resourceId;
        }
    }

    /**
     * The list reference is swapped at once; the storm check and the list refresh touch views, so
     * they run through runOnUiThread.
     */
    @Override
    public void notifyDataSetChanged(ArrayList<SummaryTableItem> tableItems, int appWidgetId) {
        this.tableItems = tableItems;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkIfInStorm();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps a row's two child views in the row's tag, so reused rows skip findViewById.
     */
    static class ViewHolder {
        GraphView graphView;
        ImageView imageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        // Keeps only the night bits of uiMode; dark mode is on only when those bits equal
        // UI_MODE_NIGHT_YES.
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        darkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        listView = findViewById(R.id.summary_list);
        // Starts empty, so the adapter shows no rows until data arrives.
        tableItems = new ArrayList<SummaryTableItem>();

        // The banner stays hidden until checkIfInStorm decides otherwise.
        showWarning(false);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);

        Log.v(TAG, "Lat = " + latitude + " ; Lon = " + longitude);

        // Positions count only visible rows, meaning headers plus items with isShown set. getView
        // and the click listener each map a position back to a list index by walking tableItems.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if (tableItems == null) {
                    return 0;
                }
                else {
                    int count = 0;
                    for (int i = 0; i < tableItems.size(); i++) {
                        SummaryTableItem item = tableItems.get(i);
                        if (item.isShown || item.type == SummaryTableItem.Type.HEADER) {
                            count++;
                        }
                    }
                    return count;
                }
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder;

                if (convertView == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    convertView = inflater.inflate(R.layout.summary_row, parent, false);

                    holder = new ViewHolder();
                    holder.graphView = convertView.findViewById(R.id.graph_view);
                    holder.imageView = convertView.findViewById(R.id.summary_icon);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                // Fallback when the position is not found; it needs a non-empty list, which holds
                // whenever getCount is above zero.
                SummaryTableItem item = tableItems.get(0);

                // eff counts the visible rows seen so far, and when it equals position the current
                // index is the row. For example, with the list [header, hidden row, shown row],
                // position 1 maps to index 2.
                int eff = 0;
                for (int i = 0; i < tableItems.size(); i++) {
                    if (tableItems.get(i).isShown ||
                        tableItems.get(i).type == SummaryTableItem.Type.HEADER) {
                        if (eff == position) {
                            item = tableItems.get(i);
                            break;
                        }
                        eff++;
                    }
                }

                // A reused view may still hold the previous row's icon state, so visibility and
                // drawable are set on every call.
                holder.imageView.setVisibility(View.VISIBLE);
                String typeName = item.type.toString().toLowerCase();
                if ("header".equals(typeName)) {
                    holder.imageView.setVisibility(View.GONE);
                    holder.imageView.setImageDrawable(null);

                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                    if (typeName.equals("suncloud")) {
                        // Sun/cloud rows get an icon that the item chooses from the whole list.
                        // Other types use a drawable named summary_ plus the lowercase type name,
                        // and a missing drawable gives null.
                        holder.imageView.setImageDrawable(getDrawable(item.getWeatherIcon(tableItems)));
                    } else {
                        holder.imageView.setImageDrawable(getDrawable("summary_" + typeName));
                    }
                }

                // GraphView receives the row, the full list and the display flags; invalidate
                // forces a redraw, since a reused view may still show an earlier row.
                holder.graphView.summaryTableItem = item;
                holder.graphView.tableItems = tableItems;
                holder.graphView.nerdMode = nerdMode;
                holder.graphView.darkMode = darkMode;
                holder.graphView.summaryActivity = SummaryActivity.this;
                holder.graphView.invalidate();

                return convertView;
            }

            // True only when some activity resolves the test URI, the same check checkIfInStorm
            // makes.
            public boolean isInPflotshRange() {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("pflotshstorm://test"));
                if (i.resolveActivity(getPackageManager()) == null) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Same position-to-row mapping as in getView.
                SummaryTableItem item = tableItems.get(0);

                int eff = 0;
                for (int i = 0; i < tableItems.size(); i++) {
                    if (tableItems.get(i).isShown ||
                        tableItems.get(i).type == SummaryTableItem.Type.HEADER) {
                        if (eff == position) {
                            item = tableItems.get(i);
                            break;
                        }
                        eff++;
                    }
                }

                // Tapping a header flips isShown for every row of that day, the header included;
                // headers stay visible anyway, because getCount always counts them.
                if (item.type == SummaryTableItem.Type.HEADER) {
                    for (int i = 0; i < tableItems.size(); i++) {
                        SummaryTableItem tst = tableItems.get(i);
                        if (tst.dayNum == item.dayNum) {
                            tst.isShown = !tst.isShown;
                        }
                    }

                    adapter.notifyDataSetChanged();

                } else {
                    // first hour with any non-empty value
                    int hour;
                    // Only rows for day 0 and day 1 are scanned; for later days the loop never
                    // runs and hour stays 0.
                    for (hour=0; item.dayNum < 2 && hour<24;hour++) {
                        int a = item.getVal(0, hour);
                        int b = item.getVal(1, hour);
                        int c = item.getVal(2, hour);

                        // 999 marks an empty slot and counts as zero here.
                        if (a == 999) a = 0;
                        if (b == 999) b = 0;
                        if (c == 999) c = 0;

                        if (a != 0 || b != 0 || c != 0) {
                            Log.v("SummaryActivity", "Break:" + a + ";" + b + ";" + c);
                            break;
                        }
                    }
                    Calendar cal = Calendar.getInstance();
                    int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                    // Starts from the row's date and then sets the hour: HISTOGRAMS rows use the
                    // current hour of day, and all others use the first hour that has data.
                    cal.setTimeInMillis(item.cal.getTimeInMillis());
                    if (item.type == SummaryTableItem.Type.HISTOGRAMS) {
                        cal.set(Calendar.HOUR_OF_DAY, currentHour);
                    } else {
                        cal.set(Calendar.HOUR_OF_DAY,  hour);
                    }

                    // Default layer name, kept when no branch below replaces it.
                    String what = "DPT2m";

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("pflotshecmwf://test"));

                    // When hasSuperHD is set and app_id has one particular value, the layer name
                    // and time go back to the caller as the activity result.
                    if (item.hasSuperHD && getString(R.string.app_id).equals("com.ralsaria.pflotsh.superhd_a")) {

                        switch (item.type) {
                            case SNOW:
                               what = "snowprec01wrf";
                               break;
                            case FOG:
                            case THUNDERSTORM:
                                what = "WIWWsfc2";
                                break;
                            case GUSTS:
                                what = "GUST10m";
                                break;
                            case HISTOGRAM_PROB:
                                what = "prec01wrfalps";
                                break;
                            case HISTOGRAMS:
                                what = "TMP2m";
                                break;
                            case HUMIDITY:
                                 what = "DPT2m";
                                 break;
                            case SUNCLOUD:
                                // hasData(0) is read as bit flags: bit 4 is checked first, then
                                // bit 2, and if neither is set a third layer is used.
                                if ((item.hasData(0) & 4) != 0) {
                                    what = "prec01wrfalps";
                                } else if ((item.hasData(0) & 2) != 0) {
                                    what = "LMCDCsfc100";
                                } else {
                                    what = "sunminutes";
                                }
                                break;
                            default:
                                what = "???";
                        }

                        Intent backIntent = new Intent();
                        backIntent.putExtra("type", what);
                        backIntent.putExtra("timestamp", cal.getTimeInMillis());
                        setResult(RESULT_OK, backIntent);
                        finish();
                    } else if (! getString(R.string.app_id).equals("com.ralsaria.pflotsh.ecmwf_a") &&
                             i.resolveActivity(getPackageManager()) == null) {

                        // When app_id is not the second value and no activity resolves the URI,
                        // the tap does nothing and the screen stays open.
                        return;

                    } else {
                        // Second mapping for the remaining path; for SUNCLOUD it checks only bit 4
                        // of hasData(0).
                        switch (item.type) {
                            case SNOW:
                                what = "SNOLsfc";
                                break;
                            case FOG:
                            case THUNDERSTORM:
                                what = "LMCDCsfc100";
                                break;
                            case GUSTS:
                                what = "GUST10m3h6heuro";
                                break;
                            case HISTOGRAM_PROB:
                                what = "TOTPREC3h";
                                break;
                            case HISTOGRAMS:
                                what = "TMP2m";
                                break;
                            case HUMIDITY:
                                what = "DPT2m";
                                break;
                            case SUNCLOUD:
                                if ((item.hasData(0) & 4) != 0) {
                                    what = "TOTPREC3h";
                                } else {
                                    what = "LMCDCsfc100";
                                }
                                break;
                            default:
                                what = "???";
                        }

                        // Given the return above, this test is true exactly when app_id matches
                        // the second value. In that case the choice goes back as the result;
                        // otherwise it is opened through a URI that carries the layer name, UTC
                        // time, latitude and longitude.
                        if (getString(R.string.app_id).equals("com.ralsaria.pflotsh.ecmwf_a") ||
                            i.resolveActivity(getPackageManager()) == null) {
                            Intent backIntent = new Intent();
                            backIntent.putExtra("type", what);
                            backIntent.putExtra("timestamp", cal.getTimeInMillis());
                            setResult(RESULT_OK, backIntent);
                        } else {
                            String uriDate = getUTCdatetimeAsString(cal);
                            String url = "pflotshecmwf://" + what + "/" + uriDate + "/" + latitude + "/" + longitude;
                            i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            Log.v("SummaryActivity", url);
                            startActivity(i);
                        }
                        // Both paths close this screen after passing the choice on.
                        finish();
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no click follows it.
                nerdMode = !nerdMode;
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        utils = new SummaryUtils();
        // Passes the coordinates and this activity, which implements DataSetListener.
        utils.prepareSummaryView(latitude, longitude, this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean done = sp.getBoolean(INFO_ALREADY_SHOWN_PREFERENCEKEY, false);
        if (! done) {
            // The flag is saved before the info screen opens, so the screen does not open again
            // even if this activity is recreated.
            sp.edit().putBoolean(INFO_ALREADY_SHOWN_PREFERENCEKEY, true).apply();
            showSummaryInfo();
        }

        try {
            // Asks for at most one address. The action bar title changes only when an address
            // comes back, and any exception is logged and leaves the title unchanged.
            List<Address> addresses = new Geocoder(this).getFromLocation(latitude, longitude, 1);
            Address address = addresses.isEmpty() ? null : addresses.get(0);

            if (address != null) {
                ab.setTitle(address.getLocality());
            }

        }catch (Exception e) {
            Log.e(TAG, "Exception while geocoding: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.summary_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info menu item opens the same screen that is shown on first launch.
        if (item.getItemId() == R.id.action_info) {
            showSummaryInfo();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this activity without setting a result.
        finish();
        return true;
    }

    public void showSummaryInfo() {
        // The extra carries the string summaryinfo to StormDetailActivity.
        Intent i = new Intent(this, StormDetailActivity.class);
        i.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "summaryinfo");
        startActivity(i);
    }

    /**
     * Shows or hides the warning banner. When the banner is shown, its text and icon are set, and
     * tapping it opens a URI of the same scheme that checkIfInStorm tests.
     */
    void showWarning(boolean show) {
        RelativeLayout warningLayout = findViewById(R.id.warning_layout);
        if (show) {
            warningLayout.setVisibility(View.VISIBLE);
            TextView warningText = findViewById(R.id.warning_text);
            warningText.setText(getString(R.string.storm_warning));
            ImageView image = findViewById(R.id.warning_image);
            image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.warning_icon));
            warningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("pflotshstorm://gugus"));
                    startActivity(i);
                }
            });
        } else {
            warningLayout.setVisibility(View.GONE);
        }
    }

}
