/*
 * Holds the state for one frame of a weather map series and drives its loading: time keys, raster
 * tile URLs, tile bytes, and overlay data such as storms, floods, lightning, measurements, grids
 * and KML polygons. Metadata JSON arrives in stringDownloaded, which fixes currentTime and the
 * step sizes and then calls buildTileUrls. That method builds one URL per tile, and loadTiles
 * requests them through the ApiClient singleton. onTileDownloaded fills tileBytes until
 * startConstruction can hand the object to a TileImageTask. Overlay setters store their data, set
 * loaded flags and report to the activity on the UI thread through checkReady, notifyImageReady or
 * a storm-view redraw. The cancelled flag, set by cancel, makes many loaders and callbacks return
 * early, and startConstruction and loadKml lock on the same object.
 */
package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.Projection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with ApiClient as the listener for its own requests, so string, tile and overlay
 * results come back into this instance's callbacks and setters.
 */
public class MapData implements StringDownloadListener, ApiClient.Callback {

    public String type;
    public String product;

    /**
     * Counts image download failures since construction or since the last switch to
     * fallbackProduct; onImageDownloadFailed compares it with a threshold and resets it to 0 on
     * switching.
     */
    int failedDownloads=0;

    boolean ensembleFallbackTried=false;
    /**
     * Set once the fallback product's metadata has been requested after an empty result, so a
     * second empty result reports no data or no connection instead of requesting again.
     */
    boolean fallbackTried=false;
    /**
     * Product to switch to when the current one fails; onImageDownloadFailed clears it to "" after
     * one use, so a second run of failures cancels the frame.
     */
    public String fallbackProduct;
    /**
     * Written later on the UI thread by bindProjection, so it can still be null right after
     * construction.
     */
    private Projection projection;
    /**
     * Prefix of every tile and ensemble URL built here; the copy constructor carries it over.
     */
    String baseUrl = "https://api.kachelmannwetter.com/v01/";
    /**
     * Set by buildTileUrls to the product or model key that went into the tile URLs.
     */
    public String layerName;

    AirPollutionMeasurement[] airPollution;
    Variants variants;
    Grid grid;
    private String logTag ="pflotshandroid";
    /**
     * Polygons from the KML request type; getLegend searches them after the grid and kml2Polygons.
     */
    public ArrayList kmlPolygons;
    /**
     * Polygons from the KML2 request type; getLegend searches these before kmlPolygons.
     */
    public ArrayList kml2Polygons;
    /**
     * Isolines loaded by loadKml from the linekml URL and stored through onKmlPolygons.
     */
    public ArrayList lines;
    /**
     * Time of this frame. setBaseTime replaces it with a UTC copy, and stringDownloaded may
     * replace it or move it onto the metadata time grid; buildTileUrls and loadVariants need it
     * non-null.
     */
    public  Calendar currentTime;
    Observation[] observations;
    TropicalStorm[] tropicalStorms;
    /**
     * These four bounds map coordinates to grid units in setLightnings: x runs from 0 at endLng to
     * gridWidth at originLng, and y from 0 at originLat to gridHeight at endLat.
     */
    public double originLat;
    public double originLng;
    public double endLat;
    public double endLng;
    public double timeShift;
    public double latitude;
    public double longitude;
    public double cellWidth;
    public double cellHeight;
    public double scale;
    public double zoomFactor;
    public int gridWidth;
    public int gridHeight;
    /**
     * Step between observed frames in minutes, taken from the gap between the two newest metadata
     * entries.
     */
    public int stepMinutes;
    /**
     * Step between forecast frames; alignTime falls back to 60 when it is 0 or negative.
     */
    public int forecastStepMinutes;
    public int offset;
    public int zoomLevel;
    /**
     * Tile rows and columns are numbered from these starts, so tile (tx, ty) is fetched at
     * (tileStartX + tx, tileStartY + ty) on zoomLevel.
     */
    public int tileStartY;
    public int tileStartX;
    /**
     * The tile grid has rowCount by columnCount tiles, and buildTileUrls makes one URL for each.
     */
    public int rowCount;
    public int columnCount;
    public String floodUrl;
    /**
     * A failed storm, flood or lightning URL that contains retryFromTime is retried once with it
     * replaced by retryToTime.
     */
    String retryFromTime;
    String retryToTime;
    /**
     * Shared by reference with every copy made by the copy constructor.
     */
    int[] xIndices;
    int[] yIndices;
    public String symbolUrl;
    public String pollutionUrl;
    /**
     * Slot of this frame in the activity's series, passed back with each imageIsReady call.
     */
    int imageIndex;
    Lightning[] lightnings;
    public String stormUrl;

    public String lightningUrl;
    Storm[] storms;
    Flood[] floods;
    /**
     * When set, the frame is drawn from KML overlays: buildTileUrls loads overlays instead of
     * tiles, and checkReady hands the frame to the storm view.
     */
    boolean useKmlOnly;
    Measurement[] measurements;
    public Calendar forecastBase;
    public Calendar forecastStart;
    public Calendar forecastEnd;
    public String forecastProduct;
    public String hailProduct;
    public String modelName;
    /**
     * Marks products whose pixel colours are read back through the radar legend; checkReady also
     * counts such frames as ready without overlays.
     */
    boolean rasterLegend;
    /** Set when the lead time shown was lowered by 3 h to the model's 6-hourly steps. */
    public boolean forecastHourShifted;

    /**
     * Formats the time in UTC as yyyy/MM/dd/HHmm for use as a path segment, after flooring it to a
     * multiple of roundToMins since the epoch. With roundToMins = 5, 10:07 becomes 10:05 and the
     * key ends in /1005; 0 leaves the time unrounded, and null gives "".
     */
    public static String toRoundedTimeKey(Calendar cal, int roundToMins){
        if(cal == null)
            return "";
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf;
        sdf =  new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US);
        sdf.setTimeZone(tz);
        long dt = cal.getTimeInMillis();

