/*
 * Turns per-hour forecast values into the rows of a summary table covering up to eight days.
 * prepareSummaryView stores the location and asks ApiClient for the data. The results come back
 * through summariesReady, which runs processing once under the started guard, or through
 * summariesReadyV2. Both paths rebuild tableItems from scratch, pass each keyed value array to
 * computeSummary or computeSummaryV2, fill short gaps, drop empty rows, insert day headers, and
 * hand the list to the DataSetListener together with appWidgetId. getItem creates and orders one
 * SummaryTableItem per day and row type, and now (local midnight today) anchors every day number.
 */
package com.ralsaria.pflotsh.library_a.summary;

import android.util.Log;

import com.ralsaria.pflotsh.library_a.ApiClient;
import com.ralsaria.pflotsh.library_a.DataSetListener;
import com.ralsaria.pflotsh.library_a.MenuDataUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class SummaryUtils {

    static String TAG = "SummaryWidgetUtils";

    private static SummaryUtils instance = null;

    /**
     * Stays -1 unless the four-argument prepareSummaryView sets it; it is passed back to the
     * listener along with the finished rows.
     */
    public int appWidgetId = -1;
    /**
     * Set to true just before a processing run and reset to false at its end, so
     * checkIfEverythingReady can start at most one run until the current one finishes.
     */
    public boolean started = false;
    public boolean precipitationProbabilityReady = false;
    public boolean summaryValuesReady = false;


    public DataSetListener summaryDelegate;
    public HashMap<String, SummaryValue[]> summaryValues;
    public PrecipitationProbability precipitationProbability;


    /**
     * Rows kept sorted by day number and then by type ordinal; getItem keeps this order when it
     * inserts, and the header pass depends on it.
     */
    ArrayList<SummaryTableItem> tableItems;

    /**
     * Local midnight of the current day, set at the start of each processing run; all day numbers
     * are counted from it.
     */
    Calendar now;

    /**
     * Set by prepareSummaryView and used by getItem to compute sunrise and sunset for each new
     * row.
     */
    double latitude, longitude;

    /**
     * Runs only when summary values have arrived and no run is in progress; the precipitation
     * callback also comes through here but cannot start a run by itself.
     */
    private synchronized void checkIfEverythingReady() {
        if (summaryValues != null && !started) {
            started = true;
            processSummaryValues(summaryDelegate);
        }
    }



    /**
     * Counts whole days between two instants in the default time zone, correcting by one hour when
     * exactly one of the two instants falls in daylight time. Example: from local midnight in
     * summer to local midnight three days later in winter, the raw difference is 3 days plus 1
     * hour; subtracting the hour gives exactly 3. A result of 2.9 days floors to 2, and a negative
     * difference floors downward, so -0.5 gives -1.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        long startTime = startDate.getTimeInMillis();
        long endTime = endDate.getTimeInMillis();

        TimeZone zone = TimeZone.getDefault();

        boolean startInDst = zone.inDaylightTime(new Date(startTime));
        boolean endInDst = zone.inDaylightTime(new Date(endTime));

        long diff = endTime - startTime;

        // Include DST factor of timeZone
        if (startInDst && !endInDst) {
            diff -= 3600000;
        }
        if (endInDst && !startInDst) {
            diff += 3600000;
        }

        // Math.floor on a double keeps negative fractions from rounding toward zero the way an
        // integer cast would.
        double days = Math.floor(((double) diff) / (1000 * 60 * 60 * 24)); // whole days



        return (long) days;
    }

    /**
     * Parses the date and time as UTC and returns null after logging if parsing fails. Parsing
     * with parse(String) ignores any text after the seconds.
     */
    public static Calendar getCalendarFromISOTimeStamp(String timeString) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dlsDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.US);
        dlsDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            cal.setTime(dlsDateFormat.parse(timeString));
            return cal;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());

            return null;
        }
    }


    /**
     * Like getCalendarFromISOTimeStamp, but the pattern requires the literal suffix +00:00 after
     * the seconds; any other offset fails to parse and returns null.
     */
    public static Calendar getCalendarFromTimeStamp(String timeString) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dlsDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'",
                Locale.US);
        dlsDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            cal.setTime(dlsDateFormat.parse(timeString));
            return cal;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());

            return null;
        }
    }

    /**
     * Writes one forecast array into the table. m selects the target: 0 to 2 are direct row
     * indices, 11 to 13 are fallback sources mapped onto a row, and 99 fills the
     * precipitation-probability rows. model keeps the original code so that setModelEnd can record
     * which source filled each hour.
     */
    public void computeSummary(SummaryValue[] values, int m) {
        if (values == null) return;
        int model = m;

        for (int i = 0; i < values.length; i++) {

            SummaryValue value = values[i];
            Calendar cal = getCalendarFromTimeStamp(value.timestamp);
            int day = (int) daysBetween(now, cal);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // Only days 0 to 7 relative to now are kept, which gives eight table days.
            if (day < 0 || day > 7) continue;
            SummaryValue.Values vals = value.data;
            SimpleDateFormat sdf = new SimpleDateFormat("EE, dd. MMM", Locale.getDefault());
            String dayName = sdf.format(cal.getTime());

            // Probability sources fill rows 0 to 2 of the HISTOGRAM_PROB item with the three
            // probability values for this hour. The model end is marked 999 because no numbered
            // model is involved.
            if (m == 99) {
                SummaryTableItem item = getItem(cal, day, dayName, SummaryTableItem.Type.HISTOGRAM_PROB);
                item.setModelEnd(0, hour, 999);
                item.setVal(0, hour, vals.pop);
                item.setVal(1, hour, vals.pop1mm);
                item.setVal(2, hour, vals.pop10mm);

            } else {
                SummaryTableItem item = getItem(cal, day, dayName, SummaryTableItem.Type.SUNCLOUD);

                // A fallback source only writes an hour that lies beyond the end value already
                // recorded for the row it maps onto (row 1 for codes 11 and 12, row 0 for 13);
                // otherwise the entry is skipped. m is overwritten with that row index for the
                // writes below.
                if (model == 11) {
                    if (hour > item.getModelEnd(1)) m = 1;
                    else continue;
                } else if (model == 12) {
                    if (hour > item.getModelEnd(1)) m = 1;
                    else continue;

                } else if (model == 13) {
                    if (hour > item.getModelEnd(0)) m = 0;
                    else continue;

                }
                item.setModelEnd(m, hour, model);

                // A missing sun value starts at -1. A daytime entry with the sunshine symbol is
                // raised to at least 0.66, and any other negative value becomes 0. The level is
                // then 2 at 0.9 or more, 1 at 0.66 or more, and 0 otherwise.
                double sun = vals.sun != null ? vals.sun : -1;
                if (sun < 0.66 && vals.weather_symbol != null && vals.weather_symbol.equals("sunshine") && vals.daynight.equals("day")) {
                    sun = 0.66;
                } else if (sun < 0) {
                    sun = 0.0;
                }
                if (sun >= 0.9) item.setVal(m, hour, 2);
                else if (sun >= 0.66) item.setVal(m, hour, 1);
                else item.setVal(m, hour, 0);

                // Low and medium cloud are added together. At 160 or more the slot becomes -4
                // whatever the sun level; the lower bands only overwrite weaker sun levels.
                // Example: sun 0.95 gives 2, and clouds of 70 leave it at 2 because the check
                // needs a value below 2.
                double clouds = (vals.clouds_low != null) ? vals.clouds_low : 0.0;
                clouds += (vals.clouds_medium != null) ? vals.clouds_medium : 0.0;
                if (clouds >= 160.0) {
                    item.setVal(m, hour, -4);
                } else if (clouds >= 100.0 && item.getVal(m, hour) < 2) {
                    item.setVal(m, hour, -3);

                } else if (clouds >= 60.0 && item.getVal(m, hour) < 2) {
                    item.setVal(m, hour, -2);
                } else if (clouds >= 40.0 && item.getVal(m, hour) < 1) {
                    item.setVal(m, hour, -1);
                } else if (vals.weather_symbol != null && vals.weather_symbol.equals("partlycloudy")) {
                    item.setVal(m, hour, -1);
                }


                // Precipitation prefers the 1-hour value, then the 3-hour value, then the 6-hour
                // value. Any amount of 0.1 or more overwrites the sun and cloud code with 5 to 8,
                // so 1.5 gives 6. The amount is added to the row total even when it is 0.
                double precVal = vals.precipitation1h != null ? vals.precipitation1h
                        : (vals.precipitation3h != null ? vals.precipitation3h
                        : (vals.precipitation6h != null ? vals.precipitation6h : 0.0));

                if (precVal >= 25.0) item.setVal(m, hour, 8);
                else if (precVal >= 10.0) item.setVal(m, hour, 7);
                else if (precVal >= 1.0) item.setVal(m, hour, 6);
                else if (precVal >= 0.1) item.setVal(m, hour, 5);
                item.addPrec(m, precVal);

                item = getItem(cal, day, dayName, SummaryTableItem.Type.SNOW);
                item.setModelEnd(m, hour, model);
                // Snow uses the same 1-hour, 3-hour, 6-hour preference and maps the amount to
                // levels 0 to 4; for example, 2.5 gives 3.
                double snwVal = vals.snow1h != null ? vals.snow1h
                        : (vals.snow3h != null ? vals.snow3h
                        : (vals.snow6h != null ? vals.snow6h : 0.0));

                if (snwVal >= 5.0) item.setVal(m, hour, 4);
                else if (snwVal >= 2.0) item.setVal(m, hour, 3);
                else if (snwVal >= 1.0) item.setVal(m, hour, 2);
                else if (snwVal >= 0.1) item.setVal(m, hour, 1);
                else item.setVal(m, hour, 0);


                item = getItem(cal, day, dayName, SummaryTableItem.Type.THUNDERSTORM);
                item.setModelEnd(m, hour, model);
                if (vals.weather_symbol != null && vals.weather_symbol.equals("thunderstorm")) {
                    item.setVal(m, hour, 2);
                } else if (vals.weather_symbol != null && vals.weather_symbol.equals("severethunderstorm")) {
                    item.setVal(m, hour, 4);
                } else {
                    item.setVal(m, hour, 0);
                }

                item = getItem(cal, day, dayName, SummaryTableItem.Type.HUMIDITY);
                item.setModelEnd(m, hour, model);
                // A missing dew point counts as 0, which falls in level 0. A dew point above 16
                // gives level 1, above 18 gives level 2, and 20 or more gives level 3.
                double dewPoint = (vals.dewpoint != null) ? vals.dewpoint : 0.0;
                if (dewPoint >= 20.0) {
                    item.setVal(m, hour, 3);
                } else if (dewPoint > 18.0) {
                    item.setVal(m, hour, 2);
                } else if (dewPoint > 16.0) {
                    item.setVal(m, hour, 1);
                } else {
                    item.setVal(m, hour, 0);
                }
                // Only row sources 0 and 2 feed the dew-point histogram, and only into a slot
                // still at 999, so the value written first is kept. Values are stored in tenths,
                // converted to Fahrenheit when metric units are off; for example, 20.0 °C becomes
                // 68 °F and is stored as 680.
                if (model == 0 || model == 2) {
                    item = getItem(cal, day, dayName, SummaryTableItem.Type.HISTOGRAMS);
                    if (item.getVal(1, hour) == 999) {
                        item.setModelEnd(1, hour, model);
                        if (!MenuDataUtils.metricUnits) dewPoint = dewPoint * 1.8 + 32.0;
                        item.setVal(1, hour, (int) (dewPoint * 10.0));
                    }
                }

                item = getItem(cal, day, dayName, SummaryTableItem.Type.FOG);
                item.setModelEnd(m, hour, model);
                if (vals.weather_symbol != null && vals.weather_symbol.equals("fog")) {
                    item.setVal(m, hour, 2);
                } else {
                    item.setVal(m, hour, 0);
                }

                item = getItem(cal, day, dayName, SummaryTableItem.Type.GUSTS);
                item.setModelEnd(m, hour, model);
                // Gusts prefer the 1-hour, then 3-hour, then 6-hour value, defaulting to -1. With
                // the default no branch matches, so the slot keeps whatever it held before.
                double gust = vals.gusts1h != null ? vals.gusts1h
                        : (vals.gusts3h != null ? vals.gusts3h
                        : vals.gusts6h != null ? vals.gusts6h : -1.0);
                if (gust >= 118.0) {
                    item.setVal(m, hour, 4);
                } else if (gust >= 100.0) {
                    item.setVal(m, hour, 3);
                } else if (gust >= 75.0) {
                    item.setVal(m, hour, 2);
                } else if (gust >= 50.0) {
                    item.setVal(m, hour, 1);
                } else if (gust >= 0.0) {
                    item.setVal(m, hour, 0);
                }


                // A missing temperature is taken as 12. The temperature histogram follows the same
                // first-writer rule and tenths encoding as the dew point, so 21.37 is stored as
                // 213.
                double temp = vals.temperature != null ? vals.temperature : 12;
                if (model == 0 || model == 2) {
                    item = getItem(cal, day, dayName, SummaryTableItem.Type.HISTOGRAMS);
                    if (item.getVal(0, hour) == 999) {
                        item.setModelEnd(0, hour, model);
                        if (!MenuDataUtils.metricUnits) temp = temp * 1.8 + 32.0;
                        item.setVal(0, hour, (int) (temp * 10.0));
                    }
                }

            }
        }


    }

    /**
     * Reads epoch-millisecond timestamps paired by index with probabilities and writes row 0 of
     * each day's HISTOGRAM_PROB item. Days before today are skipped, but there is no upper day
     * limit here.
     */
    public void computeSummaryProb() {
        if (precipitationProbability == null) return;
        for (int i = 0; i < precipitationProbability.timeStamps.length; i++) {
            String timeStamp = precipitationProbability.timeStamps[i];
            int prob = precipitationProbability.probabilities[i];
            long t = Long.parseLong(timeStamp);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(t);
            int day = (int) daysBetween(now, cal);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (day >= 0) {

                // The day name uses the full weekday, unlike the short EE pattern in the other
                // compute methods. The name only takes effect if this call creates the row.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd. MMM", Locale.getDefault());
                String dayName = sdf.format(cal.getTime());

                SummaryTableItem item = getItem(cal, day, dayName, SummaryTableItem.Type.HISTOGRAM_PROB);
                item.setModelEnd(0, hour, 999);
                item.setVal(0, hour, prob);
            }
        }

    }


    /**
     * Handles the newer combined format. m is the row index (0 to 2), or 99 for probability data.
     * Each entry carries its own model name in mo, which is turned into a code stored with
     * setModelEnd, while values always go to row model.
     */
    public void computeSummaryV2(SummaryValue2[] values, int m) {
        if (values == null) return;
        int model = m;

        for (int i = 0; i < values.length; i++) {

            SummaryValue2 value = values[i];
            Calendar cal = getCalendarFromTimeStamp(value.ts);
            int day = (int) daysBetween(now, cal);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (day < 0 || day > 7) continue;   //outside range
            SimpleDateFormat sdf = new SimpleDateFormat("EE, dd. MMM", Locale.getDefault());
            String dayName = sdf.format(cal.getTime());

            if (m == 99) {
                // 24*8 covers one entry per hour for the eight days the table can show.
                if (i >= 24*8) return;   //only the first 24*8 entries of the combined model set are used
                SummaryTableItem item = getItem(cal, day, dayName, SummaryTableItem.Type.HISTOGRAM_PROB);
                item.setModelEnd(0, hour, 999);
                item.setVal(0, hour, value.pop);
                item.setVal(1, hour, value.pop1);
                item.setVal(2, hour, value.pop10);

                // If tl is present, temperature and dew point go straight into HISTOGRAMS rows 0
                // and 1, in tenths, converted to Fahrenheit when metric units are off; for
                // example, tl 15.0 is stored as 150 in metric units.
                if (value.tl != null) {
                    double t = value.tl;
                    double td = value.td;

                    item = getItem(cal, day, dayName, SummaryTableItem.Type.HISTOGRAMS);
                    item.setModelEnd(0, hour, 999);
                    item.setModelEnd(1, hour, 999);
                    if (!MenuDataUtils.metricUnits) {
                        t = t * 1.8 + 32.0;
                        td = td * 1.8 + 32.0;
                    }
                    item.setVal(0, hour, (int) (t * 10.0));
                    item.setVal(1, hour, (int) (td * 10.0));


                }


            } else {



                // The model name prefix is mapped to the same codes the first format uses. An
                // unknown name is logged and coded 999. With no name, m keeps the code from the
                // previous entry.
                if (value.mo != null) {
                    if (value.mo.startsWith("WRFALPS")) m = 0;
                    else if (value.mo.startsWith("ICON_D2")) m = 1;
                    else if (value.mo.startsWith("ECMWF")) m = 2;
                    else if (value.mo.startsWith("ICON00625")) m = 11;
                    else if (value.mo.startsWith("ICONWO")) m = 12;
                    else if (value.mo.startsWith("GFS")) m = 13;
                    else {
                        Log.e(TAG, "*** Unknown model " + value.mo);
                        m = 999;
                    }

                }
                SummaryTableItem item = getItem(cal, day, dayName, SummaryTableItem.Type.SUNCLOUD);

                item.setModelEnd(model, hour, m);

                // This format has no daytime sunshine correction, and its middle sun threshold is
                // 0.47 rather than 0.66.
                double sun = value.su != null ? value.su : 0;
                if (sun >= 0.9) item.setVal(model, hour, 2);
                else if (sun >= 0.47) item.setVal(model, hour, 1);
                else item.setVal(model, hour, 0);

                // ct is a single total cloud value. 90 or more always gives -4; the lower bands
                // only overwrite sun levels below 2, or below 1 for the 2 band.
                double clouds = (value.ct != null) ? value.ct : 0.0;
                if (clouds >= 90.0) {
                    item.setVal(model, hour, -4);
                } else if (clouds >= 60.0 && item.getVal(model, hour) < 2) {
                    item.setVal(model, hour, -3);
                } else if (clouds >= 20.0 && item.getVal(model, hour) < 2) {
                    item.setVal(model, hour, -2);
                } else if (clouds >= 2.0 && item.getVal(model, hour) < 1) {
                    item.setVal(model, hour, -1);
                }


                double precVal = value.pr != null ? value.pr : 0;

                if (precVal >= 25.0) item.setVal(model, hour, 8);
                else if (precVal >= 10.0) item.setVal(model, hour, 7);
                else if (precVal >= 1.0) item.setVal(model, hour, 6);
                else if (precVal >= 0.1) item.setVal(model, hour, 5);
                item.addPrec(model, precVal);

                item = getItem(cal, day, dayName, SummaryTableItem.Type.SNOW);
                item.setModelEnd(model, hour, m);
                double snwVal = value.sn != null ? value.sn : 0;

                if (snwVal >= 5.0) item.setVal(model, hour, 4);
                else if (snwVal >= 2.0) item.setVal(model, hour, 3);
                else if (snwVal >= 1.0) item.setVal(model, hour, 2);
                else if (snwVal >= 0.1) item.setVal(model, hour, 1);
                else item.setVal(model, hour, 0);


                item = getItem(cal, day, dayName, SummaryTableItem.Type.THUNDERSTORM);
                item.setModelEnd(model, hour, m);
                if (value.th != null && value.th.equalsIgnoreCase("thunderstorm")) {
                    item.setVal(model, hour, 2);
                } else if (value.th != null && value.th.equalsIgnoreCase("severethunderstorm")) {
                    item.setVal(model, hour, 4);
                } else {
                    item.setVal(model, hour, 0);
                }

                item = getItem(cal, day, dayName, SummaryTableItem.Type.HUMIDITY);
                item.setModelEnd(model, hour, m);
                double dewPoint = (value.dp != null) ? value.dp : 0.0;
                if (dewPoint >= 20.0) {
                    item.setVal(model, hour, 3);
                } else if (dewPoint > 18.0) {
                    item.setVal(model, hour, 2);
                } else if (dewPoint > 16.0) {
                    item.setVal(model, hour, 1);
                } else {
                    item.setVal(model, hour, 0);
                }


                item = getItem(cal, day, dayName, SummaryTableItem.Type.FOG);
                item.setModelEnd(model, hour, m);
                // Any non-null fo marks fog at level 2, whatever its content.
                double fog = 0;
                if (value.fo != null) fog += 1.0;
                if (fog > 0) {
                    item.setVal(model, hour, 2);
                } else {
                    item.setVal(model, hour, 0);
                }

                item = getItem(cal, day, dayName, SummaryTableItem.Type.GUSTS);
                item.setModelEnd(model, hour, m);
                // A missing gust here counts as 0, so the slot becomes level 0 instead of staying
                // untouched as in computeSummary.
                double gust = value.gu != null ? value.gu : 0;
                if (gust >= 118.0) {
                    item.setVal(model, hour, 4);
                } else if (gust >= 100.0) {
                    item.setVal(model, hour, 3);
                } else if (gust >= 75.0) {
                    item.setVal(model, hour, 2);
                } else if (gust >= 50.0) {
                    item.setVal(model, hour, 1);
                } else if (gust >= 0.0) {
                    item.setVal(model, hour, 0);
                }

            }
        }


    }



    /**
     * Returns the row for this day and type, creating it if needed. During the scan, index records
     * the first existing row whose key (dayNum*100 + type ordinal) is greater than the new key, so
     * insertion keeps the list sorted. Example: a new key of 103 among existing keys 100, 102, 201
     * is inserted at index 2. If no larger key exists, the row is appended.
     */
    public SummaryTableItem getItem(Calendar cal, int day, String dayName, SummaryTableItem.Type type) {
        int i, index;
        SummaryTableItem item;
        index = tableItems.size();
        for (i = 0; i < tableItems.size(); i++) {
            item = tableItems.get(i);
            if (index == tableItems.size()) {
                if (item.dayNum * 100 + item.type.ordinal() > day * 100 + type.ordinal()) {
                    index = i;
                }
            }
            if (item.type == type && item.dayNum == day) return item;
        }

        item = new SummaryTableItem();
        item.cal = Calendar.getInstance();
        item.cal.setTimeInMillis(cal.getTimeInMillis());
        item.dayNum = day;
        item.dayStr = dayName;
        item.type = type;
        // Every value and usedModel slot in rows 0 to 2 and hours 0 to 23 starts at 999. 999 means
        // "no data" to the gap filling, the first-writer checks and hasData.
        for (int m = 0; m <= 2; m++)
            for (int h = 0; h < 24; h++) {
                item.setVal(m, h, 999);
                item.usedModel[m][h] = 999;
            }

        // Sun times are computed for the first timestamp that creates the row and then shifted by
        // the zone offset at that instant.
        double sunRise = MenuDataUtils.computeSunTime(cal, latitude, longitude, true);
        double sunSet = MenuDataUtils.computeSunTime(cal, latitude, longitude, false);


        TimeZone tz = TimeZone.getDefault();

        // get the No. of hours between GMT and our TimeZone
        double timeZoneOffsetFromUtc = tz.getOffset(cal.getTimeInMillis()) / (1000.0 * 60 * 60);


        item.sunrise = sunRise + timeZoneOffsetFromUtc;
        item.sunset = sunSet + timeZoneOffsetFromUtc;
        tableItems.add(index, item);
        return item;
    }

    /**
     * Only stores the probability data. checkIfEverythingReady does not wait for this value, so a
     * run can start without it.
     */
    public void precipitationProbabilityReady(PrecipitationProbability prec) {
        precipitationProbability = prec;

        checkIfEverythingReady();
    }

    public void processSummaryValues(DataSetListener delegate) {
        processSummaryValues(summaryValues, precipitationProbability, delegate);
    }

    /**
     * Uses the same pipeline as processSummaryValues for the newer format, but it is not
     * synchronized and does not reset summaryDelegate. The listener stored by prepareSummaryView
     * receives the result.
     */
    void processSummaryValuesV2(HashMap<String, SummaryValue2[]> values) {
        tableItems = new ArrayList<>();
        now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // The rows are filled in order 0, 1, 2, and then the probability data, which writes only
        // to the probability and histogram item types.
        computeSummaryV2(values.get("models1"), 0);
        computeSummaryV2(values.get("models2"), 1);
        computeSummaryV2(values.get("models3"), 2);
        computeSummaryV2(values.get("common"), 99);

        // Each 999 slot takes the nearest known neighbour, checking h+1, h+2, h-1 and then h-2.
        // Because hours are visited in ascending order, a filled slot can feed the next one.
        // Example: with data only at hour 5, hours 3 and 4 copy hour 5, hours 6 to 23 copy forward
        // one by one, and hours 0 to 2 stay at 999.
        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem item = tableItems.get(i);
            for (int m = 0; m <= 2; m++) {
                for (int h = 0; h < 24; h++) {

                    if (item.getVal(m, h) == 999) {
                        if (h < 23 && item.getVal(m, h + 1) != 999) {
                            item.setVal(m, h, item.getVal(m, h + 1));
                            item.usedModel[m][h] = item.usedModel[m][h + 1];
                        } else if (h < 22 && item.getVal(m, h + 2) != 999) {
                            item.setVal(m, h, item.getVal(m, h + 2));
                            item.usedModel[m][h] = item.usedModel[m][h + 2];
                        } else if (h > 0 && item.getVal(m, h - 1) != 999) {
                            item.setVal(m, h, item.getVal(m, h - 1));
                            item.usedModel[m][h] = item.usedModel[m][h - 1];
                        } else if (h > 1 && item.getVal(m, h - 2) != 999) {
                            item.setVal(m, h, item.getVal(m, h - 2));
                            item.usedModel[m][h] = item.usedModel[m][h - 2];
                        }
                    }
                }
            }
        }

        //if a table item is empty, remove it and start over
        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem item = tableItems.get(i);
            if (item.hasData(0) != 0 || item.hasData(1) != 0 || item.hasData(2) != 0) {
                continue;
            }
            tableItems.remove(i);
            i = -1;
        }



        Log.v(TAG, "Parsed Summary Values");
        for (SummaryTableItem item : tableItems) {
            Log.v(TAG, item.toString());
        }

        int day = -1;
        //add headers for each day
        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem item = tableItems.get(i);
            if (item.dayNum != day) {
                day = item.dayNum;
                SummaryTableItem header = new SummaryTableItem();
                header.dayNum = day;
                header.dayStr = tableItems.get(i).dayStr;
                header.type = SummaryTableItem.Type.HEADER;
                tableItems.add(i, header);
            }
        }


        // Today's rows, including today's header, start out shown.
        for (int i = 0; i < tableItems.size(); i++) {
            if (tableItems.get(i).dayNum == 0) tableItems.get(i).isShown = true;
        }
        // Clears the guard before notifying, so new data arriving during the callback can start
        // another run.
        started = false;

        summaryDelegate.notifyDataSetChanged(tableItems, appWidgetId);
    }


    public void summariesReady(HashMap<String, SummaryValue[]> values) {
        summaryValues = values;
        checkIfEverythingReady();
    }

    /**
     * Bypasses the started guard and the synchronized path and processes at once.
     */
    public void summariesReadyV2(HashMap<String, SummaryValue2[]> values) {
        processSummaryValuesV2(values);
    }


    /**
     * Synchronized with checkIfEverythingReady so that only one rebuild of tableItems and now runs
     * at a time. The six model sources are applied before the probability source. Rows 0 to 2 come
     * first, so the fallback sources 11 to 13 can compare against the end values those rows have
     * already recorded.
     */
    public synchronized void processSummaryValues(HashMap<String, SummaryValue[]> values, PrecipitationProbability prec, DataSetListener delegate) {
        tableItems = new ArrayList<>();
        summaryValues = values;
        summaryDelegate = delegate;
        precipitationProbability = prec;

        now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Rows 0, 1 and 2 are filled in this order, which decides which source first takes each
        // histogram slot.
        computeSummary(values.get("WRFALPS"), 0);
        computeSummary(values.get("ICON_D2"), 1);
        computeSummary(values.get("ECMWF"), 2);

        computeSummary(values.get("ICON00625"), 11);
        computeSummary(values.get("ICONWORLD"), 12);
        computeSummary(values.get("GFS"), 13);

        computeSummary(values.get("MULTIMODPOP"), 99);

        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem item = tableItems.get(i);
            for (int m = 0; m <= 2; m++) {
                for (int h = 0; h < 24; h++) {

                    if (item.getVal(m, h) == 999) {
                        if (h < 23 && item.getVal(m, h + 1) != 999) {
                            item.setVal(m, h, item.getVal(m, h + 1));
                            item.usedModel[m][h] = item.usedModel[m][h + 1];
                        } else if (h < 22 && item.getVal(m, h + 2) != 999) {
                            item.setVal(m, h, item.getVal(m, h + 2));
                            item.usedModel[m][h] = item.usedModel[m][h + 2];
                        } else if (h > 0 && item.getVal(m, h - 1) != 999) {
                            item.setVal(m, h, item.getVal(m, h - 1));
                            item.usedModel[m][h] = item.usedModel[m][h - 1];
                        } else if (h > 1 && item.getVal(m, h - 2) != 999) {
                            item.setVal(m, h, item.getVal(m, h - 2));
                            item.usedModel[m][h] = item.usedModel[m][h - 2];
                        }
                    }
                }
            }
        }

        //if a table item is empty, remove it and start over
        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem item = tableItems.get(i);
            if (item.hasData(0) != 0 || item.hasData(1) != 0 || item.hasData(2) != 0) {
                continue;
            }
            tableItems.remove(i);
            i = -1;
        }



        Log.v(TAG, "Parsed Summary Values");
        for (SummaryTableItem item : tableItems) {
            Log.v(TAG, item.toString());
        }

        int day = -1;
        //add headers for each day
        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem item = tableItems.get(i);
            if (item.dayNum != day) {
                day = item.dayNum;
                SummaryTableItem header = new SummaryTableItem();
                header.dayNum = day;
                header.dayStr = tableItems.get(i).dayStr;
                header.type = SummaryTableItem.Type.HEADER;
                tableItems.add(i, header);
            }
        }


        for (int i = 0; i < tableItems.size(); i++) {
            if (tableItems.get(i).dayNum == 0) tableItems.get(i).isShown = true;
        }
        started = false;
        summaryDelegate.notifyDataSetChanged(tableItems, appWidgetId);
    }

    /**
     * Stores the widget id used in the final callback, then continues with the three-argument
     * form.
     */
    public void prepareSummaryView(double latitude, double longitude, DataSetListener delegate, int appWidgetId) {
        this.appWidgetId = appWidgetId;
        prepareSummaryView(latitude, longitude, delegate);
    }

    /**
     * Coordinates are inserted into the request path in Java's default double formatting. Stored
     * latitude and longitude are read later by getItem.
     */
    public void prepareSummaryView(double latitude, double longitude, DataSetListener delegate) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.summaryDelegate = delegate;

        ApiClient client = ApiClient.getInstance();

        String url = "https://api.forecast-provider.example/v01/combined/pflotshv2/coordinates/" + latitude + "/" + longitude;
        Log.v(TAG, url);

        client.requestSummary(url, delegate, this);


    }
}
