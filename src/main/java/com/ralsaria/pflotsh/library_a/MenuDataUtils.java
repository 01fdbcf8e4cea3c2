/*
 * Static helpers that turn the map view and the chosen layer into server requests, and turn pixel
 * colours back into readable values. selectImageType does the main work. It treats
 * originLat/originLng as the view's north-east corner and endLat/endLng as its south-west corner.
 * From these it picks a zoom level, a product and a model, and lays out the tile grid. It then
 * either requests time-series metadata or builds tiles and calls updateWeatherLayers. That method
 * refreshes the storm, flood, lightning, symbol and pollution overlays by comparing freshly built
 * URLs with those stored in MapData. Static fields carry state between calls: the metadata array
 * and its offset, the current product and layer codes, the cached metadata key, menuType and the
 * unit settings. getLayerList must therefore run before any code that reads menuType. The
 * remaining methods are lookups: menu lists and their nested searches, colour-to-legend and
 * colour-to-rate mappings, a sunrise formula, and unit-aware formatting.
 */
package com.ralsaria.pflotsh.library_a;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and built only from static members, so every field below is process-wide state
 * shared by all MapData objects passed to these methods.
 */
public abstract class MenuDataUtils {

    /**
     * Product code of the latest metadata request; selectImageType compares mapDetail.product
     * against it. It starts as "undefined", so a first call whose product has any other code
     * requests metadata.
     */
    public static String currentImageType ="undefined";
    /**
     * Becomes true after the lightning-archive warning in updateWeatherLayers. Nothing in this
     * class resets it, so from then on the warning is not shown again by this code.
     */
    public static boolean warningShown;
    /**
     * Layer code paired with currentImageType; a change of modelName alone also makes
     * selectImageType request new metadata.
     */
    public static String currentLayerCode ="undefined";
    /**
     * Switches formatSnowDepth, formatRainRate, formatTemperature and the hail labels in
     * getRadarLegendText between metric and imperial output.
     */
    public static boolean metricUnits = true;
    /**
     * Unit index read by formatWindSpeed: 0 km/h, 1 m/s, 2 knots, 3 Beaufort, 4 mph; any other
     * value yields "???" and an error log.
     */
    public static int speedUnit;
    public static boolean visibleSatelliteByDay = true;
    public static String logTag = "PflotshMeta";

    /**
     * Frames of the loaded time series. Each frame is a JSONObject whose "t" and "i" fields hold
     * epoch seconds, read by getForecastHoursAhead. selectImageType sets this to null each time it
     * starts a metadata request. While it is null, buildKmlImageUrls and getLayerStepCount use
     * fixed rules instead.
     */
    public static JSONArray timeseriesMetadata;
    /**
     * Number of leading frames to skip: lookups use imageIndex + metadataOffset, and
     * getLayerStepCount reports the length minus this value. With 90 frames and an offset of 10
     * there are 80 steps.
     */
    public static int metadataOffset;
    /**
     * Key of the frame time the loaded metadata was requested for; selectImageType compares it
     * with the key for currentTime and requests again on a mismatch.
     */
    private static String cachedMetadataKey="";


    /**
     * Each row is an "r,g,b" string that colorToIndex compares as text, returning the row position
     * as a level index. That loop reads positions 0 to 70, so the table must keep at least 71
     * rows. Reordering rows changes the indices that later reach indexToRainRate.
     */
    static String[] radarColorTable =  {
       "0,0,0",
       "130,130,130",
       "145,145,145",
       "175,175,175",
       "190,190,190",
       "205,205,205",
       "220,220,220",
       "140,230,225",
       "70,238,230",
       "0,246,236",
       "0,226,238",
       "0,206,240",
       "1,190,242",
       "1,175,244",
       "1,160,246",
       "1,140,246",
       "1,120,246",
       "1,80,246",
       "0,40,246",
       "0,0,246",
       "0,255,0",
       "0,247,0",
       "0,239,0",
       "0,231,0",
       "0,223,0",
       "0,215,0",
       "0,207,0",
       "0,199,0",
       "0,191,0",
       "0,183,0",
       "0,175,0",
       "0,167,0",
       "0,159,0",
       "0,151,0",
       "0,143,0",
       "255,255,0",
       "249,240,0",
       "243,225,0",
       "237,210,0",
       "231,195,0",
       "231,180,0",
       "237,164,0",
       "243,148,0",
       "249,132,0",
       "255,116,0",
       "255,100,0",
       "255,80,0",
       "255,60,0",
       "255,40,0",
       "255,20,0",
       "255,0,0",
       "245,0,0",
       "235,0,0",
       "225,0,0",
       "215,0,0",
       "205,0,0",
       "194,0,0",
       "183,0,0",
       "171,0,0",
       "158,0,0",
       "255,200,255",
       "244,180,244",
       "232,160,232",
       "221,140,221",
       "209,120,209",
       "198,100,198",
       "186,80,186",
       "175,60,175",
       "163,40,163",
       "152,20,152",
       "140,0,140",
    };

    /**
     * Searched by colorToIndex only after radarColorTable has no match, over positions 0 to 66, so
     * at least 67 rows must remain. For example "0,246,0" is absent from the primary table and
     * yields 20 here.
     */
    static String[] radarColorTableAlt = {
            "0,0,0",
            "130,130,130",
            "145,145,145",
            "175,175,175",
            "190,190,190",
            "205,205,205",
            "220,220,220",
            "140,230,225",
            "70,238,230",
            "0,246,236",
            "0,226,238",
            "0,206,240",
            "1,190,242",
            "1,175,244",
            "1,160,246",
            "1,120,246",
            "1,80,246",
            "0,40,246",
            "0,0,246",
            "0,255,0",
            "0,246,0",
            "0,237,0",
            "0,228,0",
            "0,218,0",
            "0,209,0",
            "0,200,0",
            "0,192,0",
            "0,184,0",
            "0,176,0",
            "0,168,0",
            "0,160,0",
            "0,152,0",
            "0,144,0",
            "255,255,0",
            "249,239,0",
            "243,224,0",
            "237,208,0",
            "231,192,0",
            "237,180,0",
            "243,168,0",
            "249,156,0",
            "255,144,0",
            "255,108,0",
            "255,72,0",
            "255,36,0",
            "255,0,0",
            "245,0,0",
            "235,0,0",
            "224,0,0",
            "214,0,0",
            "201,0,0",
            "187,0,0",
            "174,0,0",
            "160,0,0",
            "255,200",
            "244,180",
            "232,160",
            "221,140",
            "209,120",
            "198,100",
            "186,80,186",
            "175,60,175",
            "x,x,x",
            "x,x,x",
            "x,x,x",
            "x,x,x",
            "x,x,x"
    };


    // groups of four: speed in km/h followed by its r, g, b colour
    static int[] dopplerTable = {
            -115,107,223,241,
            -112,125,228,239,
            -108,142,234,237,
            -104,159,239,235,
            -101,177,245,234,
            -97,194,250,232,
            -94,206,255,225,
            -90,166,255,182,
            -86,126,255,138,
            -83,86,255,95,
            -79,46,255,51,
            -75,7,255,7,
            -72,0,247,0,
            -68,0,236,0,
            -64,0,226,0,
            -61,0,216,0,
            -58,0,206,0,
            -54,0,196,0,
            -50,0,186,0,
            -47,0,176,0,
            -43,0,166,0,
            -40,0,155,0,
            -36,0,145,0,
            -32,0,135,0,
            -29,0,125,0,
            -25,0,115,0,
            -21,0,105,0,
            -18,50,120,50,
            -14,64,122,64,
            -11,77,124,77,
            -7,90,126,90,
            -3,103,128,103,
            0,117,130,117,
            4,129,110,119,
            7,127,97,103,
            11,125,83,88,
            14,123,70,73,
            18,121,57,58,
            22,115,0,0,
            25,129,0,0,
            29,143,0,0,
            32,157,0,0,
            36,170,0,0,
            40,184,0,0,
            43,198,0,0,
            47,212,0,0,
            50,226,0,0,
            54,240,0,0,
            58,254,0,0,
            61,255,0,54,
            65,255,0,100,
            68,255,0,146,
            72,255,0,193,
            76,255,0,240,
            79,255,53,255,
            83,255,87,255,
            86,255,121,255,
            90,255,155,255,
            94,255,189,255,
            97,255,209,243,
            101,255,206,214,
            104,255,203,184,
            108,255,200,155,
            112,255,197,126,
            115,255,195,100};

    /**
     * Set by the first getLayerList call and kept afterwards. selectImageType and
     * buildKmlImageUrls call menuType.equals on it, so that first call has to happen before them
     * or they throw a NullPointerException.
     */
    public static String menuType = null;