        if(roundToMins != 0) {
            // The long literal makes the final multiplication long, so the slot length in
            // milliseconds is computed as a long.
            long slotTime = roundToMins * 60 * 1000L;
            dt -= dt % slotTime;
        }
        Date d = new Date(dt);
        return sdf.format(d);
    }


    /**
     * A null slot is a tile still being downloaded; an empty list counts as complete, so the
     * method returns true before any tile exists.
     */
    private boolean allTilesLoaded(){
        for(int k=0 ; k<tileBytes.size() ; k++){
            if(tileBytes.get(k)==null)
                return false;
        }
        return true;
    }

    boolean kmlLoaded;
    boolean isCached;
    boolean ensembleLoaded;
    boolean floodsLoaded;
    boolean stormsLoaded;
    boolean lightningsLoaded;
    boolean measurementsLoaded;
    boolean airPollutionLoaded;
    boolean loadingDone;
    boolean forecastReady;
    public int tileCount;
    /**
     * Index k holds the URL of tile columnCount*y+x; buildTileUrls replaces the list and
     * checkReady sets it to null once the frame is reported ready.
     */
    List tileUrls = Collections.synchronizedList(new ArrayList());
    /**
     * Parallel to tileUrls by index. loadTiles adds one slot per URL and onTileDownloaded fills a
     * slot by index later.
     */
    ArrayList tileBytes = new ArrayList();
    /**
     * Set under the object's lock in startConstruction so a second caller does not start another
     * TileImageTask.
     */
    public boolean constructing = false;
    MapsActivity activity;
    boolean mapReady;
    /**
     * Encoded image of the assembled frame; getBitmap and getValueAt decode it again on each call.
     */
    private byte[] imageBytes;

    /**
     * Takes the grid's corner coordinates and pixel size, leaves the overlay URLs empty rather
     * than null, and requests the map projection.
     */
    public MapData(MapsActivity mapsActivity, String mapType, LatLng origin, LatLng end, int width, int height, int index){
        activity = mapsActivity;
        originLat = origin.latitude;
        originLng = origin.longitude;
        endLat = end.latitude;
        endLng = end.longitude;
        gridWidth = width;
        gridHeight = height;
        type = mapType;
        imageIndex = index;
        stormUrl = "";
        floodUrl="";
        lightningUrl = "";
        lightnings = null;
        storms = null;
        bindProjection();
    }

    /**
     * Starts a new frame at another index with the source's grid, tile layout, product and
     * forecast settings. Calendars and index arrays are the same objects as the source's, so
     * changing one changes both. Overlay data other than observations is not copied, and neither
     * is currentTime, which must be set before tiles are built.
     */
    public MapData(MapData source, int index){
        forecastEnd = source.forecastEnd;
        forecastStart = source.forecastStart;
        xIndices = source.xIndices;
        yIndices = source.yIndices;
        activity = source.activity;
        imageIndex = index;
        originLat = source.originLat;
        originLng = source.originLng;
        endLat = source.endLat;
        endLng = source.endLng;
        timeShift = source.timeShift;
        latitude = source.latitude;
        longitude = source.longitude;
        cellWidth = source.cellWidth;
        cellHeight = source.cellHeight;
        scale = source.scale;
        zoomFactor = source.zoomFactor;
        gridWidth = source.gridWidth;
        gridHeight = source.gridHeight;
        stepMinutes = source.stepMinutes;
        forecastStepMinutes = source.forecastStepMinutes;
        offset = source.offset;
        zoomLevel = source.zoomLevel;
        tileStartY = source.tileStartY;
        tileStartX = source.tileStartX;
        rowCount = source.rowCount;
        columnCount = source.columnCount;
        type = source.type;
        baseUrl = source.baseUrl;
        product = source.product;
        fallbackProduct = source.fallbackProduct;
        stormUrl = source.stormUrl;
        floodUrl = source.floodUrl;
        lightningUrl = source.lightningUrl;
        forecastBase = source.forecastBase;
        forecastProduct = source.forecastProduct;
        hailProduct = source.hailProduct;
        modelName = source.modelName;
        rasterLegend = source.rasterLegend;
        useKmlOnly = source.useKmlOnly;
        observations = source.observations;
        lightnings = null;
        storms = null;
        bindProjection();
    }

    /**
     * Posted to the UI thread because it is reached from download callbacks, and imageIsReady
     * works on the activity.
     */
    public void notifyImageReady(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.imageIsReady(imageIndex, true);
            }
        });
    }

    /**
     * buildKmlImageUrls returns a main KML URL, a grid URL and a second KML URL in that order, and
     * any of them may be null.
     */
    public void loadOverlays(){
        String[] urls = MenuDataUtils.buildKmlImageUrls(this);
        if(urls==null){
            return;
        }
        String urlKml = urls[0];
        String gridUrl = urls[1];
        String secondKmlUrl = urls[2];
        if(urlKml!=null){
            loadKml(urlKml, DownloadRequest.RequestType.KML);
            // Set after the first KML request, so setGrid and setTropicalStorms do not report the
            // frame again: the KML callback already does.
            kmlLoaded = true;
        }
        if(secondKmlUrl !=null){
            loadKml(secondKmlUrl, DownloadRequest.RequestType.KML2);
        }
        if(gridUrl !=null) {
            // For this model name the grid URL holds storm tracks, so it is read as tropical
            // storms rather than as a grid; modelName must be non-null whenever a grid URL is
            // present.
            if (modelName.equals("ENSEMBLE_TRACK")){
                loadTropicalStorms(gridUrl);
            }
            else {
                loadGrid(gridUrl);
            }
            ensembleLoaded = true;
        }
        // The symbol and pollution layers are refreshed only for the frame at index
        // nrOfHistoryImages and only under the app name checked here.
        if(activity!= null &&
                activity.getString(R.string.appName).equals("Pflotsh ECMWF") &&
                imageIndex==activity.nrOfHistoryImages){
            MenuDataUtils.updateSymbolLayer(this);
            MenuDataUtils.updatePollutionLayer(this);
        }

    }

    /**
     * Even-odd ray test. Each edge whose ends lie on opposite sides of the point's latitude gets
     * its crossing longitude interpolated, and the result flips when the point is west of it. For
     * the square with corners at 0 and 2 and the point (1,1), only the edge at longitude 2 is
     * crossed, so one flip means inside. The straddle test keeps the divisor non-zero, and an
     * empty polygon returns false.
     */
    public static boolean containsPoint(LatLng point, Polygon pol){
        int j=pol.lat.length-1;
        boolean oddNodes = false;

        for (int i=0; i<pol.lat.length; i++) {
            if (pol.lat[i]>point.latitude != pol.lat[j]>point.latitude) {
                if (point.longitude < (pol.lon[j]-pol.lon[i])*(point.latitude-pol.lat[i])/(pol.lat[j]-pol.lat[i])+pol.lon[i]) {
                    oddNodes=!oddNodes;
                }
            }
            j=i;
        }
        return oddNodes;
    }

    /**
     * Requests every tile in URL order. getImage may return the bytes at once or null while a
     * download is pending, and in that case onTileDownloaded later fills the slot at the same
     * index.
     */
    private void loadTiles(){
        tileBytes = new ArrayList();
        if(tileUrls ==null)
            return;
        try {
            for (int k = 0; k < tileUrls.size(); k++) {
                byte[] buffer = ApiClient.getInstance().getImage(k, (String) tileUrls.get(k), this);

                tileBytes.add(buffer);
            }
        }
        catch(NullPointerException e){
            return;
        }
        // Covers the case where every tile came back at once, since no onTileDownloaded call would
        // then arrive to start construction.
        startConstruction();
    }

    /**
     * Same UTC flooring as toRoundedTimeKey, but in yyyy-MM-dd HH:mm:ss form.
     */
    public static String toDateTimeString(Calendar cal, int roundToMins){
        if(cal == null)
            return "";
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf;
        sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(tz);
        long dt = cal.getTimeInMillis();

        if(roundToMins != 0) {
            long slotTime = roundToMins * 60 * 1000L;
            dt -= dt % slotTime;
        }
        Date d = new Date(dt);
        return sdf.format(d);
    }

    /**
     * Set only by cancel. Many loaders, setters and startConstruction return early once it is
     * true.
     */
    boolean cancelled;


    public void loadTropicalStorms(String url){
        if(cancelled||activity == null)
            return;
        // A non-null result is applied at once; otherwise nothing is stored here.
        TropicalStorm[] data = ApiClient.getInstance().getTropicalStorms(this, url);
        if(data!=null){
            setTropicalStorms(data);
        }
    }

    /**
     * The grid is stored even when KML was requested, because getLegend reads it; the frame is
     * reported ready only when no KML was requested.
     */
    public void setGrid(Grid g){
        if(cancelled||activity == null)
            return;
        grid = g;
        if(kmlLoaded || grid==null)
            return;
        notifyImageReady();
    }

    /**
     * The threshold is half the tile count, rounded down, or 5 when there is no URL list. With 12
     * tiles, the 7th failure acts. Without a fallback the frame is cancelled. Otherwise the
     * fallback becomes the product and is cleared, and its metadata is requested, which leads back
     * to buildTileUrls through stringDownloaded.
     */
    public void onImageDownloadFailed(int index, String url){

        failedDownloads++;
        Log.e(logTag, "Image download failed: " + url + " ; Nr of failed Downloads: " + failedDownloads);

        // Decide to retry with alternative download
        int maxTiles = 5;
        if(tileUrls !=null)
            maxTiles = tileUrls.size()/2;
        if(failedDownloads>maxTiles) {
            Log.e(logTag, "Image download failed >" + maxTiles + " times; Alternative or invalid");
            if(fallbackProduct == null || fallbackProduct.equals("")) {
                Log.e(logTag, "Invalidating because of: " + url);
                cancel();
            } else {
                Log.e(logTag, "Trying alternative");
                failedDownloads = 0;
                product = fallbackProduct;
                fallbackProduct = "";
                requestMetadata("metaData", metadataUrl + product);
            }
        }
    }

    /**
     * Fills the slot for this index and tries construction; only the call that completes the last
     * slot gets past allTilesLoaded.
     */
    public void onTileDownloaded(int index, String url, byte[] data) {
        if(cancelled)
            return;
        tileBytes.set(index, data);
        startConstruction();
    }

    /**
     * The flag stops later callbacks from storing data, and cancelRequests drops this listener's
     * pending ApiClient requests.
     */
    public void cancel() {
        cancelled = true;
        ApiClient.getInstance().cancelRequests(this);
    }

    /**
     * The retry only happens while the URL still contains retryFromTime, so a rewritten URL does
     * not retry again unless retryToTime itself contains retryFromTime.
     */
    public void onLightningDownloadFailed(String url){
        Log.e(logTag, "Lightning download failed, lets try 5 min earlier");
        if(retryFromTime!=null && retryToTime != null && url.contains(retryFromTime)){
            String newUrl = url.replace(retryFromTime,retryToTime);
            loadLightnings(newUrl);
        }
    }

    /**
     * Keeps only strikes inside the grid plus a 20-unit margin. With gridWidth 400, originLng 20
     * and endLng 0, longitude 10 gives x = 200 and is kept, while longitude -2 gives x = -40 and
     * is dropped. A null array is stored as null but still counts as loaded.
     */
    public void setLightnings(Lightning[] lightnings) {
        if (lightnings == null) {
            this.lightnings = null;
        } else {
            List<Lightning> list = Arrays.asList(lightnings);
            ArrayList<Lightning> lightningArrayList = new ArrayList<>();
            for (Lightning li : list) {
                double x = gridWidth * (li.lon - endLng) / (originLng - endLng);
                double y = gridHeight * (originLat - li.lat) / (originLat - endLat);
                if (x < -20 || x > gridWidth + 20 || y < -20 || y > gridHeight + 20)
                    continue;
                lightningArrayList.add(li);
            }
            this.lightnings = new Lightning[lightningArrayList.size()];
            this.lightnings = lightningArrayList.toArray(this.lightnings);
        }
        lightningsLoaded = true;
        checkReady();
    }

    /**
     * Measurements are stored even after cancel. With a product set the storm view is redrawn;
     * with no product the measurements are the frame, so it is reported ready.
     */
    public void setMeasurements(Measurement[] measurements) {
        if(activity == null)
            return;
        this.measurements = measurements;
        measurementsLoaded = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String currentProduct = product;
                if(currentProduct!=null&&!currentProduct.isEmpty())
                    activity.redrawStormView();
                else
                    activity.imageIsReady(imageIndex, true);
            }
        });
    }
    /**
     * Observation-only frames are ready as soon as observations arrive.
     */
    public void setObservations(Observation[] obs) {
        if(cancelled || activity == null)
            return;
        observations = obs;
        notifyImageReady();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Construction is retried after 200 ms.
     */
    public void scheduleRedraw() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                startConstruction();
            }
        }, 200);
    }

    public void setImageBytes(byte[] bytes){
        imageBytes = bytes;
    }

    /**
     * Makes buildTileUrls choose forecast tile URLs when forecastBase and forecastProduct are also
     * set.
     */
    public void markForecastReady(){
        forecastReady = true;
    }



    /**
     * Moves ct forward to the first forecast step at or after it, counting from forecastBase. With
     * the base at 12:00, a 60-minute step and ct at 14:20, cal steps 13:00, 14:00, 15:00 and ct
     * becomes 15:00; a time already on a step stays unchanged.
     */
    public void alignTime(Calendar ct){
        Calendar cal = Calendar.getInstance();
        if(ct==null)
            ct = cal;
        cal.setTimeInMillis(ct.getTimeInMillis());
        if(ct.before(forecastBase)){ // set forecast to midnight of current day
            // Floors to midnight UTC by dividing epoch milliseconds by 86,400,000. This changes
            // forecastBase in place, and copies made by the copy constructor share it.
            forecastBase.setTimeInMillis((ct.getTimeInMillis() / (24 * 3600 * 1000)) * 24 * 3600 * 1000);
        }
        if(forecastBase!=null) {
            cal.setTimeInMillis(forecastBase.getTimeInMillis());
        }
        long step = forecastStepMinutes;
        if(step <=0)
            step = 60;
        long millisDifference = cal.getTimeInMillis()-ct.getTimeInMillis();
        while(millisDifference < 0) {
            cal.add(Calendar.MILLISECOND, (int) (step * 60000));
            millisDifference += step * 60000;
        }
        ct.setTimeInMillis(cal.getTimeInMillis());
    }

    /**
     * Builds and loads tile URLs unless the frame type needs no tiles. The source is chosen per
     * tile in this order: a forecast layer when forecastReady with base and product set, then the
     * hail layer when the activity shows hail, then product-specific raster layers. Every branch
     * needs currentTime to be set.
     */
    public void buildTileUrls(){
        if(type.equals("observations")) {
            notifyImageReady();
            return;
        }
        if(product == null)
            return;

        if (useKmlOnly) {
            loadOverlays();
            return;
        }
        tileUrls = new ArrayList();
        String stikey;

        tileCount = 0;
        // URLs are added row by row, so the index of each URL in tileUrls is the index
        // columnCount*y+x at which TileImageTask draws that tile.
        for (int ty = 0; ty < rowCount; ty++) {
            for(int tx=0 ; tx<columnCount ; tx++) {
                String url = "";

                if ((forecastReady && forecastBase != null && forecastProduct != null)) {
                    // For the two model prefixes tested here the lead time is given in whole
                    // hours, otherwise in minutes. With the base at 06:00 and currentTime 09:30,
                    // leadHours is 3 (truncated) and leadMinutes is 210.
                    if (forecastProduct.startsWith("ICON_D2") || forecastProduct.startsWith("ECMWF")) {
                        long baseMillis = forecastBase.getTimeInMillis();
                        long currentMillis = currentTime.getTimeInMillis();
                        long leadHours;
                        leadHours = (currentMillis - baseMillis) / (3600 * 1000);
                        url = baseUrl+"rasterlayermodel/" + forecastProduct + "/"
                                + modelName + "/" + toTimeKey(forecastBase) + "/fchours/" + leadHours
                                + "/tiles/plate512a/" + zoomLevel
                                + "/" + (tileStartX + tx)
                                + "/" + (tileStartY + ty);
                    } else {
                        long baseMillis = forecastBase.getTimeInMillis();
                        long currentMillis = currentTime.getTimeInMillis();
                        int leadMinutes;
                        leadMinutes = (int) ((currentMillis - baseMillis) / (60 * 1000));
                        url = baseUrl+"rasterlayerfc/" + forecastProduct + "/"
                            + toTimeKey(forecastBase) + "/fcminutes/" + leadMinutes
                            + "/tiles/plate512a/" + zoomLevel
                            + "/" + (tileStartX + tx)
                            + "/" + (tileStartY + ty);
                    }
                    layerName = forecastProduct;
                }else if (activity.showHail) {
                    url = baseUrl+"rasterlayer/" + hailProduct + "/"
                            + toTimeKey(currentTime)
                            + "/tiles/plate512a/" + zoomLevel
                            + "/" + (tileStartX + tx)
                            + "/" + (tileStartY + ty);
                    layerName = hailProduct;
                    // For this hail product prefix the first URL is replaced by a parameter-layer
                    // URL ending in /nocont.
                    if(hailProduct != null && hailProduct.startsWith("RADARFRA_PRO_3D")) {
                        url = baseUrl+"rasterlayerparam/" + hailProduct + "/"
                                + toTimeKey(currentTime)
                                + "/tiles/plate512a/" + zoomLevel
                                + "/" + (tileStartX + tx)
                                + "/" + (tileStartY + ty)+"/nocont";
                    }
                }
                else {
                    if (product.startsWith("RADAR_EU_MERGED")) {
                        url = baseUrl+"rasterlayerparam/" + product + "/"
                                + modelName + "/" + toTimeKey(currentTime)
                                + "/tiles/plate512a/" + zoomLevel
                                + "/" + (tileStartX + tx)
                                + "/" + (tileStartY + ty);
                        layerName = modelName;
                    } else if ((product.startsWith("RADARPR") &&
                            modelName != null && !modelName.equals(""))
                            || product.startsWith("WRF_GER_MESO/WIWWsfc2")) {
                        url = baseUrl+"rasterlayerparam/" + modelName + "/"
                            + toTimeKey(currentTime)
                            + "/tiles/plate512a/" + zoomLevel
                            + "/" + (tileStartX + tx)
                            + "/" + (tileStartY + ty);
                        layerName = modelName;
                    } else {
                        stikey = product;
                        if (type.equals("sat")) {
                            // Day means the current whole hour lies strictly between the sunrise
                            // and sunset hours from computeSunTime at the frame's latitude and
                            // longitude; turning off visibleSatelliteByDay forces night.
                            double sunrise = MenuDataUtils.computeSunTime(
                                    currentTime, latitude, longitude, true);
                            double sunset = MenuDataUtils.computeSunTime(
                                    currentTime, latitude, longitude, false);
                            double hour = currentTime.get(Calendar.HOUR_OF_DAY);
                            boolean day = hour > sunrise && hour < sunset;
                            if (!MenuDataUtils.visibleSatelliteByDay)
                                day = false;
                            // at night, switch daylight products to their infrared variants
                            if (!day) {
                                stikey = stikey.replace("_HRVCOL_", "_IRCTH_");
                                stikey = stikey.replace("_HRV_", "_IRCTH_");
                                // "_RGB_" must be replaced before "_RGB": in the other order
                                // "X_RGB_EU" would become "X_IR_EU" instead of "X_IRCTH_EU".
                                stikey = stikey.replace("_RGB_", "_IRCTH_");
                                stikey = stikey.replace("_RGB", "_IR");
                                stikey = stikey.replace("_COLWORLD", "_IRCTH");
                                // These prefix checks replace the whole key after the substring
                                // replacements; for the HIM_ keys, latitude 0 or below selects the
                                // southern variant.
                                if (stikey.startsWith("GOES16EK")) {
                                    stikey = "GOES16EK_WORLD_IRCTH";
                                }
                                else if (stikey.startsWith("GOES16")) {
                                    stikey = "GOES16_CONUS_14";
                                }
                                else if (stikey.startsWith("HIM_") && stikey.endsWith("_RED")){
                                    if(latitude > 0.0){
                                        stikey = "HIM_NORTH_IR";
                                    }
                                    else{
                                        stikey = "HIM_SOUTH_IR";
                                    }
                                }
                            }
                        }
                        url = baseUrl+"rasterlayer/" + stikey + "/"
                                + toTimeKey(currentTime)
                                + "/tiles/plate512a/" + zoomLevel
                                + "/" + (tileStartX + tx)
                                + "/" + (tileStartY + ty);
                        layerName = stikey;
                    }

                }
                if(tileUrls != null){
                    tileUrls.add(url);
                }
            }
        }
            // Tiles are requested only after every URL is in the list, so slot indices line up
            // with URL indices.
            loadTiles();
    }

    /**
     * Copies the instant into a new UTC calendar, so later changes to ct do not move currentTime;
     * null leaves currentTime as it was.
     */
    public void setBaseTime(Calendar ct) {
        if(ct!=null){
            currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            currentTime.setTime(ct.getTime());
        }
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = stepMinutes;
        forecastStepMinutes = stepMinutes;
    }

    /**
     * Same single retry as onLightningDownloadFailed, for storm data.
     */
    public void onStormDownloadFailed(String url){
        Log.e(logTag, "Storm download failed, lets try 5 min earlier");
        if(retryFromTime!=null && retryToTime != null && url.contains(retryFromTime)){
            String newUrl = url.replace(retryFromTime,retryToTime);
            loadStorms(newUrl);
        }
    }
    /**
     * Storms are one of the three overlays that checkReady waits for on product types that need
     * overlays.
     */
    public void setStorms(Storm[] storms) {
        if(cancelled || activity == null)
            return;
        this.storms = storms;
        stormsLoaded = true;
        checkReady();
    }

    /**
     * Reports the frame ready only when no KML was requested, since the KML callback reports it
     * otherwise.
     */
    public void setTropicalStorms(TropicalStorm[] data) {
        if(cancelled || activity == null) {
            return;
        }
        this.tropicalStorms = data;
        if(kmlLoaded || data==null)
            return;
        notifyImageReady();
    }

    /**
     * Stores polygons by request type. Each arrival with either list present reports the frame
     * again, so a frame with both KML types is reported twice.
     */
    @Override
    public void onKmlPolygonsTyped(ArrayList polygons, DownloadRequest.RequestType requestType) {
        if(cancelled || activity == null)
            return;
        if(requestType == DownloadRequest.RequestType.KML)
            kmlPolygons = polygons;
        else if (requestType == DownloadRequest.RequestType.KML2)
            kml2Polygons = polygons;
        if(kmlPolygons!=null||kml2Polygons!=null) {
            notifyImageReady();
        }
    }

    @Override
    public void onKml2Polygons(ArrayList polygons) {
        if(cancelled || activity == null)
            return;
        kml2Polygons = polygons;
        if(polygons!=null) {
            notifyImageReady();
        }
    }

    /**
     * Once variants are stored, loadVariants returns early for this object.
     */
    public void setVariants(Variants v) {
        if(cancelled || activity == null)
            return;
        variants = v;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.redrawStormView();
            }
        });
    }

    /**
     * These polygons are stored as isolines in lines, not as legend polygons.
     */
    @Override
    public void onKmlPolygons(ArrayList polygons) {
        if(cancelled || activity == null)
            return;
        lines = polygons;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.redrawStormView();
            }
        });
    }

    /**
     * The projection is read inside a UI-thread runnable because GoogleMap must be used from the
     * main thread, so the field is set only some time after this returns.
     */
    public void bindProjection() {
        if(activity==null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                projection = activity.mMap.getProjection();
            }
        });
    }

    /**
     * Stored even after cancel. Same reporting rule as setMeasurements: redraw with a product,
     * report ready without one.
     */
    public void setAirPollution(AirPollutionMeasurement[] data) {
        if(activity == null)
            return;
        this.airPollution = data;
        airPollutionLoaded = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String currentProduct = product;
                if(currentProduct!=null&&!currentProduct.isEmpty())
                    activity.redrawStormView();
                else
                    activity.imageIsReady(imageIndex, true);
            }
        });
    }
    /**
     * Reports the frame ready once its type needs nothing more. product must be non-null, and an
     * empty product counts as ready at once.
     */
    public void checkReady(){
        // A model frame shows as soon as its KML is in, so the overlays that arrive later are
        // handed to the view while it shows this frame.
        if(useKmlOnly) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the frame the activity is panned to is pushed to the storm view; other
                    // frames keep their overlays until shown.
                    if(activity.getPflotshImageForIndex(activity.panIndex) == MapData.this)
                        activity.setUpStormView(MapData.this);
                }
            });
            return;
        }
        if(product.equals("")||
           (loadingDone && !cancelled && (type.equals("sat")
                    || type.equals("RADARPR")
                    || type.equals("WRF_GER_MESO/WIWWsfc2")
                    || product.equals("RADAR_EU_MERGED")
                    || forecastReady || rasterLegend
            || (stormsLoaded && floodsLoaded && lightningsLoaded)))) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.imageIsReady(imageIndex, true);
                }
            });
            // The URL list is dropped once the frame is reported; a later loadTiles call then
            // finds it null and returns.
            tileUrls = null;
        }
    }

    public byte[] toPngBytes(Bitmap bitmap){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }
    /**
     * Reached from loadTiles, each tile callback and scheduleRedraw. The lock makes the checks and
     * the setting of constructing one step, so only one TileImageTask starts per frame.
     */
    public void startConstruction(){
        synchronized (this){
            if(cancelled){
                return;
            }
            if(loadingDone || !allTilesLoaded())
                return;
            if(constructing) {
                Log.e(logTag, "Already constructing ... ");
                return;
            }
            constructing = true;
            new TileImageTask(this).execute((Void)null);
        }
    }

    /**
     * BitmapFactory returns null when the bytes cannot be decoded.
     */
    public Bitmap decodeBitmap (byte[] buffer){
        InputStream is;
        is = new ByteArrayInputStream(buffer);
        return BitmapFactory.decodeStream(is);
    }


   /**
    * Fetches ensemble variants for one coordinate from the 6-hourly run at or before currentTime.
    * For a key ending in /1430, datePath keeps everything before 1430, the hour 14 is floored to
    * 12, and the URL uses 1200. currentTime must be set: a null time gives an empty key, and the
    * substring call then throws.
    */
   public void loadVariants(double lat, double lng){
       if(variants!=null)
           return;
        String datePath = toTimeKey(currentTime);
        datePath = datePath.substring(0, datePath.length()-4);
        // ensemble runs start every 6 hours
        int runHour = Integer.parseInt(toTimeKey(currentTime).substring(datePath.length(), datePath.length()+2));
        runHour = runHour - runHour % 6;
        String url = baseUrl+"ensemble/" + product + "/"+modelName
                    + "/" + datePath + String.format("%02d",runHour) + "00"
                    +  "/coordinates/" + lat + "/" + lng;
        Log.v(logTag, "Variants " + url);
        ApiClient.getInstance().requestVariants(this, url);
    }
    /**
     * Same single retry as onLightningDownloadFailed, for flood data.
     */
    public void onFloodDownloadFailed(String url){
        Log.e(logTag, "Flood download failed, lets try 5 min earlier");
        if(retryFromTime!=null && retryToTime != null && url.contains(retryFromTime)){
            String newUrl = url.replace(retryFromTime,retryToTime);
            loadFloods(newUrl);
        }
    }


    /**
     * Floods are one of the three overlays checkReady waits for.
     */
    public void setFloods(Flood[] floods) {
        if(cancelled || activity == null)
            return;
        this.floods = floods;
        floodsLoaded = true;
        checkReady();
    }
    public void loadAirPollution(String url){
        if(cancelled || activity == null)
            return;
        AirPollutionMeasurement[] loadedAirPollution = ApiClient.getInstance().getAirPollutionMeasurements(this, url);
        if(loadedAirPollution!=null){
            setAirPollution(loadedAirPollution);
        }

    }

    /**
     * Decodes again on every call; nothing is cached.
     */
    public Bitmap getBitmap(){

        if(imageBytes==null)
            return null;
        return decodeBitmap(imageBytes);
    }

    /**
     * On OutOfMemoryError, clears the ApiClient cache, waits one second and tries once more. A
     * second OutOfMemoryError, an interrupt during the wait, any other exception or null input all
     * give null.
     */
    public Bitmap decodeSafely(byte[] pngFile){
        Bitmap ret = null;
        if(pngFile==null) {
            Log.e(logTag, "BitmapBytes are null");
            return null;
        }
        try {
            ret = BitmapFactory.decodeByteArray(pngFile, 0, pngFile.length);
        } catch (OutOfMemoryError e) {
            Log.e(logTag, "Out of memory, clearing cache");
            ApiClient.getInstance().clearCache();
            try {
                Thread.sleep(1000);
                ret = BitmapFactory.decodeByteArray(pngFile, 0, pngFile.length);
            } catch (OutOfMemoryError err) {
                Log.e(logTag, "Problems clearing cache ... ");
                ret = null;
            } catch (InterruptedException err) {
                err.printStackTrace();
            }

        } catch(Exception e){
            Log.e(logTag, "Exception while decoding byte array");
            return null;
        }
        return ret;
    }
    /**
     * Reads the colour under a screen point and turns it into legend text, or "???" when there is
     * no image, the point is outside it or the colour has no value.
     */
    public String getValueAt(Point pt){
        try {
            Bitmap b = null;
            if(imageBytes==null)
                return "???";
            b = decodeBitmap(imageBytes);
            int[] pixels = new int[b.getHeight() * b.getWidth()];
            // Converts screen pixels to image pixels by density. This changes the caller's Point.
            pt.y /= activity.density;
            pt.x /= activity.density;
            b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            // Only x is range-checked; with x in range, a y outside the image puts the index
            // outside the array, and the catch below returns "???".
            if (pt.x < 0 || pt.x >= b.getWidth())
                return "???";
            int pixel = pixels[pt.y * b.getWidth() + pt.x];
            int red, green, blue;
            red = Color.red(pixel);
            green = Color.green(pixel);
            blue = Color.blue(pixel);
            if (rasterLegend) {
                return MenuDataUtils.getRadarLegendText(red, green, blue, product, activity);
            }
            else if (product.equals("RADARPR")) {
                return MenuDataUtils.getDopplerSpeedText(activity, red, green, blue);
            }
            else if (product.equals("WRF_GER_MESO/WIWWsfc2")) {
                return activity.getLocalizedString(MenuDataUtils.getSignificantWeatherClass(red, green, blue));
            } else {
                // colorToIndex reports no coverage as -1000 or below and no data as -999; any
                // other index is turned into a rain rate.
                int index = MenuDataUtils.colorToIndex(red, green, blue);
                if (index <= -1000)
                    return activity.getString(R.string.noCoverage);
                else if (index <= -999)
                    return activity.getString(R.string.noData);
                else {
                    double rainrate = MenuDataUtils.indexToRainRate(product, modelName, index);
                    if (rainrate < 0)
                        return "???";
                    // Rates below 10 mm/h get one decimal and higher ones none. Imperial output
                    // divides by 25.4 mm per inch, so 2.54 mm/h shows as ~ 0.10 in/h.
                    if (MenuDataUtils.metricUnits) {
                        if (rainrate < 10.0)
                            return String.format("~ %.1f mm/h", rainrate);
                        else
                            return String.format("~ %.0f mm/h", rainrate);
                    } else
                        return String.format("~ %.2f in/h", rainrate / 25.4f);
                }
            }
        }
        catch(IndexOutOfBoundsException e){
            return "???";
        }
    }

    public void loadFloods(String url) {
        if(cancelled || activity == null)
            return;
        Flood[] loadedFloods = ApiClient.getInstance().getFloods(this, url);
        if(loadedFloods !=null){
            setFloods(loadedFloods);
        }
    }

    public void loadGrid(String url) {
        if (cancelled || activity == null)
            return;
        Grid g = ApiClient.getInstance().getGrid(this, url);
        if (g != null) {
            setGrid(g);
        }
    }

    /**
     * Looks up legend text at a point. The grid comes first when there is no KML or the model is
     * combi2 or combi4; KML2 polygons are searched next and KML polygons last, each only while the
     * result is still "" or "???".
     */
    public String getLegend(LatLng latLng) {
        if(kmlPolygons==null && grid == null)
            return "???";

        String result="???";
        if(grid != null && (kmlPolygons ==null||
                modelName != null && (modelName.equals("combi2")||modelName.equals("combi4")))) {
            double r = grid.getVal(latLng.latitude, latLng.longitude);
            // Values above 0.11 become "significant" plus the truncated value, so 3.7 gives
            // "significant3"; lower values give "".
            if (r > 0.11) {
                result = "significant" + (int) r;
            }
            else
                result = "";
        }
        if(kml2Polygons!=null && (result.equals("")||result.equals("???"))) {
            for (Polygon pol : (ArrayList<Polygon>) kml2Polygons) {
                // The loop does not stop at the first hit, so the last containing polygon wins.
                if (containsPoint(latLng, pol)) {
                    result = pol.decodeLegend(modelName);
                }
            }
        }
       if(kmlPolygons != null && (result.equals("")||result.equals("???"))) {
            for (Polygon pol : (ArrayList<Polygon>) kmlPolygons) {
                if (containsPoint(latLng, pol)) {
                    // modelName must be non-null here; combi4 is looked up under the LMCDCsfc100
                    // legend.
                    result = pol.decodeLegend(modelName.replace("combi4","LMCDCsfc100"));
                }
            }
        }
        return result;
    }
    public static String toTimeKey(Calendar cal){
        return toRoundedTimeKey(cal, 0);
    }

    /**
     * Re-binds before returning. The projection is set later on the UI thread, so it can be null or
     * stale at this point.
     */
    public Projection getProjection() {
        bindProjection();
        return projection;
    }

    public void loadStorms(String url) {
        if(cancelled || activity == null)
            return;
        Storm[] loadedStorms  = ApiClient.getInstance().getStorms(this, url);
        if(loadedStorms !=null){
            setStorms(loadedStorms);
        }
    }


    /**
     * The product name is appended to this prefix to form the timeseries metadata URL.
     */
    String metadataUrl = "https://api.kachelmannwetter.com/v01/metadata/timeseries/";

    public void requestMetadata(String requestKey, String urlString){
        // Rewrites each combi model name in the URL to the name whose metadata is requested; the
        // answer arrives in stringDownloaded under requestKey.
        String changedURL = urlString.replace("combi1", "prec01wrfalps").
                replace("combi2", "LMCDCsfc100")
                .replace("combi4", "LMCDCsfc100")
                .replace("combi3", "PRMSLmsl");
        Log.d(logTag, "Requesting Metadata: " + changedURL);
        ApiClient.getInstance().requestString(this, requestKey, changedURL);

    }

    /**
     * Handles three request keys: metaData sets the current frame time and step, fmetaData sets
     * the forecast base, and fumetaData sets up a forecast-only series and counts its frames.
     */
    @Override
    public void stringDownloaded(DownloadRequest request, String result) {
        Log.d(logTag, "String downloaded: " + request.url + " : " + result);
        String key = request.key;
        if(key.equals("metaData")) {

            // A result of five characters or fewer, such as "[]", is treated as having no
            // metadata.
            if(result!=null&&result.length()>5){
                try
                {
                    JSONArray metadata = new JSONArray(result);
                    JSONObject metaDataLast = (JSONObject) metadata.get(0);
                    JSONObject metaDataMinusOne = (JSONObject) metadata.get(1);

                    long t0 = metaDataLast.getLong("t") * 1000;
                    long t1 = metaDataMinusOne.getLong("t")*1000;
                    Log.v(logTag, "to = " + t0 +" ; t1=" + t1);
                    // Entries 0 and 1 are read as the newest and the one before it, so their gap
                    // is the step: times 10:20 and 10:15 give 5 minutes.
                    stepMinutes = (int)((t0-t1)/60000);
                    Log.v(logTag, "Step = " + stepMinutes);

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(t0);
                    Log.v(logTag, "Set Time from metadata to = " + toTimeKey(cal));
                    // A missing or later currentTime is replaced by the newest metadata time; an
                    // earlier one is moved onto the metadata grid below.
                    if (currentTime == null || currentTime.after(cal))
                        currentTime = cal;
                    else if (currentTime.before(cal)) {
                        long currentMillis  = currentTime.getTimeInMillis();
                        long metadataMillis = cal.getTimeInMillis();
                        long stepMilliSeconds = stepMinutes
                                * 60 * 1000L;
                        // Integer division moves the metadata time back by whole steps toward
                        // currentTime, keeping it on the metadata grid. With stepMinutes = 5, a
                        // current time of 10:07 and metadata at 10:20, stepsBack = 2 and the result
                        // is 10:10.
                        long stepsBack = (metadataMillis-currentMillis) / stepMilliSeconds;
                        metadataMillis -= stepsBack * stepMilliSeconds;
                        currentTime.setTimeInMillis(metadataMillis);
                        cal.setTimeInMillis(metadataMillis);

                   }
                    // The forecast metadata is only requested here and handled in the fmetaData
                    // branch; without a forecast product the forecast base is cleared.
                    if(forecastProduct!=null){
                        requestMetadata("fmetaData", metadataUrl+forecastProduct);
                    } else
                        forecastBase = null;

                    // Tiles and weather layers are built only when the activity accepts this time.
                    if(activity.setRightTime(cal, stepMinutes, true)) {
                        buildTileUrls();
                        if(!rasterLegend)
                            MenuDataUtils.updateWeatherLayers(this);
                    }

                }
                catch (JSONException e)
                {
                    Log.v(logTag, "Exception while parsing metadata");
                }

            } else
            if(fallbackProduct==null || fallbackProduct.equals("") || fallbackTried) {
                // With no fallback left, an empty JSON array means the product has no data, and
                // anything else is treated as a connection problem.
                if (result != null && result.startsWith("[]")) {
                    activity.showNoData();
                } else
                    activity.showNoInternet();
            }
            else { // Metadata not available, load fallback
                fallbackTried = true;
                requestMetadata("metaData", metadataUrl+fallbackProduct);
            }
        }
        else if(key.equals("fmetaData")){
            if(result!=null&&result.length()>5){
                try
                {
                    JSONArray metadata = new JSONArray(result);

                    // Fewer than two entries, or any parse failure, clears forecastBase, and
                    // buildTileUrls then does not use forecast URLs.
                    if (metadata.length() > 1) {
                        Log.v(logTag, "Forecast available for " +forecastProduct);
                        JSONObject metaDataLast = (JSONObject) metadata.get(metadata.length() - 1);
                        JSONObject metaDataMinusOne = (JSONObject) metadata.get(metadata.length() - 2);

                        long t0 = metaDataLast.getLong("t") * 1000;
                        long t1 = metaDataMinusOne.getLong("t") * 1000;

                        Log.v(logTag, "Forecast to = " + t0 + " ; t1=" + t1);
                        forecastStepMinutes = (int) ((t1 - t0) / 60000);
                        Log.v(logTag, "Forecaststep = " + stepMinutes);
                        forecastBase = Calendar.getInstance();
                        // The base is derived from the last two entry times as t0 - (t1 - t0).
                        forecastBase.setTimeInMillis(t0-(t1-t0));
                    } else {
                        Log.v(logTag, "No forecast available for " +forecastProduct);
                        forecastBase = null;
                    }

                }
                catch (Exception e)
                {
                    Log.v(logTag, "Exception while parsing future - metadata");
                    forecastBase = null;

                }
            }
        }
        else if(key.equals("fumetaData")){
            try
            {
                JSONArray metadata = new JSONArray(result);
                if (metadata.length() > 1) {
                    // The array is kept in MenuDataUtils, shared by all frames.
                    MenuDataUtils.timeseriesMetadata = metadata;
                    Log.v(logTag, "24h Forecast available for " +forecastProduct);
                    JSONObject metaDataLast = (JSONObject) metadata.get(0);
                    JSONObject metaDataMinusOne = (JSONObject) metadata.get(1);

                    long t0 = metaDataLast.getLong("t") * 1000;
                    long t1 = metaDataMinusOne.getLong("t") * 1000;
                    // Field i is the entry's run start time. The scan from index 2 finds the first
                    // entry from a different run, whose start becomes forecastStart and whose time
                    // becomes forecastEnd; a zero start time skips the scan.
                    long lastInit = metaDataLast.getLong("i")*1000;
                    forecastEnd = null;
                    for(int k=2 ; k<metadata.length() ; k++){
                        if(lastInit==0)
                            break;
                        JSONObject metaDataK =  (JSONObject) metadata.get(k);
                        long currentInit = metaDataK.getLong("i")*1000;
                        if(currentInit!=lastInit) {
                            forecastStart = Calendar.getInstance();
                            forecastStart.setTimeInMillis(currentInit);
                            forecastEnd = Calendar.getInstance();
                            long ts = metaDataK.getLong("t") * 1000;
                            forecastEnd.setTimeInMillis(ts);
                            break;
                        }
                    }

                    Log.v(logTag, "Forecast to = " + t0 + " ; t1=" + t1);
                    forecastStepMinutes = (int) ((t1 - t0) / 60000);
                    stepMinutes = forecastStepMinutes;
                    Log.v(logTag, "Forecaststep = " + stepMinutes);
                    forecastBase = Calendar.getInstance();
                    forecastBase.setTimeInMillis(lastInit);
                    markForecastReady();

                    // Without a time, the frame starts now, and radar frames start one forecast
                    // step later.
                    if(currentTime == null){
                        currentTime = Calendar.getInstance();

                        if(type.equals("radar"))
                            currentTime.add(Calendar.MILLISECOND, (int)(forecastStepMinutes * 60000L));
                    }
                    alignTime(currentTime);

                    // At or past forecastEnd, the newer run is used as the base.
                    if(forecastEnd!=null&&!currentTime.before(forecastEnd)){
                        forecastBase = forecastStart;
                    }
                    // A time after the run start but before the first entry is moved to the first
                    // entry's time.
                    if(currentTime.getTimeInMillis()<t0 &&
                            currentTime.getTimeInMillis()>=lastInit)
                        currentTime.setTimeInMillis(t0);
                    // The step is copied into a final local because the UI-thread runnable reads
                    // it.
                    final int step = stepMinutes;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setRightTime(currentTime, step, false);
                        }
                    });
                    // The shared offset ends at the first entry not earlier than currentTime minus
                    // 1 ms. With 10 entries and 3 earlier ones, the offset is 3 and 7 future
                    // images are counted.
                    MenuDataUtils.metadataOffset = 0;
                    long ct = currentTime.getTimeInMillis();
                    while(MenuDataUtils.metadataOffset<metadata.length()){
                        JSONObject metaDataK =  (JSONObject) metadata.get(MenuDataUtils.metadataOffset);
                        long ts = metaDataK.getLong("t") * 1000;
                        if(ts<ct-1)
                            MenuDataUtils.metadataOffset++;
                        else
                            break;
                    }
                    activity.nrOfFutureImages = metadata.length()-MenuDataUtils.metadataOffset;
                    activity.mTimeView.setImageCounts(0,
                             activity.nrOfFutureImages);
                    Log.v(logTag, "Metadata: " + activity.nrOfFutureImages +
                            " images starting with slot " + MenuDataUtils.metadataOffset +
                            " at " + ((JSONObject)metadata.get(MenuDataUtils.metadataOffset)).getString("u"));

                    // Tiles are built only after the time, step and forecast base are set, because
                    // forecastReady now selects forecast URLs.
                    buildTileUrls();
                }
                else {
                    Log.v(logTag, "No 24hforecast available for " +forecastProduct);
                    forecastBase = null;
                }
            }
            catch (Exception e)
            {
                Log.v(logTag, "Exception while parsing 24 hrs future - metadata");

            }
        }
    }

    public void loadMeasurements(String url){
        if(cancelled || activity == null)
            return;
        Measurement[] loadedMeasurements = ApiClient.getInstance().getMeasurements(this, url);
        if(loadedMeasurements !=null){
            setMeasurements(loadedMeasurements);
        }
    }

    public void loadLightnings(String url) {
        if(cancelled || activity == null)
            return;
        Lightning[] loadedLightnings = ApiClient.getInstance().getLightnings(this, url);
        if(loadedLightnings !=null){
            setLightnings(loadedLightnings);
        }
    }

    /**
     * Holds the object's lock for the whole load, the same lock startConstruction uses, and
     * modelName must be non-null.
     */
    public void loadKml(String url, DownloadRequest.RequestType requestType) {
        synchronized(this) {
            if(cancelled || activity == null)
               return;
            ArrayList polygons = ApiClient.getInstance().getKmlPolygonsByType(this, url, requestType);
            if(polygons !=null){
               onKmlPolygonsTyped(polygons, requestType);
            }
            // For the model names tested here, isolines are also loaded from the same URL with
            // /kml replaced by /linekml.
            if(modelName.equals("PRMSLmsl") ||
               modelName.startsWith("HGT") && modelName.endsWith("mb")) {
                String lineKmlUrl = url.replace("/kml","/linekml");
                ArrayList isolines = ApiClient.getInstance().getKmlPolygons(this, lineKmlUrl);
                if (isolines != null) {
                    onKmlPolygons(isolines);
                }
            }
        }
    }
}