    /**
     * Formats a depth given in centimetres using the default locale, since
     * Formatter(StringBuilder) uses it, so the decimal mark may be a comma. Metric values under
     * 100 cm keep one decimal (42.35 gives "42.4 cm"); larger values keep none (123.6 gives "124
     * cm"). inclUnit only decides whether the unit suffix is appended.
     */
    public static String formatSnowDepth(double cm, boolean inclUnit) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        if (metricUnits) {
            if (inclUnit) {
                if (cm < 100) {
                    formatter.format("%.1f cm", cm);
                }else
                    formatter.format("%.0f cm", cm);
            } else {
                if (cm < 100) {
                    formatter.format("%.1f", cm);
                }else
                formatter.format("%.0f", cm);
            }
        } else {
            // The imperial branch still tests the centimetre value, and against 10 rather than
            // 100. So 5 cm becomes 1.97 in and prints "2.0 in", while 25 cm becomes 9.84 in and
            // prints "10 in".
            if (inclUnit) {
                if (cm < 10)
                    formatter.format("%.1f in", cm/2.54);
                else
                    formatter.format("%.0f in", cm/2.54);
            } else {
                if (cm < 10)
                    formatter.format("%.1f", cm/2.54);
                else
                    formatter.format("%.0f", cm/2.54);
            }
        }
        return sb.toString();
    }



    /**
     * Same layout as formatSnowDepth for a rate in millimetres per hour, but both unit systems
     * switch precision at 5 mm/h. In metric, 3 gives "3.0 mm/h" and 12 gives "12 mm/h".
     */
    public static String formatRainRate(double mm, boolean inclUnit) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        if (metricUnits) {
            if (inclUnit) {
                if (mm < 5) {
                    formatter.format("%.1f mm/h", mm);
                } else
                    formatter.format("%.0f mm/h", mm);
            } else {
                if (mm < 5) {
                    formatter.format("%.1f", mm);
                } else
                    formatter.format("%.0f", mm);
            }
        } else {
            // Divides by 25.4 for inches and keeps one more decimal than the metric branch. So 3
            // mm/h becomes 0.118, printed "0.12 in/h", and 12 mm/h becomes 0.472, printed "0.5
            // in/h".
            if (inclUnit) {
                if (mm < 5)
                    formatter.format("%.2f in/h", mm/25.4);
                else
                    formatter.format("%.1f in/h", mm/25.4);
            } else {
                if (mm < 5)
                    formatter.format("%.2f", mm/25.4);
                else
                    formatter.format("%.1f", mm/25.4);
            }
        }
        return sb.toString();
    }


    /**
     * Returns the squared Euclidean distance between two colours, with no square root, so callers
     * compare it against squared limits. The int sum goes through Math.round(float). For channels
     * in 0–255 the sum is at most 195075, which a float holds exactly, so the value is unchanged.
     * Example: (253,247,51) against (193,188,42) gives 3600 + 3481 + 81 = 7162.
     */
    public static int colorDistance(int r1, int g1, int b1,  int r2, int g2, int b2) {
        int dx = r2 - r1;
        int dy = g2 - g1;
        int dz = b2 - b1;
        return Math.round(dx * dx + dy * dy + dz * dz);

    }


    /**
     * Reads the frame at imageIndex + metadataOffset. It copies the frame's time "t" into
     * mapDetail.currentTime and its base time "i" into mapDetail.forecastBase, converting seconds
     * to milliseconds, and returns the gap in whole hours. As a side effect, the caller's two
     * calendars are overwritten.
     */
    public static long getForecastHoursAhead(MapData mapDetail) {

        long forecastHoursAhead=0;
        try {
            JSONObject frame = (JSONObject) MenuDataUtils.timeseriesMetadata.get(mapDetail.imageIndex + MenuDataUtils.metadataOffset);
            mapDetail.currentTime.setTimeInMillis(frame.getLong("t")*1000);
            mapDetail.forecastBase.setTimeInMillis(frame.getLong("i")*1000);
            // Integer division truncates: a 12600 s gap (3.5 h) becomes 12600000 ms, then 12600 s,
            // then 3 hours. A base time later than the frame time gives a negative result.
            forecastHoursAhead = (mapDetail.currentTime.getTimeInMillis() -  mapDetail.forecastBase.getTimeInMillis())/ 1000 / 3600;

        } catch (Exception e) {
            // Any failure is logged and yields 0: a null timeseriesMetadata, an index past the
            // end, or a missing field. If "t" was read but "i" was missing, currentTime has
            // already changed while forecastBase has not.
            Log.v(MenuDataUtils.logTag, "Exception while parsing 24 hrs future - metadata");
        }
        return forecastHoursAhead;
    }


    /**
     * Rebuilds the PM10 overlay URL for a whole-degree box around the view. It reloads only when
     * the URL differs from the one stored in pollutionUrl.
     */
    public static void updatePollutionLayer(MapData mapDetail) {

        // North and east edges round outward by adding 0.9999 before truncating; the south and
        // west edges are truncated toward zero. A view from 45.8/6.7 to 47.3/9.2 gives bottom 45,
        // west 6, top 48 and east 10.
        int top = (int) (mapDetail.originLat + 0.9999);
        int bottom = (int) (mapDetail.endLat );
        int east =(int) (mapDetail.originLng + 0.9999);
        int west = (int) (mapDetail.endLng);

        // A frame later than the present is replaced by the present with its minute field zeroed;
        // past and current frames use currentTime unchanged.
        Calendar now = new GregorianCalendar();

        Calendar baseTime;
        if (mapDetail.currentTime.after(now)) {
            now.set(Calendar.MINUTE, 0);
            baseTime = now;
        } else
            baseTime = mapDetail.currentTime;
        // Path segments run west, bottom, east, top, the same box order used by updateSymbolLayer,
        // requestQuery's counterpart URLs and buildKmlImageUrls.
        String newPollutionUrl = mapDetail.baseUrl  + "layer/AIRPOL/PM10/" +
                MapData.toTimeKey(baseTime) + "/wms2/" + west+ "/" + bottom  + "/" + east + "/"
                + top + "/600/800";

        // pollutionUrl doubles as the cache key. Clearing airPollution before the load keeps old data
        // from showing for the new box.
        if (!newPollutionUrl.equals(mapDetail.pollutionUrl)) {
            mapDetail.airPollution = null;
            mapDetail.pollutionUrl = newPollutionUrl;
            mapDetail.loadAirPollution(newPollutionUrl);
        }

    }

    /**
     * History of one PM10 station, beside the layer URL above; the reply is
     * {"data":[MeasurementValues...]}.
     */
    public static String pollutionHistoryUrl(AirPollutionMeasurement measurement) {
        // Unlike the layer URL, it ignores mapDetail.baseUrl and uses its own fixed host,
        // appending measurement.id as it stands.
        return "https://api.kachelmannwetter.com/v01/layer/AIRPOL/PM10/history/" + measurement.id;
    }

    /**
     * Returns the layer code to show first for a menu name. getLayerList lists are label/code
     * pairs, so position 1 holds the first code. If the first label itself starts with "menu", as
     * in the "ecmwf" list whose first pair is a submenu, the fixed code "TMP2m" is returned
     * instead.
     */
    static String resolveFirstLayerCode(String imageTier) {
        String[] imageComponents = MenuDataUtils.getLayerList(imageTier);

        String matchingId = imageComponents[0];
        if (matchingId.startsWith("menu")) {
            MenuDataUtils.getLayerList(matchingId);
            return "TMP2m";
        }
        return imageComponents[1];
    }



    /**
     * Finds the label for a layer code in baseCode's list by walking the code positions (odd
     * indices). For any code starting with "menu" it also searches that submenu, and one further
     * submenu level below it. A match returns the label just before it. Example: "RH850mb" under
     * "ecmwf" is reached through menu_airlevels and then menu_850hpa, where it sits at index 5, so
     * "RH850" at index 4 is returned.
     */
    static String resolveNestedLabel(String layerCode,String baseCode) {
        String[] imageComponents = MenuDataUtils.getLayerList(baseCode);


        // Only odd indices hold codes; even indices are labels and are skipped, so idx - 1 below
        // always points at a label.
        for (int idx=0; idx<imageComponents.length; idx++) {
            if (idx % 2 == 0)
                continue;
            String matchingId = imageComponents[idx];
            if (matchingId.startsWith("menu")) {
                String[] subComponents = MenuDataUtils.getLayerList(matchingId);

                for (int idx_sub=0; idx_sub<subComponents.length; idx_sub++) {
                    if (idx_sub % 2 == 0)
                        continue;
                    String subMatchingId = subComponents[idx_sub];
                    // Third level: reached only through a code beginning with "menu" inside a
                    // submenu, as menu_airlevels does for its pressure-level lists.
                    if (subMatchingId.startsWith("menu")) {

                        String[] subComponents_b =  MenuDataUtils.getLayerList(subMatchingId);
                        for (int idx_sub_b = 0; idx_sub_b < subComponents_b.length; idx_sub_b++) {
                            if (idx_sub_b % 2 == 0)
                                continue;
                            String matchingId_b = subComponents_b[idx_sub_b];
                            if (matchingId_b.equals(layerCode)) {
                                return subComponents_b[idx_sub_b - 1];
                            }
                        }

                    }
                    // Checked after the deeper search, so a submenu code equal to layerCode still
                    // returns its own label once its children have no match.
                    if (subMatchingId.equals(layerCode)) {
                        return subComponents[idx_sub - 1];
                    }


                }
            }
            if(matchingId.equals(layerCode)) {
                return imageComponents[idx-1];
            }

        }

        // Returned when no level holds the code. It is an ordinary string, not null, so callers
        // must compare against it to detect a miss.
        return "not found";
    }


    /**
     * Distance in metres from location to the given point, as computed by
     * android.location.Location.distanceTo. The target gets an empty provider name because only
     * its coordinates are used.
     */
    static double distanceFrom(Location location, double lat1, double lng1) {
        Location targetLocation = new Location("");
        targetLocation.setLatitude(lat1);
        targetLocation.setLongitude(lng1);

        return location.distanceTo(targetLocation);
    }



    /**
     * Maps a Doppler image colour to a radial-speed text by nearest colour. It scans every
     * four-int row of dopplerTable, keeps the row whose r, g, b have the smallest squared distance
     * to the input, and reports that row's km/h value. Positive speeds are worded as away from the
     * radar; negative speeds as towards it, with the sign dropped.
     */
    public static String  getDopplerSpeedText(MapsActivity activity,int r, int g, int b) {
        // Any pure grey, including black and white, returns null before the search. The table has
        // no grey rows, so nearest-colour matching would otherwise assign them a speed.
        if ((r == g) && (g==b))
            return null;
        int closestRowOffset = -1;
        // Ties keep the earlier row because the comparison is strict. The start value exceeds any
        // score reachable with channels 0–255 (at most 195075), so such input always selects a
        // row; the error branch needs out-of-range channels.
        long minScore = 999999999;
        int rowCount = dopplerTable.length / 4;
        for (int i = 0; i < rowCount; i++) {
            long rD = r -dopplerTable[i*4+1];
            long gD = g-dopplerTable[i*4+2];
            long bD = b-dopplerTable[i*4+3];
            long score = (rD*rD)+(gD*gD)+(bD*bD);
            if (score < minScore) {
                minScore = score;
                closestRowOffset = i * 4;
            }
        }

        String speedText = null;

        if (closestRowOffset < 0) {
            Log.e(MenuDataUtils.logTag, "Bad color value for doppler");
        } else {
            // Example: (0,247,0) matches the row -72,0,247,0 exactly, giving the "towardsradar"
            // text with "72 km/h". A match on the 0,117,130,117 row yields "(0 km/h)" with no
            // direction word.
            int speed = MenuDataUtils.dopplerTable[closestRowOffset];
            if (speed > 0)
                speedText = String.format("%s (%d km/h)", activity.getLocalizedString("awayfromradar"), speed);
            else if (speed < 0)
                speedText = String.format("%s (%d km/h)", activity.getLocalizedString("towardsradar"), -speed);
            else
                speedText = "(0 km/h)";
        }
        return speedText;

    }


    /**
     * Number of animation steps for a layer. Listed codes have fixed counts of 40, 26, 15 or 1.
     * Any other code uses the loaded frame count minus metadataOffset, or 80 when no metadata is
     * loaded. Codes are compared with equals on layerCode, so it must not be null.
     */
    public static int getLayerStepCount(String layerCode) {
        int nrOfImages =  80;
        if (layerCode.equals("SIGWAVEHGT") || layerCode.equals("AOTtotal") || layerCode.equals("TMAX2m") || layerCode.equals("TMIN2m"))
            nrOfImages = 40;
        else if (layerCode.equals("PROBT"))
            nrOfImages = 26;
        else if (layerCode.equals("PROBTD") || layerCode.equals("PROBTS") || layerCode.equals("PROBTC"))
            nrOfImages = 15;
        else if (layerCode.equals("ENSEMBLE_TRACK"))
            nrOfImages=1;
        else if (MenuDataUtils.timeseriesMetadata != null)
            nrOfImages = MenuDataUtils.timeseriesMetadata.length() - MenuDataUtils.metadataOffset;

        return nrOfImages;
    }




    /**
     * Turns a radar pixel colour into a legend label, testing in a fixed order. First come two
     * white and two black shades, checked for every image type. Next come exact legend colours for
     * "RADARFRA" types, then any other grey as "-", and finally hail classes chosen from single
     * channels. A colour that matches none of these returns an empty string.
     */
    public static String getRadarLegendText(int r, int g, int b, String imageType, Activity activity) {
        // Checked before the generic grey test, so black (0,0,0) gets the black label rather than
        // "-".
        if ((r == 255) && (g== 255) && (b==255) || (r == 96) && (g== 96) && (b==96) )
            return activity.getString(R.string.radar_legend_white);
        if ((r == 110) && (g== 110) && (b==110) || (r == 0) && (g== 0) && (b==0) )
            return activity.getString(R.string.radar_legend_black);

        // These exact matches run before the generic grey test, so (230,230,230) and (180,180,180)
        // get size labels here instead of "-". The green shades map to a localized word; the rest
        // map to fixed centimetre ranges whatever metricUnits says.
        if (imageType.startsWith("RADARFRA")) {
            if ((r==10) && (g == 90)  && (b == 10))
                return activity.getString(R.string.radar_legend_green);
            if ((r==41) && (g == 118)  && (b == 41))
                return activity.getString(R.string.radar_legend_green);
            if ((r==68) && (g == 143)  && (b == 68))
                return activity.getString(R.string.radar_legend_green);
            if ((r==95) && (g == 168)  && (b == 95))
                return activity.getString(R.string.radar_legend_green);
            if ((r==122) && (g == 193)  && (b == 122))
                return activity.getString(R.string.radar_legend_green);

            if ((r==120)  && (g == 154)  && (b == 235))
                return "0.25 - 0.5 cm";
            if ((r==65)  && (g == 79)  && (b == 253))
                return "0.5 - 0.75 cm";
            if ((r==20)  && (g == 33)  && (b == 203))
                return "0.75 - 1 cm";

            if ((r==255)  && (g == 255)  && (b == 0))
                return "1 - 1.5 cm";
            if ((r==255)  && (g == 180)  && (b == 0))
                return "1.5 - 2 cm";
            if ((r==255)  && (g == 0)  && (b == 0))
                return "2 - 2.5 cm";
            if ((r==205)  && (g == 0)  && (b == 0))
                return "2.5 - 3 cm";
            if ((r==155)  && (g == 0)  && (b == 0))
                return "3 - 3.5 cm";
            if ((r==105)  && (g == 0)  && (b == 0))
                return "3.5 - 4 cm";

            if ((r==205)  && (g == 0)  && (b == 205))
                return "4 - 4.5 cm";
            if ((r==255)  && (g == 0)  && (b == 255))
                return "4.5 - 5 cm";
            if ((r==255)  && (g == 180)  && (b == 255))
                return "5 - 5.5 cm";
            if ((r==255)  && (g == 230)  && (b == 255))
                return "5.5 - 6 cm";

            if ((r==230)  && (g == 230)  && (b == 230))
                return "6 - 7 cm";

            if ((r==180)  && (g == 180)  && (b == 180))
                return ">7 cm";

        }

        // Any grey left over, such as (128,128,128), is shown as no value.
        if ((r == g) && (r==b))
            return "-";

        String hailMs = "";
        if (metricUnits) {
            // The hail tests each look at one or two channels, so their order decides overlaps.
            // (255,255,0) hits g == 255 and gives "1 - 2 cm". (255,0,0) falls through to b == 0
            // with r == 255 and gives "2 - 4 cm". (255,180,255) is kept out of the second test by
            // b != 255 and reaches "> 4 cm".
            if ((r == 125) || (r==65) || (r==20))
                hailMs = "0 - 1 cm";
            else if ((g == 255) || ((r==255) && (g==180) && (b!=255)))
                hailMs = "1 - 2 cm";
            else if ((b==0) && ((r==255) || (r==155)))
                hailMs = "2 - 4 cm";
            else if (b==255)
                hailMs = "> 4 cm";
        } else  {
            // Same channel tests as the metric branch, labelled with inch ranges.
            if ((r == 125) || (r==65) || (r==20))
                hailMs = "0 - 0.4 in";
            else if ((g == 255)  || ((r==255) && (g==180) && (b!=255)))
                hailMs = "0.4 - 0.8 in";
            else if ((b==0) && ((r==255) || (r==155)))
                hailMs = "0.8 - 1.6 in";
            else if (b==255)
                hailMs = "> 1.6 in";
       }

        return hailMs;
    }




    /**
     * Classifies a colour by the nearest of fifteen fixed reference colours, each tied to a
     * "significantNN" key. Distances are squared, and only a distance below 75 counts. A colour
     * farther than about 8.66 units from every reference therefore returns "---". Example:
     * (255,70,67) is 9 from (255,67,67) and gives "significant66".
     */
    public static String  getSignificantWeatherClass(int r, int g, int b) {
        int closestConflictDistance = colorDistance(r,g,b, 253, 247, 51);
        String conflictClass = "---";
        // The first reference sets the starting best only when it is within range; otherwise the
        // best is capped at 75, so every later reference must also come in under 75. With strict
        // comparisons, an exact tie keeps the earlier reference.
        if (closestConflictDistance < 75) {
            conflictClass = "significant45";
        } else
            closestConflictDistance = 75;

        int distance = colorDistance(r,g,b, 193, 188, 42);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant48";
        }

        distance = colorDistance(r,g,b, 67, 255, 67);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant61";
        }

        distance = colorDistance(r,g,b, 51, 193, 52);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant63";
        }

        distance = colorDistance(r,g,b, 0, 130, 0);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant65";
        }

        distance = colorDistance(r,g,b,140,140,140);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant17";
        }

        distance = colorDistance(r,g,b, 252,95,255);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant95";
        }

        distance = colorDistance(r,g,b, 186, 26, 188);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant97";
        }

        distance = colorDistance(r,g,b,255,192,137);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant68";
        }

        distance = colorDistance(r,g,b, 254, 151, 58);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant69";
        }

        distance = colorDistance(r,g,b,72, 240, 255);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant71";
        }

        distance = colorDistance(r,g,b,70, 140, 255);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant73";
        }

        distance = colorDistance(r,g,b, 54, 104, 189);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant75";
        }

        distance = colorDistance(r,g,b,255,67,67);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant66";
        }


        distance = colorDistance(r,g,b,200,0,0);
        if (distance < closestConflictDistance) {
            closestConflictDistance = distance;
            conflictClass = "significant67";
        }

        return conflictClass;
    }

    /**
     * Same box rounding and future-time clamp as the pollution layer. Here symbolUrl is the cache
     * key, and the URL has no pixel size.
     */
    public static void updateSymbolLayer(MapData mapDetail) {

        // Same outward rounding as updatePollutionLayer: a view from 45.8/6.7 to 47.3/9.2 gives
        // the box west 6, bottom 45, east 10, top 48.
        int top = (int) (mapDetail.originLat  + 0.9999 );
        int bottom = (int) (mapDetail.endLat );

        int east =(int) (mapDetail.originLng + 0.9999  );
        int west = (int) (mapDetail.endLng );


        Calendar now = new GregorianCalendar();

        Calendar baseTime;
        if (mapDetail.currentTime.after(now)) {
            now.set(Calendar.MINUTE, 0);
            baseTime = now;
        } else
            baseTime = mapDetail.currentTime;
        String newSymbolUrl = mapDetail.baseUrl  + "layer/OBSAPP/SYMBOLMULTI/" +
                MapData.toTimeKey(baseTime) + "/wms2/" + west+ "/" + bottom  + "/" + east + "/"
                + top;
        // Because the comparison is against the stored symbolUrl, panning inside the same
        // whole-degree box at the same time key starts no request.
        if (!newSymbolUrl.equals(mapDetail.symbolUrl)) {
            mapDetail.measurements = null;
            mapDetail.symbolUrl = newSymbolUrl;
            mapDetail.loadMeasurements(newSymbolUrl);
        }
    }

    /**
     * History of one weather station, beside the layer URL above; the reply is
     * {"data":[MeasurementValues...]}.
     */
    public static String measurementHistoryUrl(Measurement measurement) {
        // Like pollutionHistoryUrl, it uses a fixed host instead of mapDetail.baseUrl and appends
        // the id as it stands.
        return "https://api.kachelmannwetter.com/v01/layer/OBSAPP/SYMBOLMULTI/history/" + measurement.id;
    }

    /**
     * Returns the menu for a name as a flat array of label/code pairs. Even indices are label
     * keys. Odd indices are layer codes, or names of nested lists when they start with "menu";
     * those names can be passed back in. Any name not listed returns null. resolveFirstLayerCode,
     * resolveNestedLabel and findMenuIndex index the result without a check, so they need a known
     * name. Each call builds a new array.
     */
    public static String[] getLayerList(String name) {
        // The first name ever passed is kept in menuType, and later calls never replace it.
        // Code elsewhere checks it for "superhd" to pick product variants.
        if (menuType == null)
            menuType = name;

        // Codes in this list are used with the WRF_GER product that selectImageType picks when
        // menuType is "superhd". Some pairs repeat the code as the label, such as "TMPWATwrf".
        if ("superhd".equals(name)) {
            String[] layerList = {
                    "temperature", "TMP2m", "TMPWATwrf", "TMPWATwrf", "tempground", "Tsfcwrf",
                    "nullgradgrenze", "HGT0deg2", "sigwetter", "WIWWsfc2", "DickeWolkenSignifikant", "combi2",
                    "DickeWolkenSignifikantSun", "combi4", "precip1h", "prec01wrfalps", "niederschlagakku", "TOTPREC",
                    "maxdbz", "maxDBZ", "DickeWolkenNiederschlag", "combi1", "sunminutes", "sunminutes", "luftdruck",
                    "PRMSLmsl", "wind", "meanwind", "boeen", "GUST10m", "snowprec01wrf", "snowprec01wrf", "snowheight",
                    "SNODsfc", "schneefallgrenze", "HGTsnowfall", "humidity", "RH2m", "taupunkt", "DPT2m",
                    "Feuchtkugel", "TW2m", "POLLUTEINDEX", "POLLUTEINDEX", "Blitzrate", "LFrate", "visibility",
                    "VIS2mwrf", "clouds", "LMCDCsfc100", "cloudstot", "TCDCsfc100", "clouds3", "HCDCsfc100", "clouds2",
                    "MCDCsfc100", "clouds1", "LCDCsfc100", "PollenGras", "POLLENm1", "PollenRoggen", "POLLENm2",
                    "PollenAmbrosia", "POLLENm3", "PollenBeifuss", "POLLENm4", "PollenBirke", "POLLENm5", "PollenHasel",
                    "POLLENm6", "PollenErle", "POLLENm7", "PollenEsche", "POLLENm8", "observation", "observations"};

            return layerList;
        }  else if ("fly".equals(name)) {
            String[] layerList = {
                    "luftdruck", "PRMSLmsl", "wind", "meanwind", "boeen", "GUST10m3h6heuro", "wind100m",
                    "jkwind100m", "wind925hpa", "wind925gfs", "wind850hpa", "wind850gfs", "wind700hpa", "wind700gfs",
                    "wind500hpa", "wind500gfs", "wind300hpa", "wind300gfs", "observation", "observations"};
            return layerList;
        }  else if ("sail".equals(name)) {
            String[] layerList = {
                    "temperature", "TMP2m", "sigwetter", "WW_ECMWFinst", "taupunkt", "DPT2m", "visibility",
                    "VIS2m", "luftdruck", "PRMSLmsl", "wind", "meanwind", "boeen", "GUST10m3h6heuro",
                    "niederschlagakku", "TOTPREC", "wave", "SIGWAVEHGT", "watertemp", "TMPWATeuro", "ice", "FRACICE",
                    "observation", "observations"};
            return layerList;
        } else if ("beach".equals(name)) {
            String[] layerList = {
                    "temperature", "TMP2m", "watertemp", "TMPWATeuro", "sunminutes", "SUNSDecmwf1h",
                    "DickeWolkenSignifikantSun", "combi4", "wave", "SIGWAVEHGT", "wind", "meanwind", "boeen",
                    "GUST10m3h6heuro", "clouds", "LMCDCsfc100", "basedbz", "baseDBZ", "sigwetter", "WW_ECMWFinst",
                    "taupunkt", "DPT2m", "humidity", "RH2m", "aerosol", "AOTtotal", "observation", "observations"};
            return layerList;
        }  else if ("tropical".equals(name)) {
            String[] layerList = {
            "luftdruck",
            "PRMSLmsl",
            "tropicaldepression",
            "PROBTD",
            "tropicalstorm",
            "PROBTS",
            "tropicalwhirl",
            "PROBTC",
            "whirltracks",
            "ENSEMBLE_TRACK",
            "satellite",
            "sat",
            "satirsimulation",
            "SatIR10p8",
            "wave",
            "SIGWAVEHGT",
            "watertemp",
            "TMPWATeuro",
            "observation",
            "observations"
            };
            return layerList;
        } else if ("pflotshstorm".equals(name)) {
            // Pairs are read strictly by position, so this list yields the codes radar,
            // radarmerged, hail, RADARPR, WRF_GER_MESO/WIWWsfc2, sat and observations, each
            // following the label before it.
            String[] layerList = {
                    "showLightning",
            "radar",
            "radarmerged",
            "radarmerged",
            "showHail",
            "hail",
            "showdoppler",
            "RADARPR",
            "showlivehd",
                    "WRF_GER_MESO/WIWWsfc2",
                    "satellite",
                    "sat",
                    "observation",
                    "observations"
            };
            return layerList;
        } else if ("ecmwf".equals(name)) {
            // Top level holding only submenus plus observations. Each submenu appears as both
            // label and code, and the searches recognise it by its "menu" prefix. Because its
            // first label starts with "menu", resolveFirstLayerCode returns "TMP2m" for this list.
            String[] layerList = {    "menu_misc", "menu_misc", "menu_temperatures", "menu_temperatures", "menu_rain_snow",
                    "menu_rain_snow", "menu_wind", "menu_wind", "menu_sea", "menu_sea", "menu_storm", "menu_storm",
                    "menu_pollution", "menu_pollution", "menu_airlevels", "menu_airlevels", "observation",
                    "observations"
            };
            return layerList;
        } else if ("menu_misc".equals(name)) {
            String[] layerList = {
                    "sigwetter", "WW_ECMWFinst", "DickeWolkenSignifikant", "combi2", "sunminutes",
                    "SUNSDecmwf1h", "DickeWolkenSignifikantSun", "combi4", "clouds", "LMCDCsfc100", "clouds1",
                    "LCDCsfc100", "clouds2", "MCDCsfc100", "clouds3", "HCDCsfc100", "cloudstot", "TCDCsfc100",
                    "satirsimulation", "SatIR10p8", "satwv300hpa", "SatWV6p3", "visibility", "VIS2m", "humidity",
                    "RH2m", "taupunkt", "DPT2m"};
            return layerList;
        } else if ("menu_temperatures".equals(name)) {
                String[] layerList = { "temperature", "TMP2m", "maxtemperature", "TMAX2m", "mintemperature", "TMIN2m",
                    "tempground", "Tsfceuro", "nullgradgrenze", "HGT0deg2", "watertemp", "TMPWATeuro", "lowtemp",
                    "EFITMIN", "hightemp", "EFITMAX", "senswarmth", "SHTFLavesfc3h", "latentwarmth", "LHTFLavesfc3h"};
                return layerList;
        } else if ("menu_rain_snow".equals(name)) {
                    String[] layerList = {
                    "basedbz",
                            "baseDBZ",
                            "niederschlag1h",
                            "TOTPREC1h",
                            "niederschlag3h",
                            "TOTPREC3h",
                            "niederschlag6h",
                            "TOTPREC6h",
                            "niederschlag24h",
                            "TOTPREC24h",
                            "niederschlagakku",
                            "TOTPREC",
                            "niederschlagextrem",
                            "EFIRR",
                            "snowheight",
                            "SNODsfc",
                "accusnow",
                "SNOLsfc",
                                    "schneefallgrenze",
            "HGTsnowfall",
            "precprob1",
            "RRPROB1",
            "precprob10",
            "RRPROB10",
            "precprob20",
            "RRPROB20"
                    };
           return layerList;
        }  else  if ("menu_wind".equals(name)) {
            String[] layerList = { "wind", "meanwind", "boeen", "GUST10m3h6heuro", "wind100m", "jkwind100m", "wind925hpa",
                    "wind925gfs", "wind850hpa", "wind850gfs", "wind700hpa", "wind700gfs", "wind500hpa", "wind500gfs",
                    "wind300hpa", "wind300gfs", "boenextrem", "EFIGUST"};
            return layerList;
        } else if ("menu_sea".equals(name)) {
                    String[] layerList = {   "watertemp", "TMPWATeuro", "wave", "SIGWAVEHGT", "ice", "FRACICE"};
            return layerList;
        } else if ("menu_storm".equals(name)) {
            String[] layerList = { "basedbz", "baseDBZ", "vertwind1", "LLSsfc850", "vertwind6", "DLSsfc500",
                    "Blitzdichte3", "Lightning01", "BlitzdichteInst", "Lightning02", "storm", "CAPEsfc", "storm1",
                    "CINsfc", "atmowasser", "PWATclm", "kindex", "KX", "fireindex", "FFWI_ecmwf", "tropicaldepression",
                    "PROBTD", "tropicalstorm", "PROBTS", "tropicalwhirl", "PROBTC"};
            return layerList;
        } else   if ("menu_pollution".equals(name)) {
            String[] layerList = { "aerosol", "AOTtotal", "aerosoldust", "AOTdust", "aerosolcarbon", "AOTcarbon",
                    "aerosolorganic", "AOTorganic", "aerosolsalt", "AOTseasalt", "aerosolsulf", "AOTsulphate",
                    "carbonmono", "TCCOsfc", "nitrogen", "TCNO2sfc", "feinstaub10", "MASSDEN10sfc", "feinstaub25",
                    "MASSDEN25sfc" };
            return layerList;
        }
        else   if ("menu_airlevels".equals(name)) {
            // Mixes plain layers with pressure-level submenus, creating the third nesting level
            // that resolveNestedLabel searches. findMenuIndex looks only two levels deep, so for a
            // code inside these submenus it returns {-1, -1}.
            String[] layerList = {"luftdruck", "PRMSLmsl", "luftdruckwind", "combi3", "luftdruckdiff", "PRMSLdiff3h",
                    "925 hPa", "menu_925hpa", "850 hPa", "menu_850hpa", "700 hPa", "menu_700hpa", "500 hPa",
                    "menu_500hpa", "300 hPa", "menu_300hpa"};
            return layerList;
        }
        else   if ("menu_925hpa".equals(name)) {
            // Pressure-level lists use the code as its own label in several pairs, such as
            // "TMP925mb".
            String[] layerList = {"TMP925mb", "TMP925mb", "wind925hpa", "wind925gfs", "RH925", "RH925mb", "HGT925mb",
                    "HGT925mb", "vort925", "vort925"};
            return layerList;
        }
        else   if ("menu_850hpa".equals(name)) {
            String[] layerList = {"TMP850mb", "TMP850mb", "wind850hpa", "wind850gfs", "RH850", "RH850mb", "HGT850mb",
                    "HGT850mb", "vort850", "vort850"};
            return layerList;
        }
        else   if ("menu_700hpa".equals(name)) {
            String[] layerList = {"TMP700mb", "TMP700mb", "wind700hpa", "wind700gfs", "RH700", "RH700mb", "HGT700mb",
                    "HGT700mb", "vort700", "vort700"};
            return layerList;
        }
        else   if ("menu_500hpa".equals(name)) {
            String[] layerList = {"TMP500mb", "TMP500mb", "wind500hpa", "wind500gfs", "RH500", "RH500mb", "HGT500mb",
                    "HGT500mb", "vort500", "vort500"};
            return layerList;
        }
        else   if ("menu_300hpa".equals(name)) {
            String[] layerList = {"TMP300mb", "TMP300mb", "wind300hpa", "wind300gfs", "RH300", "RH300mb", "HGT300mb",
                    "HGT300mb", "vort300", "vort300"};
            return layerList;
        }
        else return null;
    }

    /**
     * Locates a layer code in baseLayer's menu, two levels deep, and returns {pair index, sub-pair
     * index}, counting pairs rather than array positions. A top-level match gives {pair, -1}; no
     * match gives {-1, -1}. Example: "TOTPREC" under "ecmwf" lies in menu_rain_snow (pair 2) as
     * its sixth pair, so the result is {2, 5}.
     */
    static int[] findMenuIndex(String layerCode, String baseLayer) {

        int indices[] = {-1,-1};

        String[] imageComponents = MenuDataUtils.getLayerList(baseLayer);



        // Integer halving would ignore a trailing unpaired entry, so only complete pairs are
        // searched.
        int pairCount = imageComponents.length / 2;
        for (int layerIndex = 0; layerIndex<pairCount; layerIndex++) {
            String matchingId = imageComponents[2*layerIndex + 1];
            // The submenu's contents are searched before the submenu code itself is compared, so a
            // code present at both levels reports the sub-pair.
            if (matchingId.startsWith("menu")) {

                String[] subComponents = MenuDataUtils.getLayerList(matchingId);

                int subLevelCount = subComponents.length / 2;
                for (int subLayerIndex=0; subLayerIndex<subLevelCount; subLayerIndex++) {
                    if (subComponents[subLayerIndex*2 + 1].equals(layerCode)) {
                        indices[0] = layerIndex;
                        indices[1] = subLayerIndex;
                        return indices;
                    }


                }

            }
            if(matchingId.equals(layerCode)) {
                indices[0] = layerIndex;
                indices[1] = -1;
                return indices;
            }

        }


        return indices;
    }



    /**
     * Sends an observation query for the visible area, widened to whole degrees, covering a fixed
     * 10800-second (three-hour) window at currentTime. The device id comes from the default shared
     * preferences and is empty when none is stored.
     */
    public static void requestQuery(MapData mapDetail)
    {
        double visibleAreaTop = mapDetail.originLat;


        // Top and east round up by adding 0.99999 before truncating: 47.3 gives 48, while an exact
        // 47.0 stays 47.
        int top = (int) ((visibleAreaTop + (1 - 0.00001)));
        int bottom = (int) (mapDetail.endLat  );
        // For a negative edge this gives the truncated value minus one: -3.5 gives -4 and an exact
        // -4.0 gives -5. The box therefore reaches at least as far south or west as the view.
        if (mapDetail.endLat<0)
            bottom = ((-(int)(mapDetail.endLat   )) * -1) - 1;
        int east =(int) ((mapDetail.originLng + (1 - 0.00001)));
        int west = (int) (mapDetail.endLng );
        if (mapDetail.endLng<0)
            west = ((-(int)(mapDetail.endLng   )) * -1) - 1;


        // If rounding leaves a box at least 10 degrees tall around a view under 5 degrees, the box
        // is pulled in by 5-degree steps as long as each step still keeps the view inside.
        if (((top-bottom) >= 10) && ((visibleAreaTop - mapDetail.endLat < 5))) {
            while (top-5 > mapDetail.originLat)
                top-=5;
            while (bottom+5 < mapDetail.endLat)
                bottom+=5;
        }
        // The east > west test limits this to boxes whose east edge lies numerically east of the
        // west edge.
        if ((east>west) && ((east-west) >= 10) && ((mapDetail.originLng - mapDetail.endLng < 5))) {
            while (east-5 > mapDetail.originLng)
                east-=5;
            while (west+5 < mapDetail.endLng)
                west+=5;
        }



        // The same id is sent as uuid and folded into the signature, so both must come from this
        // one value.
        String  deviceUId = PreferenceManager.getDefaultSharedPreferences(mapDetail.activity).getString(MapsActivity.UDID_PREFERENCEKEY, "");
        String dateTimeKey = MapData.toDateTimeString(mapDetail.currentTime, 0);

        // Coordinates enter the body as integers through string concatenation, matching the %d
        // fields of the signature below.
        String formBody = "type=query&lat=" + bottom + "&lon=" + west + "&lat1=" + top + "&lon1=" + east+ "&time=" + dateTimeKey + "&secs="+ 10800+"&uuid=" + deviceUId;
        // The signature covers only bottom, west, time and device id, formatted with Locale.US.
        // The server must rebuild exactly this string.
        String auth = ApiClient.sha256(String.format(Locale.US,"Plotshquery%d%d%s%s", bottom, west, dateTimeKey, deviceUId));
        formBody += "&auth=" + auth;

        // The body and mapDetail are handed together to the shared ApiClient instance.
        ApiClient.getInstance().requestReport(formBody, mapDetail);
    }



    /**
     * Maps a pixel colour to a level index by exact text match on "r,g,b". "110,110,110" returns
     * 0. Otherwise radarColorTable is searched, then radarColorTableAlt, each returning the first
     * matching position. After that comes a fixed list of extra shades. Two greys get the markers
     * -1000 and -999; anything else is logged and returns -1. Every negative result makes
     * indexToRainRate return -1.
     */
    public static int colorToIndex(int r, int g, int b) {

        int index =  -1;
        String color = r+","+g+","+b;
        if (color.equals ("110,110,110")) {
            return 0;
        } else {
            // Searches stop at the first hit and "0,0,0" is row 0, so black maps to 0. Any shade
            // present in both tables gets the primary table's index.
            for (int i=0; i<=70; i++) {
                if (color.equals(radarColorTable[i])) {
                    return i;
                }
            }
        }

        for (int i=0; i<=66; i++) {
            if (color.equals(radarColorTableAlt[i])) {

                return i;
            }
        }


        // Extra shades with fixed indices; several share one. "128,15,127" and "129,0,129" both
        // give 46, and "160,243,238" and "41,172,182" both give 9.
        if (color.equals("160,160,160")) {
            index = 3;
        } else if (color.equals("160,243,238")) {
            index = 9;
        } else if (color.equals("145,238,144")) {
            index = 21;
        } else if (color.equals("32,196,196")) {
            index = 28;
        } else if (color.equals("91,90,254")) {
            index = 38;
        } else if (color.equals ("128,15,127")) {
            index = 46;
        }   else if (color.equals("129,0,129")) {
            index = 46;
        } else if (color.equals("255,253,56")) {
            index = 53;
        } else if (color.equals("252,13,27")) {
            index = 55;
        } else     if (color.equals("90,90,90")) {
            index = 0;
        } else  if (color.equals("95,95,95")) {
            index = 2;
        } else if (color.equals("98,98,98")) {
            index = 4;
        } else if (color.equals("101,101,101")) {
            index = 6;
        } else if (color.equals("80,125,128")) {
            index = 7;
        } else if (color.equals("58,151,158")) {
            index = 8;
        } else if (color.equals("41,172,182")) {
            index = 9;
        } else if (color.equals("20,199,212")) {
            index = 10;
        } else if (color.equals("96,96,96")) {
            // These two markers differ from the -1 of unknown colours, though indexToRainRate
            // treats all three alike.
            index = -1000;
        } else if (color.equals("170,170,170")) {
            index = -999;

        } else {
            Log.v("pflotshstorm", "*** color value " + color + " not found");
            index = -1;
        }

        return index;
    }



    /**
     * Converts a colour index into a rain rate in mm/h. One of three step tables is chosen by
     * product, or by layerCode "maxDBZ". Each table is a chain of upper bounds, so an index takes
     * the value of the first bound it falls below. Negative indices and unknown products give -1,
     * and layerCode may be null.
     */
    public static double indexToRainRate(String product, String layerCode, int r) {
        double mmPerHour = -1;


        if (r<0)
            return mmPerHour;

        // For index 40 this table gives 10.0, the second table 11.5 and the third 8.65, so the
        // same index means different rates per product. Here, indices below 6 mean no rain and
        // indices from 65 up all give 461.5.
        if (product.equals("RADARCH") ||product.equals("RADARCH_FX") || product.equals("RADARPL") || product.equals("RADARNL")) {
            if (r<6)
                mmPerHour = 0;
            else
            if (r<13)
                mmPerHour =0.1;
            else if (r<16)
                mmPerHour = 0.2;
            else if (r<19)
                mmPerHour = 0.3;

            else if (r<22)
                mmPerHour =  0.4;
            else if (r<23)
                mmPerHour =  0.6;
            else if (r<24)
                mmPerHour =  0.7;
            else if (r<25)
                mmPerHour =  0.9;

            else if (r<26)
                mmPerHour =  1.0;
            else if (r<27)
                mmPerHour =  1.2;
            else if (r<28)
                mmPerHour =  1.4;
            else if (r<29)
                mmPerHour =  1.6;

            else if (r<30)
                mmPerHour =  1.8;

            else if (r<31)
                mmPerHour =  2.2;
            else if (r<32)
                mmPerHour =  2.5;
            else if (r<33)
                mmPerHour =  2.9;

            else if (r<34)
                mmPerHour =  3.4;



            else if (r<35)
                mmPerHour =  4;
            else if (r<36)
                mmPerHour =  4.6;
            else if (r<37)
                mmPerHour =  5.4;
            else if (r<38)
                mmPerHour =  6.3;
            else if (r<39)
                mmPerHour =  7.3;
            else if (r<40)
                mmPerHour =  8.6;
            else if (r<41)
                mmPerHour =  10.0;
            else if (r<42)
                mmPerHour =  11.6;
            else if (r<43)
                mmPerHour =  13.6;
            else if (r<44)
                mmPerHour =  15.8;

            else if (r<45)
                mmPerHour =  18.4;
            else if (r<46)
                mmPerHour =  21.5;
            else if (r<47)
                mmPerHour =  25.1;
            else if (r<48)
                mmPerHour =  29.2;
            else if (r<49)

                mmPerHour =  34;
            else if (r<50)
                mmPerHour =  39.7;
            else if (r<51)
                mmPerHour =  46.3;
            else if (r<52)
                mmPerHour =  53.9;
            else if (r<53)
                mmPerHour =  62.9;
            else if (r<54)
                mmPerHour =  73.3;
            else if (r<55)
                mmPerHour =  85.4;
            else if (r<56)
                mmPerHour =  99.6;
            else if (r<57)
                mmPerHour =  116.1;
            else if (r<58)
                mmPerHour =  135.3;
            else if (r<59)
                mmPerHour =  157.8;
            else if (r<60)
                mmPerHour =  183.9;
            else if (r<61)
                mmPerHour =  214.4;
            else if (r<62)
                mmPerHour =  249.9;
            else if (r<63)
                mmPerHour =  291.3;
            else if (r<64)
                mmPerHour =  339.6;
            else if (r<65)
                mmPerHour =  395.9;
            else
                mmPerHour =  461.5;

        } else if (product.equals("RADAR") || product.equals("RADARFXFCS") || product.equals("RADARPX250_COMP") || ((layerCode != null) && layerCode.equals("maxDBZ")) ||
                product.equals("RADAR_EU_MERGED") || product.equals("RADAR_ITALY")  || product.equals("RADARFRA_PRO_COMP") || product.equals("RADARFRA_FX")) {
            // Finer table that reaches 491.3 for indices 70 and above; indices below 9 count as no
            // rain.
            if (r<9)
                mmPerHour = 0;
            else if (r<14)
                mmPerHour = 0.1;
            else if (r<17)
                mmPerHour = 0.2;
            else if (r<19)
                mmPerHour = 0.3;

            else if (r<21)
                mmPerHour = 0.4;
            else if (r<22)
                mmPerHour = 0.5;
            else if (r<23)
                mmPerHour = 0.6;
            else if (r<24)
                mmPerHour = 0.7;
            else if (r<25)
                mmPerHour = 0.8;
            else if (r<26)
                mmPerHour = 1.0;
            else if (r<27)
                mmPerHour = 1.2;
            else if (r<28)
                mmPerHour = 1.4;
            else if (r<29)
                mmPerHour = 1.6;
            else if (r<30)
                mmPerHour = 1.9;

            else if (r<31)
                mmPerHour = 2.3;
            else if (r<32)
                mmPerHour = 2.7;
            else if (r<33)
                mmPerHour = 3.1;

            else if (r<34)
                mmPerHour = 3.7;
            else if (r<35)
                mmPerHour = 4.4;

            else if (r<36)
                mmPerHour = 5.1;
            else if (r<37)
                mmPerHour = 6.1;
            else if (r<38)
                mmPerHour = 7.5;
            else if (r<39)
                mmPerHour = 8.6;
            else if (r<40)
                mmPerHour = 10.0;
            else if (r<41)
                mmPerHour = 11.5;
            else if (r<42)
                mmPerHour = 13.3;
            else if (r<43)
                mmPerHour = 15.4;
            else if (r<44)
                mmPerHour = 17.8;
            else if (r<45)
                mmPerHour = 20.5;

            else if (r<46)
                mmPerHour = 23.7;
            else if (r<47)
                mmPerHour = 26.8;
            else if (r<48)
                mmPerHour = 30.3;

            else if (r<49)
                mmPerHour = 34.4;
            else if (r<50)
                mmPerHour = 38.6;
            else if (r<51)
                mmPerHour = 43.5;
            else if (r<52)
                mmPerHour = 49.1;
            else if (r<53)
                mmPerHour = 55.5;
            else if (r<54)
                mmPerHour = 62.6;
            else if (r<55)
                mmPerHour = 70.7;



            else if (r<56)
                mmPerHour = 79.8;
            else if (r<57)
                mmPerHour = 90.0;
            else if (r<58)
                mmPerHour = 101.7;
            else if (r<59)
                mmPerHour = 114.7;
            else if (r<60)
                mmPerHour = 129.5;
            else if (r<61)
                mmPerHour = 146.2;
            else if (r<62)
                mmPerHour = 165.1;
            else if (r<63)
                mmPerHour = 186.3;
            else if (r<64)
                mmPerHour = 210.3;
            else if (r<65)
                mmPerHour = 237.4;

            else if (r<66)
                mmPerHour =  268.0;
            else if (r<67)
                mmPerHour = 302.5;
            else if (r<68)
                mmPerHour = 341.5;
            else if (r<69)
                mmPerHour = 385.5;
            else if (r<70)
                mmPerHour = 435.2;
            else
                mmPerHour = 491.3;

        } else if (product.equals("RADARAT_PRO_005") || product.equals("RADARAT_PRO_FX")) {
            // Coarser table with bands several indices wide; indices below 10 give 0 and indices
            // from 60 up give 153.76.
            if (r<10)
                mmPerHour = 0;

            else if (r<12)
                mmPerHour = 0.1;
            else if (r<14)
                mmPerHour = 0.2;
            else if (r<19)
                mmPerHour = 0.27;
            else if (r<22)
                mmPerHour = 0.6;

            else if (r<27)
                mmPerHour = 0.86;
            else if (r<30)
                mmPerHour = 1.7;

            else if (r<34)
                mmPerHour = 2.73;


            else if (r<38)
                mmPerHour = 5.00;

            else if (r<42)
                mmPerHour = 8.65;
            else if (r<46)
                mmPerHour = 14.98;
            else if (r<50)
                mmPerHour = 27.34;
            else if (r<54)
                mmPerHour = 49.97;
            else if (r<60)
                mmPerHour = 89.89;
            else
                mmPerHour = 153.76;
        } else {
            // An unmatched product returns the initial -1, the same value as a negative index.
            return mmPerHour;
        }

        return mmPerHour;
    }



    // returns the sunrise or sunset time in UTC hours, or 24 when the sun does not rise or set that day
    public static double computeSunTime(Calendar when, double latitude, double longitude, boolean sunrise)
    {


        // Date fields are taken in UTC from the instant in when. A local time whose UTC instant
        // falls on the next calendar day is computed for that next day.
        Calendar dateState = Calendar.getInstance (TimeZone.getTimeZone("UTC"));
        dateState.setTimeInMillis(when.getTimeInMillis());

        double day = dateState.get(Calendar.DAY_OF_MONTH);
        double month =  dateState.get(Calendar.MONTH) + 1;
        double year = dateState.get(Calendar.YEAR);

        // N is the day of the year, built from month, day and a leap term. For month 3, day 1: N1
        // = 91 and N2 = 1. N is 60 when year mod 4 is not 0 (N3 = 2) and 61 when it is (N3 = 1).
        // The leap test uses only year mod 4.
        double N1 = Math.floor(275.0 * month / 9.0);
        double N2 = Math.floor((month + 9.0) / 12.0);
        double N3 = (1.0 + Math.floor((year - 4.0 * Math.floor(year / 4.0) + 2.0) / 3.0));
        double N = N1 - (N2 * N3) + day - 30.0;

        // Longitude becomes hours at 15 degrees per hour, so 15°E gives 1. t estimates the event
        // as N plus a fraction of a day, starting from 6 h for sunrise and 18 h for sunset,
        // shifted by that longitude offset.
        double longitudeHour = longitude / 15.0;
        double targetTime = sunrise ? 6 : 18;
        double t = N + ((targetTime - longitudeHour) / 24);




        // M is linear in t and measured in degrees. Every trigonometric call below converts
        // degrees to radians by multiplying by π/180.
        double M = (0.9856 * t) - 3.289;

        // L adds two sine terms of M and a constant; the loops then fold it into the range 0 to
        // 360.
        double L = M + (1.916 * Math.sin(M * Math.PI/180)) + (0.020 * Math.sin(2 * M * Math.PI/180)) + 282.634;
        while (L>360.0) { L -= 360.0;}
        while (L<0.0) { L += 360.0;}

        // atan returns only -90 to 90 degrees, so RA is first folded into 0–360 and then shifted
        // by the difference between the 90-degree quadrants of L and RA. This places RA in the
        // same quadrant as L, after which it is divided by 15 to become hours.
        double RA = 180 / Math.PI * Math.atan(0.91764 * Math.tan(L * Math.PI/180));
        while (RA>360.0) { RA -= 360.0;}
        while (RA<0.0) { RA += 360.0;}

        double Lquadrant  = Math.floor( L / 90) * 90;
        double RAquadrant = Math.floor(RA / 90) * 90;
        RA = RA + (Lquadrant - RAquadrant);

        RA /= 15;

        // sinDec and cosDec are the sine and cosine of an angle derived from L. cosH combines them
        // with the latitude and a fixed constant term.
        double sinDec = 0.39782 * Math.sin(L * Math.PI/180);
        double cosDec = Math.cos (Math.asin (sinDec));

        double cosH = (Math.cos(1.5853406790505409) - (sinDec * Math.sin(latitude * Math.PI/180))) / (cosDec * Math.cos(latitude * Math.PI/180));

        // When |cosH| exceeds 1 there is no hour angle: cosH > 1 means the sun does not rise that
        // day and cosH < -1 means it does not set. Both cases return the 24 marker.
        if (cosH > 1){
            return 24;
        }
        if (cosH < -1) {
            return 24;
        }



        // Sunrise takes 360 minus the acos angle, and sunset takes the angle itself; dividing by
        // 15 turns degrees into hours.
        double H = sunrise ? 360 - (180 / Math.PI * Math.acos(cosH)) : (180 / Math.PI * Math.acos(cosH)) ;
        H /= 15;

        // T is the event time in local hours, folded into 0–24 by the loops below.
        double T = H + (RA - 0.06571 * t ) - 6.622;

        while (T > 24)
        {T-=24;}
        while (T < 0)
        {T+=24;}


        // Subtracting the longitude hours converts to UTC. This step is not folded again, so the
        // result can fall below 0 or pass 24. For example, T = 0.5 at 15°E gives -0.5.
        double UT = T - longitudeHour;


        return UT;
    }


    /**
     * One decimal and a µg/m³ suffix, with the default locale's decimal mark; 12.345 gives "12.3
     * µg/m³".
     */
    public static String formatPm10(double mass) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        formatter.format("%.1f "+ "\u00B5g/m\u00B3", mass);
        return sb.toString();
    }


    /**
     * Posts a user observation at the given point, timed by the present moment rather than
     * mapDetail.currentTime. lat and lng are written with %f under Locale.US, six decimals with a
     * dot, in both the signature and the body, so the server can rebuild the same text.
     * observationType travels in the body but is not part of the signature.
     */
    public static void  requestObservation(double lat, double lng, String observationType, String deviceUId, MapData mapDetail) {

        Calendar now = Calendar.getInstance();
        String dateTimeKey = MapData.toDateTimeString(now, 0);

        String auth = ApiClient.sha256(String.format(Locale.US,"Plotshobservation%f%f%s%s", lat, lng, dateTimeKey, deviceUId));
        String formBody = String.format(Locale.US,"type=observation&lat=%f&lon=%f&time=%s&code=%s&uuid=%s&auth=%s", lat,lng, dateTimeKey, observationType , deviceUId, auth);
        ApiClient.getInstance().requestReport(formBody, mapDetail);
    }


    /**
     * Builds up to three layer URLs for a model frame, returned as {base layer, middle overlay,
     * right overlay}; any of them may be null. mapDetail.layerName is set on every path that
     * builds URLs. Apart from the ensemble case, the base and right URLs end in /kml and the
     * middle one in /raw. All cover the view rounded outward to a grid of gridStep degrees.
     */
    static String[] buildKmlImageUrls(MapData mapDetail) {
        long forecastHoursAhead=0;



        // Ensemble tracks skip all rounding and return a single URL in the middle slot, keyed only
        // by currentTime.
        if ((mapDetail.modelName != null) && (mapDetail.modelName.equals("ENSEMBLE_TRACK"))) {
            mapDetail.layerName = "ENSEMBLE_TRACK";
            return new String[]{
                    null, mapDetail.baseUrl + "layer/ENSEMBLE_TRACK/" + MapData.toTimeKey(mapDetail.currentTime) + "/areaids/17819", null};
        }


        // Without both calendars the forecast hour cannot be computed, so three nulls are
        // returned.
        if ((null == mapDetail.currentTime) || (null == mapDetail.forecastBase)) {
            Log.e(MenuDataUtils.logTag, "Calendar or ForecastAvailable is null ... abort");
            return new String[]{null, null, null};
        }



        // Whole hours between frame time and base time; a frame 30 hours after its base gives 30.
        forecastHoursAhead = (mapDetail.currentTime.getTimeInMillis() - mapDetail.forecastBase.getTimeInMillis()) / 1000 / 3600;

        // Without metadata, the forecast hour is snapped to the steps the model's interval allows;
        // with metadata, it comes from the frame instead.
        if (MenuDataUtils.timeseriesMetadata == null) {
            if (mapDetail.forecastStepMinutes < 60) {
                Log.e(MenuDataUtils.logTag, "Invalid step for KML Image");
                return new String[]{null, null, null};
            }

            // Rounds down to a multiple of the step in hours: with a 180-minute step, 146 becomes
            // 144. Steps under 60 minutes are rejected above because forecastStepMinutes / 60
            // would be 0, and the modulo would then divide by zero.
            if ((forecastHoursAhead % (mapDetail.forecastStepMinutes / 60)) != 0) {
                forecastHoursAhead -= (forecastHoursAhead % (mapDetail.forecastStepMinutes / 60));
            }

            // Beyond 144 hours, a value not divisible by 6 drops by 3 and forecastHourShifted is
            // set, so 153 becomes 150. Any value above 240 hours returns three nulls.
            if ((forecastHoursAhead > 144)) {
                if (forecastHoursAhead % 6 != 0) {
                    forecastHoursAhead -= 3;
                    mapDetail.forecastHourShifted = true;
                }


                if (forecastHoursAhead > 240)
                    return new String[]{null, null, null};
            }

        } else
        {
            // getForecastHoursAhead also overwrites currentTime and forecastBase from the frame,
            // so the base-time key in the URLs below comes from the frame.
            forecastHoursAhead = MenuDataUtils.getForecastHoursAhead(mapDetail);
        }

        // Grid step in degrees: 2 for ICON_D2 and WRF_EU_4X4_1H products, 1 for WRF_GER, and 10
        // otherwise. Fine steps widen with the view: a WRF_GER view 6 degrees wide uses 5, and one
        // 9 degrees wide uses 10. Any product spanning more than 20 degrees uses 30.
        int gridStep = mapDetail.product.startsWith("ICON_D2") ? 2 : 10;
        if (mapDetail.product.startsWith("WRF_EU_4X4_1H"))
            gridStep = 2;
        else if (mapDetail.product.startsWith("WRF_GER"))
            gridStep = 1;

        if ((gridStep < 10) && (mapDetail.originLng - mapDetail.endLng > 4))
             gridStep = 5;
        if ((gridStep < 10) && (mapDetail.originLat - mapDetail.endLat > 4))
            gridStep = 5;

        if ((gridStep < 10) && (mapDetail.originLng - mapDetail.endLng > 8))
            gridStep = 10;
        if ((gridStep < 10) && (mapDetail.originLat - mapDetail.endLat > 8))
            gridStep = 10;

        if ((mapDetail.originLng - mapDetail.endLng > 20))
            gridStep = 30;
        if ((mapDetail.originLat - mapDetail.endLat > 20))
            gridStep = 30;

        // Top and east round up to a multiple of gridStep by adding just under one step before
        // truncating; bottom and west truncate toward zero. With step 10, originLat 44.0 gives top
        // 50 and endLat 41.0 gives bottom 40.
        int top = (int) ((mapDetail.originLat + (gridStep - 0.00001)) / gridStep) * gridStep;
        int bottom = (int) (mapDetail.endLat / gridStep) * gridStep;
        // Negative edges would truncate northward or eastward, so they move one more step out:
        // endLat -3.5 with step 10 gives -10.
        if (mapDetail.endLat<0)
            bottom = -gridStep * ((-(int)(mapDetail.endLat / gridStep))) -gridStep;

        int east =(int) ((mapDetail.originLng + (gridStep - 0.00001)) / gridStep) * gridStep;
        int west = (int) (mapDetail.endLng / gridStep) * gridStep;
        if (mapDetail.endLng<0)
            west = -gridStep * ((-(int)(mapDetail.endLng / gridStep))) -gridStep;


        // A box at least 10 degrees tall around a view under 5 degrees is pulled in by 5-degree
        // steps while it still encloses the view. Top 50 and bottom 40 around a view of 41.0–44.0
        // become 45 and 40.
        if (((top-bottom) >= 10) && ((mapDetail.originLat - mapDetail.endLat < 5))) {
            while (top-5 > mapDetail.originLat)
                top-=5;
            while (bottom+5 < mapDetail.endLat)
                bottom+=5;
        }
        // Same 5-degree trimming applied to longitude.
        if ((east>west) && ((east-west) >= 10) && ((mapDetail.originLng - mapDetail.endLng < 5))) {
            while (east-5 > mapDetail.originLng)
                east-=5;
            while (west+5 < mapDetail.endLng)
                west+=5;
        }


        // The box moves to doubles so that the WRF_GER branch can use half degrees. The URLs print
        // these with Double's string form, such as "6.0".
        double dblLat0, dblLat1, dblLng0, dblLng1;
        dblLat0 = top;  dblLng0 = west;
        dblLat1 = bottom; dblLng1 = east;

        // For WRF_GER views under one degree, each edge is snapped to a half-degree line outside
        // the view. originLat 47.3 with top 48 steps down to 47.0 and then back up to 47.5. endLat
        // 46.6 with bottom 46 steps up to 47.0 and then back to 46.5.
        if (mapDetail.product.startsWith("WRF_GER")) {
            if (mapDetail.originLat - mapDetail.endLat < 1) {
                while (dblLat0 > mapDetail.originLat)
                    dblLat0 -= (double) 1 / 2;
                dblLat0 += (double) 1 / 2;
                while (dblLat1 < mapDetail.endLat)
                    dblLat1 += (double) 1 / 2;
                dblLat1 -= (double) 1 / 2;
            }

            if (mapDetail.originLng - mapDetail.endLng < 1) {

                while (dblLng1 > mapDetail.originLng)
                    dblLng1 -= (double) 1 / 2;
                dblLng1 += (double) 1 / 2;
                while (dblLng0 < mapDetail.endLng)
                    dblLng0 += (double) 1 / 2;
                dblLng0 -= (double) 1 / 2;
            }
        }




        String leftStub;



            // Model path: forecast product, model name, base-time key and forecast hour. The
            // middle overlays below repeat this path with a different model name.
            String modelLayerUrl = mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/" + mapDetail.modelName + "/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/" + forecastHoursAhead;
        // Box segments follow the order west, bottom, east, top, then fixed 500 and 600 segments
        // and /kml.
        leftStub = modelLayerUrl + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/kml";


        String rightStub = null;
        String flowStub;
        // Wind models add a direction layer in the middle slot, SIGWAVEHGT adds a wave-direction
        // layer, and the symbol models a raw symbol layer. For the combined codes combi1 to
        // combi4, their code in leftStub is replaced by real layer codes.
        if (mapDetail.modelName.equals("meanwind")) {
            flowStub = mapDetail.baseUrl +  "rasterlayermodel/" + mapDetail.forecastProduct + "/winddirgray10m/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";
        } else  if (mapDetail.modelName.equals("combi3")) {
            flowStub =  mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/" + "winddirgray10m" + "/"  + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";
            leftStub = leftStub.replace("combi3", "PRMSLmsl");
        } else if (mapDetail.modelName.equals("jkwind100m")) {
            flowStub =  mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/winddirgray100m/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";
        } else if ((mapDetail.modelName.startsWith("wind")) && (mapDetail.modelName.endsWith("gfs"))) {
                // Takes the three characters after "wind", so "wind850gfs" gives winddirgray850.
                // Codes of this shape need exactly three digits in that position.
                String pressureLevel = mapDetail.modelName.substring(4,7);
            flowStub =  mapDetail.baseUrl +"rasterlayermodel/" + mapDetail.forecastProduct +  "/" + "winddirgray" + pressureLevel + "/" + MapData.toTimeKey(mapDetail.forecastBase)  + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";
        } else if  (mapDetail.modelName.equals("SIGWAVEHGT")) {
            flowStub =  mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/" + "SIGWAVEDIRgray" + "/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";
        }  else if  (mapDetail.modelName.equals("WW_ECMWFinst")) {
            flowStub =  mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/" + "WWRAW_ecmwfinst" + "/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";
            // For WW_ECMWFinst and WIWWsfc2 the base slot is null and only the middle slot is
            // requested.
            leftStub = null;
        } else  if (mapDetail.modelName.equals("WIWWsfc2")) {
            leftStub=null;
            flowStub =  mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/" + "WIWWsfc2" + "/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";
        } else if (mapDetail.modelName.equals("combi2")) {

            leftStub = leftStub.replace("combi2", "LMCDCsfc100");
            // The middle layer depends on menuType: WIWWsfc2 when it is "superhd", WWRAW_ecmwfinst
            // otherwise.
            flowStub =  (menuType.equals("superhd")) ?  mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/" + "WIWWsfc2" + "/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw" :
                    mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/" + "WWRAW_ecmwfinst" + "/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";
        } else if (mapDetail.modelName.equals("combi4")) {

            // combi4 fills all three slots and returns early: LMCDCsfc100 as the base, a symbol
            // layer in the middle, and a sun layer on the right, both chosen by menuType.
            // rightStub is derived before leftStub is rewritten, because both start from the same
            // combi4 URL.
            String sunLayerCode =  "SUNSDecmwf1h";
            String symbolLayerCode =  "WWRAW_ecmwfinst";
            if (menuType.equals("superhd")) {
                sunLayerCode =  "sunminutes";
                symbolLayerCode =  "WIWWsfc2";
            }

            rightStub = leftStub.replace("combi4", sunLayerCode);
            leftStub = leftStub.replace("combi4", "LMCDCsfc100");

            flowStub =  mapDetail.baseUrl + "rasterlayermodel/" + mapDetail.forecastProduct + "/" + symbolLayerCode + "/" + MapData.toTimeKey(mapDetail.forecastBase) + "/fchours/"+ forecastHoursAhead + "/wms2/" + dblLng0 + "/" + dblLat1 + "/" + dblLng1 + "/" + dblLat0 + "/" + 500 + "/" + 600 + "/raw";

            mapDetail.layerName = mapDetail.modelName;
            return new String[]{leftStub, flowStub, rightStub};

        } else  if (mapDetail.modelName.equals("combi1")) {

            // Same ordering for combi1: the right URL is taken from the unrewritten leftStub
            // before the base is replaced. There is no middle slot.
            rightStub = leftStub.replace("combi1", "prec01wrfalps");
            leftStub = leftStub.replace("combi1", "LMCDCsfc100");
            flowStub = null;

            mapDetail.layerName = mapDetail.modelName;
            return new String[]{leftStub, flowStub, rightStub};
        }
        else {
            rightStub=null;
            flowStub=null;
        }

        // All remaining models return leftStub, plus the middle URL for the wind, wave and symbol
        // cases above.
        mapDetail.layerName = mapDetail.modelName;
        return new String[] { leftStub, flowStub, rightStub};
    }


    /**
     * Refreshes the storm, flood and lightning overlays, and at closer zoom the symbol and
     * pollution layers, for the three radar-type views only. Its region boxes test
     * mapDetail.latitude and longitude, so those must already be set, as selectImageType does.
     * Each overlay reloads only when its freshly built URL differs from the stored one.
     */
    static void updateWeatherLayers(MapData mapDetail) {

        if (mapDetail.type.equals("radar") || mapDetail.type.equals("WRF_GER_MESO/WIWWsfc2") || mapDetail.type.equals("radarmerged"))  {
            // Retry window runs from currentTime back 300000 ms, that is, five minutes.
            mapDetail.retryFromTime = MapData.toTimeKey(mapDetail.currentTime);
            Calendar fiveMinutesEarlier = new GregorianCalendar();
            fiveMinutesEarlier.setTimeInMillis(mapDetail.currentTime.getTimeInMillis()-300000);
            mapDetail.retryToTime = MapData.toTimeKey(fiveMinutesEarlier);

            int top;
            int bottom;
            int east ;
            int west;

            String newStormUrl="";
            String newFloodUrl="";

            // Boxes are tested against the view centre in order, and the first match wins.
            // Overlapping boxes therefore resolve to the earlier one, and the last, widest box
            // only catches centres that no earlier box took. Two boxes also require a currentTime
            // after a fixed cutoff, and one requires zoom above 7. If no box matches, both URLs
            // stay empty.
            if ((mapDetail.longitude > 2.587) && (mapDetail.longitude < 6.466) && (mapDetail.latitude > 43.737) && (mapDetail.latitude < 48.947)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSCH_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/2.6/43.6/12.5/49.6";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNCH/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((mapDetail.longitude > 6.466) && (mapDetail.longitude < 9.734) && (mapDetail.latitude > 45.785) && (mapDetail.latitude < 47.528)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSCH_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/2.6/43.6/12.5/49.6";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNCH/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((mapDetail.longitude > 9.734) && (mapDetail.longitude < 10.817) && (mapDetail.latitude > 45.785) && (mapDetail.latitude < 47.258)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSCH_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/2.6/43.6/12.5/49.6";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNCH/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((mapDetail.longitude > 6.446) && (mapDetail.longitude < 12.415) && (mapDetail.latitude > 43.755) && (mapDetail.latitude < 45.785)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSCH_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/2.6/43.6/12.5/49.6";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNCH/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((mapDetail.zoomLevel > 7) && (mapDetail.longitude > 8.097) && (mapDetail.longitude < 8.800) && (mapDetail.latitude > 47.570) && (mapDetail.latitude < 47.830)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSCH_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/2.6/43.6/12.5/49.6";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNCH/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((mapDetail.longitude > 10.817) && (mapDetail.longitude < 13.245) && (mapDetail.latitude > 45.731) && (mapDetail.latitude < 47.366)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSAT_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/8.3/45.0/19.8/50.2";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNAT/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((mapDetail.longitude > 13.245) && (mapDetail.longitude < 14.067) && (mapDetail.latitude > 45.012) && (mapDetail.latitude < 48.139)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSAT_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/8.3/45.0/19.8/50.2";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNAT/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((mapDetail.longitude > 14.067) && (mapDetail.longitude < 19.670) && (mapDetail.latitude > 45.000) && (mapDetail.latitude < 50.0)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSAT_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/8.3/45.0/19.8/50.2";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNAT/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((mapDetail.longitude > 12.415) && (mapDetail.longitude < 13.245) && (mapDetail.latitude > 45.000) && (mapDetail.latitude < 45.731)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSAT_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/8.3/45.0/19.8/50.2";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARNAT/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";

            }  else if (((mapDetail.currentTime == null) || (mapDetail.currentTime.getTimeInMillis() > 1528900000000L)) && (mapDetail.longitude > -0.250) && (mapDetail.longitude < 5.4) && (mapDetail.latitude > 49.750) && (mapDetail.latitude < 52.0)  )
            {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSNL_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/8.3/45.0/19.8/50.2";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARN/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            }else if (((mapDetail.currentTime == null) || (mapDetail.currentTime.getTimeInMillis() > 1528900000000L))  && (mapDetail.longitude > -0.250) && (mapDetail.longitude < 6.000) && (mapDetail.latitude > 52.000) && (mapDetail.latitude < 55.250)  )
            {
                newStormUrl = mapDetail.baseUrl + "layer/STORMSNL_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/8.3/45.0/19.8/50.2";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARN/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            }
            else if ( (mapDetail.longitude > 3.6) && (mapDetail.longitude < 16.8) && (mapDetail.latitude > 46.34) && (mapDetail.latitude < 54.9)) {
                newStormUrl = mapDetail.baseUrl + "layer/STORMS_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/46.34/16.8/55.8";
                newFloodUrl = mapDetail.baseUrl + "layer/FLOODWARN/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/3.6/42.34/16.8/55.8";
            }

            // Unlike the lightning test below, equals is called on the stored URL, so stormUrl and
            // floodUrl must not be null. An unchanged URL only marks the layer loaded, without a
            // request.
            if (!mapDetail.stormUrl.equals(newStormUrl)) {
                mapDetail.storms = null;
                mapDetail.stormUrl = newStormUrl;
                mapDetail.loadStorms(newStormUrl);
            } else
                mapDetail.stormsLoaded = true;

            if (!mapDetail.floodUrl.equals(newFloodUrl)) {
                mapDetail.floods = null;
                mapDetail.floodUrl = newFloodUrl;
                mapDetail.loadFloods(newFloodUrl);
            } else
                mapDetail.floodsLoaded = true;


            // Above zoom 6 the lightning box rounds to 10-degree multiples: originLat 47.3 gives
            // top 50 and endLat 45.8 gives bottom 40.
            if (mapDetail.zoomLevel >6) {
                top = (int) (((mapDetail.originLat + 9.999f)) / 10) * 10;
                bottom = (int) (mapDetail.endLat / 10) * 10;
                east = (int) (((mapDetail.originLng + 9.999f)) / 10) * 10;
                west = (int) (mapDetail.endLng / 10) * 10;

                String newLightningUrl = mapDetail.baseUrl + "layer/BLITZSIEMENS_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/" +west + "/" +bottom + "/" +east + "/" +top;



                // Age of the frame in whole hours, truncated, so currentTime must not be null. A
                // frame 24 h 59 min old counts as 24 and still uses the live layer; at 25 h the
                // archive layer is used.
                long ageInSecondsRelative = (Calendar.getInstance().getTimeInMillis() - mapDetail.currentTime.getTimeInMillis()) / 1000;
                long ageInHoursRelative = ageInSecondsRelative / 3600;
                if (ageInHoursRelative > 24) {
                    newLightningUrl = mapDetail.baseUrl + "layer/BLITZE_SIEMENS_DECHBENLLILU_RAW/" + MapData.toTimeKey(mapDetail.currentTime) + "/wms2/" +west + "/" +bottom + "/" +east + "/" +top;

                }

                if (!newLightningUrl.equals(mapDetail.lightningUrl)) {
                    mapDetail.lightnings = null;
                    mapDetail.lightningUrl = newLightningUrl;
                    mapDetail.loadLightnings(newLightningUrl);

                    // Shown only when the URL has just changed, for the two RADARAT products, on
                    // archive frames, and only while warningShown is still false.
                    if ((mapDetail.lightningUrl != null) && (!mapDetail.lightningUrl.equals("")) && ((mapDetail.product.equals("RADARAT_PRO_005") || (mapDetail.product.equals("RADARAT_PRO_FX")))) && (ageInHoursRelative > 24) && (!warningShown))  {
                        mapDetail.activity.showWarning ( mapDetail.activity.getString(R.string.lightning_archive_warning));
                        warningShown = true;
                    }
                }
            } else {
                // At zoom 6 or less, every point overlay is dropped and marked loaded. Setting
                // symbolUrl and pollutionUrl to null guarantees the next URL comparison differs,
                // so zooming back in reloads them.
                mapDetail.lightnings = null;
                mapDetail.lightningUrl = null;
                mapDetail.lightningsLoaded = true;

                mapDetail.measurements = null;
                mapDetail.airPollution = null;
                mapDetail.measurementsLoaded = true;
                mapDetail.symbolUrl =null;
                mapDetail.pollutionUrl =null;
            }

            // Symbol and pollution layers follow only the frame whose index equals
            // nrOfHistoryImages; other frames leave them untouched.
            if (mapDetail.zoomLevel >4) {
                if ((mapDetail.activity != null) && (mapDetail.imageIndex == mapDetail.activity.nrOfHistoryImages)) {
                    MenuDataUtils.updateSymbolLayer(mapDetail);
                    MenuDataUtils.updatePollutionLayer(mapDetail);
                }
            }
        }
    }


    /**
     * Handles a view change. It derives the view centre and zoom level, and picks the product,
     * model and fallbacks from mapDetail.type and the centre. It then lays out the tile grid.
     * Finally it either requests new metadata and stops, or, when nothing relevant changed, builds
     * tile URLs and updates the overlays. The "observations" type leaves early after sending a
     * query.
     */
    public static void  selectImageType(MapData mapDetail) {


        // Fixed API host and metadata path, reset on every call before the product is selected.
        mapDetail.baseUrl =  "https://api.kachelmannwetter.com/v01/";
        mapDetail.metadataUrl =  "https://api.kachelmannwetter.com/v01/metadata/timeseries/";
        mapDetail.timeShift = .7f;
        // Centre of the view, used by all later region tests and by updateWeatherLayers.
        mapDetail.latitude = (mapDetail.originLat + mapDetail.endLat) / 2;
        mapDetail.longitude = (mapDetail.originLng + mapDetail.endLng) / 2;


        // Products and model are cleared first, so a branch that matches nothing leaves empty
        // strings for the check after the branches to detect.
        mapDetail.fallbackProduct ="";
        mapDetail.product="";
        mapDetail.modelName="";

        // A view crossing the antimeridian has its east edge numerically west of its west edge;
        // adding 360 gives the true width. A view with west edge 170 and east edge -170 spans 20
        // degrees.
        double spanLng = mapDetail.originLng - mapDetail.endLng;
        if (spanLng < 0)
            spanLng += 360;
        double spanLat = mapDetail.originLat - mapDetail.endLat;




        // raise the zoom level until the view spans at least 0.75 tiles per 512 pixels of width
        double target = mapDetail.gridWidth / 512.0f;
        // Worked example: gridWidth 1024 gives target 2 and threshold 1.5. For a 10-degree span,
        // tileSpan goes to 22.5 (zoom 3), 11.25 (zoom 4), then 5.625 (zoom 5), where 10 / 5.625 =
        // 1.78 passes, leaving zoom 5. After at least one pass, tileSpan equals 360 / 2^(zoomLevel
        // + 1). A zero span never reaches a positive threshold, so the loop needs a view with
        // width.
        mapDetail.zoomLevel = 2;
        double tileSpan = 999999;
        while (true) {
            double ratio = spanLng / tileSpan;
            if (!(ratio < 0.75* target))
                break;
            tileSpan = 360.0 / ((long) 1<< (mapDetail.zoomLevel +2));
            mapDetail.zoomLevel++;

        }

        // Observations use no tiles: the time is rounded up to the next 5-minute mark, the time
        // control is updated and a query is sent. The method then returns before any metadata or
        // tile work.
        if (mapDetail.type.equals("observations")) {
            if (mapDetail.currentTime == null) {
                mapDetail.useKmlOnly = false;
                mapDetail.currentTime = Calendar.getInstance();
            }
            // Calendar.add carries into the hour, so 12:58 becomes 13:00 and 12:07 becomes 12:10;
            // seconds are kept.
            int rest = mapDetail.currentTime.get(Calendar.MINUTE)%5;
            if (rest!=0) {
                mapDetail.currentTime.add(Calendar.MINUTE,5-rest);
            }
            mapDetail.stepMinutes = 5;
            mapDetail.activity.setRightTime(mapDetail.currentTime, 5,false);
            requestQuery(mapDetail);
            return;
        }



         // RADARPR picks the nearest of sixteen fixed radar sites to the view centre, accepting
         // only sites closer than 600000 m. Because each test is strict, ties keep the site tested
         // first. With no site in range, modelName stays empty.
         if (mapDetail.type.equals("RADARPR")) {
            mapDetail.product = mapDetail.type;
            Location viewCenter = new Location("");
            viewCenter.setLatitude(mapDetail.latitude);
            viewCenter.setLongitude(mapDetail.longitude);

            double bestDistance = 600000;
            String bestRadar = null;

            double angemuend_lat = 49.98470;
            double angemuend_lng = 8.71293;
            double distance = distanceFrom(viewCenter,angemuend_lat, angemuend_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "OFT";
            }

            double umd_lat = 52.16009;
            double umd_lng = 11.17609;
            distance = distanceFrom(viewCenter,umd_lat, umd_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "UMD";
            }

            double rot_lat = 52.46008;
            double rot_lng = 9.69452;
            distance = distanceFrom(viewCenter,rot_lat, rot_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "HNR";
            }


            double pro_lat = 52.64867;
            double pro_lng = 13.85821;
            distance = distanceFrom(viewCenter,pro_lat, pro_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "PRO";
            }


            double boo_lat = 54.00438;
            double boo_lng = 10.04687;
            distance = distanceFrom(viewCenter,boo_lat, boo_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "BOO";
            }


            double rostock_lat = 54.17566;
            double rostock_lng = 12.05808;
            distance = distanceFrom(viewCenter,rostock_lat, rostock_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "ROS";
            }

            double drs_lat =51.12452;
            double drs_lng =13.76867;
            distance = distanceFrom(viewCenter,drs_lat, drs_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "DRS";
            }

            double eis_lat =49.54066;
            double eis_lng =12.40278;
            distance = distanceFrom(viewCenter,eis_lat, eis_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "EIS";
            }

            double neu_lat =50.50012;
            double neu_lng =11.13504;
            distance = distanceFrom(viewCenter,neu_lat, neu_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "NEU";
            }

              double nhb_lat =50.10965;
            double nhb_lng =6.54853;
            distance = distanceFrom(viewCenter,nhb_lat, nhb_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "NHB";
            }

            double ess_lat =51.40563;
            double ess_lng =6.96712;
            distance = distanceFrom(viewCenter,ess_lat, ess_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "ESS";
            }

            double fld_lat =51.31119;
            double fld_lng =8.80206;
            distance = distanceFrom(viewCenter,fld_lat, fld_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "FLD";
            }

            double fbg_lat =47.87361;
            double fbg_lng =8.00361;
            distance = distanceFrom(viewCenter,fbg_lat, fbg_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "FBG";
            }

            double tur_lat =48.58528;
            double tur_lng =9.78278;
            distance = distanceFrom(viewCenter,tur_lat, tur_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "TUR";
            }

            double mem_lat =48.04214;
            double mem_lng =10.21924;
            distance = distanceFrom(viewCenter,mem_lat, mem_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "MEM";
            }

            double isn_lat =48.17470;
            double isn_lng =12.10177;
            distance = distanceFrom(viewCenter,isn_lat, isn_lng);
            if ((distance < bestDistance)) {
                bestDistance = distance;
                bestRadar = "ISN";
            }

            // The chosen site code goes into the model path, giving for example "SWEEP_V/FLD_5".
            if (bestRadar!=null) {
                mapDetail.modelName = "SWEEP_V/" + bestRadar + "_5";
            }


        } else if (menuType.equals("superhd")) {
             // In the "superhd" menu every remaining type, radar and sat included, is treated as a
             // WRF_GER model layer, because this test comes before the type-specific branches.
             mapDetail.forecastProduct = "WRF_GER";
             mapDetail.product = "WRF_GER";
             mapDetail.modelName = mapDetail.type;
             mapDetail.useKmlOnly = true;
         } else if (mapDetail.type.equals("WRF_GER_MESO/WIWWsfc2")) {
             mapDetail.product = "WRF_GER_MESO/WIWWsfc2";
             mapDetail.modelName = "WRF_GER_MESO/WIWWsfc2";
         }
         else if (mapDetail.type.equals("radarmerged")) {
            // Merged radar uses a fixed model name and no forecast product.
            mapDetail.product = "RADAR_EU_MERGED";
            mapDetail.modelName = "REFBrad_pubnc";
            mapDetail.forecastProduct =null;
         } else if (mapDetail.type.equals("radar")) {

             // With 24-hour prediction on, only a centre inside this box gets a product; anywhere
             // else product stays empty.
             if (mapDetail.activity.show24hPrediction) {
                 if ((mapDetail.longitude > 3.0) && (mapDetail.longitude < 17.5) && (mapDetail.latitude > 45.0) && (mapDetail.latitude < 56.0 ))
                 {

                     mapDetail.product = "WRF_EU_4X4_1H";
                     mapDetail.useKmlOnly = true;
                     mapDetail.forecastProduct = "WRF_EU_4X4_1H";
                     mapDetail.modelName = "maxDBZ";

                 }
             } else if (!mapDetail.modelName.equals("hail") && ((mapDetail.currentTime == null) || (mapDetail.currentTime.getTimeInMillis() > 1626300000000L)) && ((((mapDetail.latitude < 45.6) && (mapDetail.longitude > 6.4)) || ((mapDetail.latitude < 46.6) && (mapDetail.longitude > 11.0))) && ((mapDetail.latitude > 43.2) || (mapDetail.latitude < 41.34) || (mapDetail.longitude < 8.4) || (mapDetail.longitude > 9.8))))
             {
                     // A cutoff on currentTime and a latitude/longitude test select RADAR_ITALY,
                     // with RADARPL as fallback. The final clause of the test excludes centres
                     // with latitude 41.34–43.2 and longitude 8.4–9.8.
                     mapDetail.product = "RADAR_ITALY";
                     mapDetail.fallbackProduct = "RADARPL";
             } else if ((mapDetail.longitude > 5.5) && (mapDetail.longitude < 6.466) && (mapDetail.latitude > 43.737) && (mapDetail.latitude < 48.947)) {
                 // The boxes from here on are tried in order, and the first hit sets product,
                 // forecast product and hail product. Later, broader boxes only apply where no
                 // earlier box matched.
                 mapDetail.product = "RADARCH";
                 mapDetail.forecastProduct = "RADARCH_PRO_FX";
                 mapDetail.hailProduct = "HAIL24CH";
             } else if ((mapDetail.longitude > 6.466) && (mapDetail.longitude < 9.734) && (mapDetail.latitude > 45.785) && (mapDetail.latitude < 47.528)) {
                 mapDetail.product = "RADARCH";
                 mapDetail.forecastProduct = "RADARCH_PRO_FX";
                 mapDetail.hailProduct = "HAIL24CH";
             } else if ((mapDetail.longitude > 9.734) && (mapDetail.longitude < 10.817) && (mapDetail.latitude > 45.785) && (mapDetail.latitude < 47.258)) {
                 mapDetail.product = "RADARCH";
                 mapDetail.forecastProduct = "RADARCH_PRO_FX";
                 mapDetail.hailProduct = "HAIL24CH";
             } else if ((mapDetail.longitude > 6.446) && (mapDetail.longitude < 12.415) && (mapDetail.latitude > 43.755) && (mapDetail.latitude < 45.785)) {
                 mapDetail.product = "RADARCH";
                 mapDetail.forecastProduct = "RADARCH_PRO_FX";
                 mapDetail.hailProduct = "HAIL24CH";
             } else if ((mapDetail.zoomLevel > 7) && (mapDetail.longitude > 8.097) && (mapDetail.longitude < 8.800) && (mapDetail.latitude > 47.570) && (mapDetail.latitude < 47.830)) {
                 mapDetail.product = "RADARCH";
                 mapDetail.forecastProduct = "RADARCH_PRO_FX";
                 mapDetail.hailProduct = "HAIL24CH";
             } else if ((mapDetail.longitude > 10.817) && (mapDetail.longitude < 13.245) && (mapDetail.latitude > 45.731) && (mapDetail.latitude < 47.366)) {
                 mapDetail.product = "RADARAT_PRO_005";
                 mapDetail.forecastProduct = "RADARAT_PRO_FX";
                 mapDetail.hailProduct = "RADARAT_PRO_HAIL24";
             }  else if ((mapDetail.longitude > 13.245) && (mapDetail.longitude < 14.067) && (mapDetail.latitude > 45.012) && (mapDetail.latitude < 48.139)) {
                 mapDetail.product = "RADARAT_PRO_005";
                 mapDetail.forecastProduct = "RADARAT_PRO_FX";
                 mapDetail.hailProduct = "RADARAT_PRO_HAIL24";
             }  else if ((mapDetail.longitude > 14.067) && (mapDetail.longitude < 19.67) && (mapDetail.latitude > 45.0) && (mapDetail.latitude < 50.0)) {
                 mapDetail.product = "RADARAT_PRO_005";
                 mapDetail.forecastProduct = "RADARAT_PRO_FX";
                 mapDetail.hailProduct = "RADARAT_PRO_HAIL24";
             }  else if ((mapDetail.longitude > 12.415) && (mapDetail.longitude < 13.245) && (mapDetail.latitude > 45.0) && (mapDetail.latitude < 45.731)) {
                 mapDetail.product = "RADARAT_PRO_005";
                 mapDetail.forecastProduct = "RADARAT_PRO_FX";
                 mapDetail.hailProduct = "RADARAT_PRO_HAIL24";
             } else if (((mapDetail.currentTime == null) || (mapDetail.currentTime.getTimeInMillis() > 1528900000000L)) && (mapDetail.longitude > -0.25) && (mapDetail.longitude < 5.4) && (mapDetail.latitude > 49.75) && (mapDetail.latitude < 52.0)) {
                 mapDetail.product = "RADARNL";
                 mapDetail.forecastProduct = "RADARNL_PRO_FX";
                 mapDetail.hailProduct = "HAIL24NL";
             } else if (((mapDetail.currentTime == null) || (mapDetail.currentTime.getTimeInMillis() > 1528900000000L)) && (mapDetail.longitude > -0.25) && (mapDetail.longitude < 6.0) && (mapDetail.latitude > 52.0) && (mapDetail.latitude < 55.25)) {
                 mapDetail.product = "RADARNL";
                 mapDetail.forecastProduct = "RADARNL_PRO_FX";
                 mapDetail.hailProduct = "HAIL24NL";
             } else if ((mapDetail.longitude > 3.6) && (mapDetail.longitude < 16.8) && (mapDetail.latitude > 46.34) && (mapDetail.latitude < 55.8)) {
                 // Broad composite box that overlaps several earlier boxes, so its place in the
                 // chain decides which product wins where they overlap.
                 mapDetail.product = "RADARPX250_COMP";
                 mapDetail.fallbackProduct = "RADARPL";
                 mapDetail.forecastProduct = "RADARFXFCS";
                 mapDetail.hailProduct = "HAIL24PL";
             } else if (((mapDetail.longitude > -6.8) && (mapDetail.longitude < 11.83) &&  (mapDetail.latitude > 40.3) && (mapDetail.latitude < 52.12 ))) {


                 mapDetail.product = "RADARFRA_PRO_COMP";
                 mapDetail.fallbackProduct = "RADARPL";
                 mapDetail.forecastProduct = "RADARFRA_FX";
                 mapDetail.hailProduct = "RADARFRA_PRO_3D/HAILradPLcols";
             } else   if ((mapDetail.longitude > 3.0) && (mapDetail.longitude < 17.5) && (mapDetail.latitude > 46.0) && (mapDetail.latitude < 56.0 ))                {
                 // No forecast product here, and hailProduct holds the placeholder "???".
                 mapDetail.product = "RADARPL";
                 mapDetail.forecastProduct = "";
                 mapDetail.hailProduct = "???";
             } else  if ((mapDetail.longitude > 5.2849901) && (mapDetail.longitude < 29.8046) && (mapDetail.latitude > 53.6935) && (mapDetail.latitude < 70.0481 ))                {
                 mapDetail.product = "RADAR_SWE_PRO";
                 mapDetail.forecastProduct = "";
                 mapDetail.hailProduct = "???";
             } else {
                 // No box matched, so product stays empty. Unlike other types this does not end
                 // the method, because the empty-product check below exempts radar.
                 mapDetail.product = "";
             }
         }  else  if (mapDetail.type.equals("sat")) {


             // For satellite views, each box test bounds the view's edges, so a box matches only
             // when the whole view lies inside it; the final test uses the centre instead. The
             // first matching box sets region, postfix and regionVariant, and regionVariant
             // defaults to HRVCOL.
             mapDetail.modelName  = "sat";
            mapDetail.type = "sat";
            mapDetail.useKmlOnly = false;


            String region = "";
            String postfix = "";
            String regionVariant = "HRVCOL";

            mapDetail.timeShift = 0.7;



            // Example: a view wholly within longitudes -27.01 to 49 and latitudes 32 to 73.01 gets
            // region EU with postfix RSS and the default variant. That gives product
            // "EU_HRVCOL_RSS" with fallback "EU_HRVCOL_MSG".
            if ((mapDetail.endLng > -27.01) && (mapDetail.originLng < 49.0) && (mapDetail.endLat > 32.0) && (mapDetail.originLat <  73.01)) {
                region = "EU";
                postfix = "RSS";
            }
            else
            if ((mapDetail.endLng > -26) && (mapDetail.originLng < 66.0) && (mapDetail.endLat > 0) && (mapDetail.originLat < 41)) {
                region = "AFN";
                postfix = "MSG";
            }
            else
            if ((mapDetail.endLng > -1) && (mapDetail.originLng < 60) && (mapDetail.endLat > -38.0) && (mapDetail.originLat < 13)) {
                region = "AFS";
                postfix = "MSG";
            }
            else
            if ((mapDetail.endLng > 23) && (mapDetail.originLng < 90) && (mapDetail.endLat > 23.0) && (mapDetail.originLat < 73.0)) {
                region = "RUW";
                postfix = "MSG";
            }  else
            if ((mapDetail.endLng > 28) && (mapDetail.originLng < 95) && (mapDetail.endLat > -40.0) && (mapDetail.originLat < 24)) {
                region = "IND";
                postfix = "MSG";
            } else
            if ((mapDetail.endLng > 80) && (mapDetail.originLng < 116) && (mapDetail.endLat > 24.0) && (mapDetail.originLat < 54.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "CHI";
            } else
            if ((mapDetail.endLng > 80) && (mapDetail.originLng < 116) && (mapDetail.endLat > 0.0) && (mapDetail.originLat < 30.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "THL";
            } else
            if ((mapDetail.endLng > 80) && (mapDetail.originLng < 116) && (mapDetail.endLat > -24.0) && (mapDetail.originLat < 6.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "SGP";
            } else
            if ((mapDetail.endLng > 110) && (mapDetail.originLng < 150) && (mapDetail.endLat > 24.0) && (mapDetail.originLat < 54.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "JPN";
            } else
            if ((mapDetail.endLng > 110) && (mapDetail.originLng < 150) && (mapDetail.endLat > 0.0) && (mapDetail.originLat < 30.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "PHIL";
            } else
            if ((mapDetail.endLng > 110) && (mapDetail.originLng < 150) && (mapDetail.endLat > -24.0) && (mapDetail.originLat < 6.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "NAU";
            } else
            if ((mapDetail.endLng > 110) && (mapDetail.originLng < 150) && (mapDetail.endLat > -48.0) && (mapDetail.originLat < -18.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "SAU";
            } else
            if ((mapDetail.endLng > 144) && (mapDetail.originLng < 184) && (mapDetail.endLat > 24.0) && (mapDetail.originLat < 60.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "KAM";
            } else
            if ((mapDetail.endLng > 144) && (mapDetail.originLng < 184) && (mapDetail.endLat > 0.0) && (mapDetail.originLat < 30.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "MHI";
            } else
            if ((mapDetail.endLng > 144) && (mapDetail.originLng < 184) && (mapDetail.endLat > -24.0) && (mapDetail.originLat < 6.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "NCL";
            } else
            if ((mapDetail.endLng > 144) && (mapDetail.originLng < 184) && (mapDetail.endLat > -48.0) && (mapDetail.originLat < -18.0)) {
                region = "HIM";
                postfix = "RED";
                regionVariant = "NZL";


            } else if ((mapDetail.endLng > 87.5) && (mapDetail.originLng < 186) && (mapDetail.endLat > -15) && (mapDetail.originLat < 54.0)) {
                region = "HIM";
                postfix = "RGB";
                regionVariant = "NORTH";
            } else if ((mapDetail.endLng > 111) && (mapDetail.originLng < 186) && (mapDetail.endLat > -48) && (mapDetail.originLat < -8.0)) {
                region = "HIM";
                postfix = "RGB";
                regionVariant = "SOUTH";
            }




            else if ((mapDetail.endLng > -95) && (mapDetail.originLng < -65.95) && (mapDetail.endLat > 30.0) && (mapDetail.originLat < 49.93)) {
                // Four CONUS boxes with postfixes RGBA to RGBD are tried before a wider combined
                // test that uses plain RGB.
                region = "GOES16";
                postfix = "RGBA";
                regionVariant = "CONUS";

            } else if ((mapDetail.endLng > -126.05) && (mapDetail.originLng < -94) && (mapDetail.endLat > 30.0) && (mapDetail.originLat < 49.87)) {
                region = "GOES16";
                postfix = "RGBB";
                regionVariant = "CONUS";

            } else if ((mapDetail.endLng > -117.04) && (mapDetail.originLng < -94) && (mapDetail.endLat > 14.04) && (mapDetail.originLat < 32.0)) {
                region = "GOES16";
                postfix = "RGBC";
                regionVariant = "CONUS";

            } else if ((mapDetail.endLng > -95) && (mapDetail.originLng < -64.95) && (mapDetail.endLat > 14.04) && (mapDetail.originLat < 32.0)) {
                region = "GOES16";
                postfix = "RGBD";
                regionVariant = "CONUS";
            }
            else if (((mapDetail.endLng > -126) && (mapDetail.originLng < -58.95) && (mapDetail.endLat > 32.0) && (mapDetail.originLat <  50.43))||
                    ((mapDetail.endLng > -119) && (mapDetail.originLng < -62) && (mapDetail.endLat > 14.06) && (mapDetail.originLat < 32.0)) ||
                    ((mapDetail.endLng > -119) && (mapDetail.originLng < -58.95) && (mapDetail.endLat > 14.06) && (mapDetail.originLat < 50.43))) {
                postfix = "RGB";
                region = "GOES16";
                regionVariant = "CONUS";
            }
            else if ((mapDetail.endLng > -78) && (mapDetail.originLng < -5) && (mapDetail.endLat > 45.0) && (mapDetail.originLat < 80.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "CANEAST";
            }
            else if ((mapDetail.endLng > -146) && (mapDetail.originLng < -72) && (mapDetail.endLat > 45.0) && (mapDetail.originLat < 80.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "CANWEST";
            }
            else if ((mapDetail.endLng > -151) && (mapDetail.originLng < -96.666) && (mapDetail.endLat > 14.0) && (mapDetail.originLat < 51.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "USWEST";
            }
            else if ((mapDetail.endLng > -102.666) && (mapDetail.originLng < -48.333) && (mapDetail.endLat > 14.0) && (mapDetail.originLat < 51.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "USCENTER";
            }
            else if ((mapDetail.endLng > -54.333) && (mapDetail.originLng < 0) && (mapDetail.endLat > 14.0) && (mapDetail.originLat < 51.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "USEAST";
            }
            else if ((mapDetail.endLng > -151) && (mapDetail.originLng < -116) && (mapDetail.endLat > -10.0) && (mapDetail.originLat < 20.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "NCEN1";
            }
            else if ((mapDetail.endLng > -122) && (mapDetail.originLng < -87) && (mapDetail.endLat > -10.0) && (mapDetail.originLat < 20.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "NCEN2";
            }     else if ((mapDetail.endLng > -93) && (mapDetail.originLng < -58) && (mapDetail.endLat > -10.0) && (mapDetail.originLat < 20.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "NCEN3";
            }     else if ((mapDetail.endLng > -64) && (mapDetail.originLng < -29) && (mapDetail.endLat > -10.0) && (mapDetail.originLat < 20.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "NCEN4";
            }     else if ((mapDetail.endLng > -35) && (mapDetail.originLng < -14) && (mapDetail.endLat > -10.0) && (mapDetail.originLat < 20.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "NCEN5";
            }     else if ((mapDetail.endLng > -151) && (mapDetail.originLng < -116) && (mapDetail.endLat > -34.0) && (mapDetail.originLat < -4.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SCEN1";
            }     else if ((mapDetail.endLng > -122) && (mapDetail.originLng < -87) && (mapDetail.endLat > -34.0) && (mapDetail.originLat < -4.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SCEN2";
            }     else if ((mapDetail.endLng > -93) && (mapDetail.originLng < -58) && (mapDetail.endLat > -34.0) && (mapDetail.originLat < -4.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SCEN3";
            }     else if ((mapDetail.endLng > -64) && (mapDetail.originLng < -29) && (mapDetail.endLat > -34.0) && (mapDetail.originLat < -4.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SCEN4";
            }     else if ((mapDetail.endLng > -35) && (mapDetail.originLng < 0) && (mapDetail.endLat > -34.0) && (mapDetail.originLat < -4.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SCEN5";
            }
            else if ((mapDetail.endLng > -151) && (mapDetail.originLng < -96.666) && (mapDetail.endLat > -65.0) && (mapDetail.originLat < -28.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SAWEST";
            }
            else if ((mapDetail.endLng > -102.666) && (mapDetail.originLng < -48.333) && (mapDetail.endLat > -65.0) && (mapDetail.originLat < -28.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SACENTER";
            }
            else if ((mapDetail.endLng > -54.333) && (mapDetail.originLng < 0) && (mapDetail.endLat > -65.0) && (mapDetail.originLat < -28.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SAEAST";
            }
            else if ((mapDetail.endLng > -115.5) && (mapDetail.originLng < -35.5) && (mapDetail.endLat > -80.0) && (mapDetail.originLat < -59.0)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "SOCEAN";
            }   else if ((mapDetail.endLng > 60) && (mapDetail.originLng < 220) && (mapDetail.endLat > -89) && (mapDetail.originLat < 89)) {
                postfix = "RGB";
                region = "HIM";
                regionVariant = "WORLDPLATE";
            }   else if ((mapDetail.endLng > -75) && (mapDetail.originLng < 78) && (mapDetail.endLat > -89) && (mapDetail.originLat < 89)) {
                postfix = "MSG";
                region = "WO1";
                // WO1 switches to the "RGB" variant only when the view centre lies south of
                // latitude 28; otherwise the default HRVCOL stays.
                if (mapDetail.latitude < 28)
                    regionVariant = "RGB";
            }    else if ((mapDetail.endLng > -35) && (mapDetail.originLng < 118) && (mapDetail.endLat > -89) && (mapDetail.originLat < 89)) {
                postfix = "MSG";
                region = "WO2";
            }   else if ((mapDetail.endLng > -155) && (mapDetail.originLng < 0.5) && (mapDetail.endLat > -89) && (mapDetail.originLat < 89)) {
                postfix = "VIS";
                region = "GOES16EK";
                regionVariant = "WORLD";
            }  else if (mapDetail.longitude>-160 && mapDetail.longitude < -120 && mapDetail.latitude > -10 && mapDetail.latitude < 40) {
                postfix = "COLWORLD";
                region = "GOESWEST2";
                regionVariant = "";
            }




            // No box matched, so product stays empty, and the check after the branches ends the
            // method with an error log.
            if ((region.equals("")) ) {
                mapDetail.product = "";
            } else {


                // An empty variant, set only for GOESWEST2, drops its segment, giving
                // "GOESWEST2_COLWORLD".
                if (regionVariant.equals("")) {
                    mapDetail.product  = region + "_" + postfix;
                } else {
                    mapDetail.product  = region + "_" + regionVariant+ "_" + postfix;
                }
                // Only RSS products (same region and variant, ending in MSG) and CONUS products
                // (ending in "_02") get a fallback; all others get none.
                if (postfix.equals("RSS"))
                    mapDetail.fallbackProduct  = region + "_" + regionVariant+ "_MSG";
                else
                if (regionVariant.equals("CONUS"))
                    mapDetail.fallbackProduct  = region + "_" + regionVariant+ "_02";
                else
                    mapDetail.fallbackProduct  = "";


                Log.v(MenuDataUtils.logTag, "Choosing " + mapDetail.product + " " + mapDetail.fallbackProduct );
            }
        } else
            if (!mapDetail.type.equals("radar") && !mapDetail.type.equals("sat")) {
            // Every other type is a model layer code. It defaults to ECMWF_01, and prefixes switch
            // to ECMWF_WAVE (SIGWAVE), ECMWF_A1Y (PROBT, EFI, RRPROB) or ECMWF_CAMS (AOT, MASSDEN,
            // TCCO, TCNO). ENSEMBLE_TRACK keeps its code as the product.
            mapDetail.forecastProduct = "ECMWF_01";
            mapDetail.product = "ECMWF_01";
            mapDetail.modelName = mapDetail.type;
            if (mapDetail.modelName.startsWith("SIGWAVE"))
                mapDetail.forecastProduct = mapDetail.product =  "ECMWF_WAVE";
            else
                if (mapDetail.modelName.startsWith("PROBT") || (mapDetail.modelName.startsWith("EFI") || (mapDetail.modelName.startsWith("RRPROB")))    )
                    mapDetail.forecastProduct = mapDetail.product =  "ECMWF_A1Y";
                else  if  (mapDetail.modelName.startsWith("AOT") || (mapDetail.modelName.startsWith("MASSDEN") || (mapDetail.modelName.startsWith("TCCO")) || (mapDetail.modelName.startsWith("TCNO")))  )
                    mapDetail.forecastProduct = mapDetail.product =  "ECMWF_CAMS";
                else if  (mapDetail.modelName.startsWith("ENSEMBLE_TRACK"))
                {
                    mapDetail.product = mapDetail.modelName;
                    mapDetail.forecastProduct =  "ENSEMBLE_TRACK";
                }
            // useKmlOnly feeds the forecastFrames choice below, so model layers other than
            // ENSEMBLE_TRACK load model time series.
            mapDetail.useKmlOnly = true;
        }



        // Only radar may continue with an empty product; for any other type nothing further is
        // built.
        if (mapDetail.product.equals("") && !mapDetail.type.equals("radar"))
        {
            Log.e(MenuDataUtils.logTag, "Something is wrong with imageType: " + mapDetail.type + " ; Outside of any range");
            return;
        }

        // tile grid of size tileSpan degrees that covers the visible area
        mapDetail.tileStartX = (int) ((180 + mapDetail.endLng) / tileSpan);
        // Worked example with tileSpan 5.625, for a view from 6 to 16 east and 44 to 48 north.
        // tileStartX = 186 / 5.625 = 33 after truncation, so leftEdge = 5.625 and cellWidth =
        // 0.375 / 5.625 ≈ 0.067 of a tile.
        double leftEdge = -180 + mapDetail.tileStartX * tileSpan;
        // An east edge left of leftEdge happens when the view wraps the antimeridian. The left
        // edge then moves a full turn west, so originLng - leftEdge below stays positive.
        if (mapDetail.originLng < leftEdge)
        {
            leftEdge -= 360;
        }
        mapDetail.cellWidth = (mapDetail.endLng  - leftEdge) / tileSpan;

        // Rows count down from latitude 90: originLat 48 gives tileStartY = 42 / 5.625 = 7,
        // topEdge = 50.625 and cellHeight ≈ 0.467.
        mapDetail.tileStartY = (int) ((90 - mapDetail.originLat) / tileSpan);
        double topEdge = 90 - mapDetail.tileStartY * tileSpan;
        mapDetail.cellHeight = (topEdge - mapDetail.originLat) / tileSpan;

        // Tiles needed to reach the east and south edges, truncated. (16 - 5.625 + 5.625) / 5.625
        // = 2.84 gives 2 columns, and (50.625 - 44 + 5.625) / 5.625 = 2.18 gives 2 rows.
        mapDetail.columnCount =  (int) ((mapDetail.originLng - leftEdge + tileSpan) / tileSpan);

        mapDetail.rowCount = (int) ((topEdge - mapDetail.endLat + tileSpan) / tileSpan);





        // Ratios of the view to the tile span, scaled by the grid size in 512-pixel units; the
        // example width gives 10 / (1024 / 512 × 5.625) ≈ 0.889.
        mapDetail.scale = spanLng / (mapDetail.gridWidth / 512.0 * tileSpan);
        mapDetail.zoomFactor = spanLat / (mapDetail.gridHeight / 512.0 * tileSpan);


        boolean newMetadataRequired=false;

        // Without a time, the present is used and fresh metadata is forced.
        if (mapDetail.currentTime == null)
        {
            mapDetail.currentTime = Calendar.getInstance( );
            newMetadataRequired=true;
        }

        String roundedTimeKey = MapData.toRoundedTimeKey(mapDetail.currentTime, 10);
        // Forecast frames are counted from the base time itself (19:03 starts at 20:00, while a
        // step back to 19:00 starts at 19:00), so their key is the exact base time.
        boolean forecastFrames = (mapDetail.activity != null) && (mapDetail.activity.show24hPrediction)  || (mapDetail.useKmlOnly && ! mapDetail.modelName.startsWith("ENSEMBLE_TRACK"));
        String metaCheckKey = forecastFrames ? String.valueOf(mapDetail.currentTime.getTimeInMillis()) : roundedTimeKey;

        // Every request branch below sets timeseriesMetadata to null, so while it remains null a
        // changed key alone starts no further request. A changed product or layer still does.
        if ((MenuDataUtils.timeseriesMetadata != null) && (!(metaCheckKey.equals(MenuDataUtils.cachedMetadataKey))))
            newMetadataRequired=true;


        // A request is made when the product or model changed or the metadata key moved on. It
        // stores the new pair in currentImageType and currentLayerCode and ends this call, so
        // tiles are built on a later call that finds nothing changed.
        if (!mapDetail.product.equals("") && (!currentImageType.equals(mapDetail.product) ||
                ((mapDetail.modelName != null) && (!mapDetail.modelName.equals(currentLayerCode))) || newMetadataRequired)) {

            currentImageType = mapDetail.product;
            currentLayerCode = mapDetail.modelName;

            // RADARPR and the WRF_GER_MESO layer load a parameter series keyed by modelName and
            // return at once.
            if (mapDetail.product.startsWith("RADARPR") || mapDetail.product.startsWith("WRF_GER_MESO/WIWWsfc2")) {

                    MenuDataUtils.timeseriesMetadata = null;
                    mapDetail.requestMetadata("metaData", "https://api.kachelmannwetter.com/v01/metadata/timeseriesparam/" + mapDetail.modelName);
                    MenuDataUtils.cachedMetadataKey = metaCheckKey;
                return;
            }

            // Forecast frames ask for the model series at the rounded key; observed products ask
            // for the product's own series.
            if (forecastFrames) {
                MenuDataUtils.timeseriesMetadata = null;
                mapDetail.requestMetadata("fumetaData", "https://api.kachelmannwetter.com/v01/metadata/modeltimeseries/" + mapDetail.forecastProduct + "/" + mapDetail.modelName + "/" + roundedTimeKey);
                MenuDataUtils.cachedMetadataKey = metaCheckKey;
            } else {
                MenuDataUtils.timeseriesMetadata = null;
                mapDetail.requestMetadata("metaData", mapDetail.metadataUrl + mapDetail.product);
                MenuDataUtils.cachedMetadataKey = metaCheckKey;
            }



        } else  {
            // Radar with no product in range builds no tiles; only the symbol and pollution layers
            // update, for the frame at nrOfHistoryImages.
            if (mapDetail.product.equals("")) {
                if ((mapDetail.activity != null) && (mapDetail.imageIndex == mapDetail.activity.nrOfHistoryImages)) {
                    MenuDataUtils.updateSymbolLayer(mapDetail);
                    MenuDataUtils.updatePollutionLayer(mapDetail);
                }
            } else {
                // Tiles are built first; the overlays update only when mapDetail.isCached is
                // false.
                mapDetail.buildTileUrls();

                if (!mapDetail.isCached) {
                    updateWeatherLayers(mapDetail);
                }
                // Storing the key here marks the loaded metadata as current for this frame, so the
                // next call with the same key requests nothing.
                MenuDataUtils.cachedMetadataKey = metaCheckKey;
            }
        }
    }


    /**
     * Converts km/h into the unit chosen by speedUnit and rounds to whole numbers. For 30 km/h:
     * "30 km/h", "8 m/s" (8.33), "16 kts" (16.2), "5 Bft" and "19 mph" (18.6).
     */
    public static String formatWindSpeed(double kmph, boolean inclUnit) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);

        if (MenuDataUtils.speedUnit == 0) {
            if (inclUnit)
                formatter.format("%.0f km/h", kmph);
            else
                formatter.format("%.0f", kmph);

            return sb.toString();
        } else if (MenuDataUtils.speedUnit == 1) {
            if (inclUnit)
                formatter.format("%.0f m/s", kmph/3.6);
            else
                formatter.format("%.0f", kmph/3.6);

            return sb.toString();
        } else if (MenuDataUtils.speedUnit == 2) {
            if (inclUnit)
                formatter.format("%.0f kts", kmph*0.539957);
            else
                formatter.format("%.0f", kmph*0.539957);

            return sb.toString();
        } else if (MenuDataUtils.speedUnit == 3) {
            // Beaufort steps compare km/h against inclusive upper bounds: 28 gives 4 and 28.1
            // gives 5, and anything above 117 is 12. These returns bypass the formatter.
            if (inclUnit) {
                if (kmph <= 1)
                    return "0 Bft";
                else if (kmph <= 5)
                    return "1 Bft";
                else if (kmph <= 11)
                    return "2 Bft";
                else if (kmph <= 19)
                    return "3 Bft";
                else if (kmph <= 28)
                    return "4 Bft";
                else if (kmph <= 38)
                    return "5 Bft";
                else if (kmph <= 49)
                    return "6 Bft";
                else if (kmph <= 61)
                    return "7 Bft";
                else if (kmph <= 74)
                    return "8 Bft";
                else if (kmph <= 88)
                    return "9 Bft";
                else if (kmph <= 102)
                    return "10 Bft";
                else if (kmph <= 117)
                    return "11 Bft";
                else
                    return "12 Bft";
            } else {
                if (kmph <= 1)
                    return "0";
                else if (kmph <= 5)
                    return "1";
                else if (kmph <= 11)
                    return "2";
                else if (kmph <= 19)
                    return "3";
                else if (kmph <= 28)
                    return "4";
                else if (kmph <= 38)
                    return "5";
                else if (kmph <= 49)
                    return "6";
                else if (kmph <= 61)
                    return "7";
                else if (kmph <= 74)
                    return "8";
                else if (kmph <= 88)
                    return "9";
                else if (kmph <= 102)
                    return "10";
                else if (kmph <= 117)
                    return "11";
                else
                    return "12";
                }
            } else if (MenuDataUtils.speedUnit == 4) {
            if (inclUnit)
                formatter.format("%.0f mph", kmph*0.621371);
            else
                formatter.format("%.0f", kmph*0.621371);

            return sb.toString();
        } else {
            // Any unit index outside 0–4 logs an error and returns a placeholder instead of
            // throwing.
            Log.e(MenuDataUtils.logTag, "****** invalid speed type " + MenuDataUtils.speedUnit );
            return "???";
        }
    }

    /**
     * Formats a Celsius value with the given number of decimals, converting to Fahrenheit (× 1.8 +
     * 32) when metricUnits is false. decimals is spliced into the pattern after "%.0", so 1 gives
     * "%.01f", which means precision 1. It must not be negative.
     */
    public static String formatTemperature(double celciusValue, int decimals, boolean inclUnit) {
        StringBuilder sb = new StringBuilder();
        // A fixed English locale keeps the decimal mark a dot whatever the device setting, unlike
        // the other formatters here.
        Formatter formatter = new Formatter(sb, new Locale("en", "EN"));

        if (metricUnits) {
            // Example: 21.46 with 1 decimal gives "21.5℃"; in imperial units, 20 with 0 decimals
            // gives "68℉".
            if (inclUnit)
                formatter.format("%.0" + decimals + "f\u2103",celciusValue);
            else
                formatter.format("%.0" + decimals + "f",celciusValue);
        } else {
            if (inclUnit)
                formatter.format("%.0" + decimals + "f\u2109", celciusValue * 1.8 + 32);
            else
                formatter.format("%.0" + decimals + "f", celciusValue * 1.8 + 32);
        }

        return sb.toString();
    }



}
