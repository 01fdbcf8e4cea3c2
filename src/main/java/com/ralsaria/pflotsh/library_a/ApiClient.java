/*
 * Shared download queue with per-type caches. A get method answers from its cache when a non-null
 * result for the key was delivered before; otherwise it queues a DownloadRequest and returns null.
 * processQueue starts one DownloadAndParseThread per request while fewer than six are active. Each
 * deliver or failure method takes a finished request, caches non-null results, notifies the object
 * stored in the request, decrements activeCount and starts the next request. Variants, histories,
 * reports and summaries go to the front of the queue. Every started request must end in exactly
 * one deliver or failure call, or its slot is never freed.
 */
package com.ralsaria.pflotsh.library_a;

import android.util.Log;

import com.ralsaria.pflotsh.library_a.summary.PrecipitationProbability;
import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 Queues download requests and hands them to download threads. After a download completes
 the results are given back to its caller.
 Some results are cached and returned without a new download.
 */
public class ApiClient {

    //----------------------------------------------------------------------------------------------------
    // M E M B E R    V A R I A B L E S
    //----------------------------------------------------------------------------------------------------
    private static ApiClient instance;
    /**
     * Upper bound on running download threads, checked by processQueue.
     */
    final int maxConcurrent = 6;
    /**
     * Pending DownloadRequests: ordinary requests are appended at the tail, priority ones inserted
     * at the head.
     */
    LinkedBlockingDeque queue;
    /**
     * Threads started and not yet delivered: incremented in processQueue and decremented once in
     * each deliver or failure method.
     */
    int activeCount;
    private String logTag = "PflotshDownloadManager";

    /**
     * Caches keyed by request.key, written only for non-null results; the image cache is a
     * ConcurrentHashMap, the others are plain HashMaps.
     */
    ConcurrentHashMap imageCache;
    HashMap gridCache;
    HashMap lightningCache;
    HashMap kmlCache;
    HashMap stormCache;
    HashMap floodCache;
    HashMap measurementCache;
    HashMap airPollutionCache;
    HashMap tropicalStormCache;

    //----------------------------------------------------------------------------------------------------
    // C H A N G E   L I S T E N E R    I N T E R F A C E
    //----------------------------------------------------------------------------------------------------

    public interface Callback {
        /**
         * deliverKmlPolygons chooses the method: KML calls onKmlPolygonsTyped, KML2 calls
         * onKml2Polygons, and every other type calls onKmlPolygons.
         */
        void onKmlPolygons(ArrayList polygons);
        void onKml2Polygons(ArrayList polygons);
        void onKmlPolygonsTyped(ArrayList polygons, DownloadRequest.RequestType type);
    }


    //----------------------------------------------------------------------------------------------------
    // C O N S T R U C T O R    P R I V A T
    //----------------------------------------------------------------------------------------------------
    private ApiClient() {
        // Private, so getInstance is the only way to obtain the shared instance.
        queue = new LinkedBlockingDeque();
        imageCache = new ConcurrentHashMap();
        stormCache = new HashMap();
        floodCache = new HashMap();
        measurementCache = new HashMap();
        airPollutionCache = new HashMap();
        tropicalStormCache = new HashMap();
        lightningCache = new HashMap();
        kmlCache = new HashMap();
        gridCache = new HashMap();
        activeCount = 0;
    }

    //----------------------------------------------------------------------------------------------------
    void deliverKmlPolygons(final DownloadRequest request, final ArrayList polygons) {

        // Frees the slot first, so the processQueue call at the end can start another request.
        activeCount--;

        // Null results are not cached, so a later get for this key queues a new download.
        if (polygons != null)
            kmlCache.put(request.key, polygons);

        // Requests without a callback only fill the cache.
        if (request.kmlCallback != null) {
            if (request.type == DownloadRequest.RequestType.KML) {
                request.kmlCallback.onKmlPolygonsTyped(polygons, request.type);
            } else if (request.type == DownloadRequest.RequestType.KML2) {
                request.kmlCallback.onKml2Polygons(polygons);
            } else {
                request.kmlCallback.onKmlPolygons(polygons);
            }
        }

        processQueue();
    }

    public void onIdle() {
    }

    //----------------------------------------------------------------------------------------------------
    void deliverLightnings(final DownloadRequest request, final Lightning[] lightnings) {

        activeCount--;

        // Put lightnings to the cache as long as it is not 'null'
        if (lightnings != null)
            lightningCache.put(request.key, lightnings);

        // mapData is called even with null; only the cache skips it.
        request.mapData.setLightnings(lightnings);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverMeasurements(final DownloadRequest request, final Measurement[] measurements) {

        activeCount--;


        // Put measurements to the cache as long as it is not 'null'
        if (measurements != null)
            measurementCache.put(request.key, measurements);

        request.mapData.setMeasurements(measurements);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverMeasurementValues(final DownloadRequest request, final MeasurementValues[] m) {
        activeCount--;
        // History values go straight to the detail activity and are not cached, so each request
        // downloads again.
        request.detailActivity.setMeasurementValues(m);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverAirPollutionMeasurements(final DownloadRequest request, final AirPollutionMeasurement[] airPollutionMeasurements) {

        activeCount--;


        // Put air pollution measurements to the cache as long as it is not 'null'
        if (airPollutionMeasurements != null)
            airPollutionCache.put(request.key, airPollutionMeasurements);

        request.mapData.setAirPollution(airPollutionMeasurements);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverObservations(final DownloadRequest request, final Observation[] observations) {

        activeCount--;
        request.mapData.setObservations(observations);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverMeasurementValuesHistory(final DownloadRequest request, final MeasurementValues[] m) {
        activeCount--;
        request.detailActivity.setMeasurementValuesHistory(m);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverFloods(final DownloadRequest request, final Flood[] floods) {
        activeCount--;

        // Put floods to the cache as long as it is not 'null'
        if (floods != null)
            floodCache.put(request.key, floods);


        request.mapData.setFloods(floods);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    // R E P O R T S
    //----------------------------------------------------------------------------------------------------
    void deliverSummaries(final DownloadRequest request, final HashMap hashMap) {
        activeCount--;
        // Summaries and precipitation probabilities bypass the caches, so every request downloads
        // again.
        request.summaryUtils.summariesReadyV2(hashMap);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverPrecipitationProbability(final DownloadRequest request, final PrecipitationProbability p) {
        activeCount--;
        request.summaryUtils.precipitationProbabilityReady(p);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverStorms(final DownloadRequest request, final Storm[] storms) {
        activeCount--;

        // Put storms to the cache as long as it is not 'null'
        if (storms != null)
            stormCache.put(request.key, storms);

        request.mapData.setStorms(storms);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverTropicalStorms(final DownloadRequest request, final TropicalStorm[] stormsTropical) {
        activeCount--;

        // Put tropical storms to the cache as long as it is not 'null'
        if (stormsTropical != null)
            tropicalStormCache.put(request.key, stormsTropical);

        request.mapData.setTropicalStorms(stormsTropical);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverGrid(final DownloadRequest request, final Grid grid) {
        activeCount--;

        // Put grid to the cache as long as it is not 'null'
        if (grid != null)
            gridCache.put(request.key, grid);


        request.mapData.setGrid(grid);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverFailure(final DownloadRequest request) {
        activeCount--;
        // imageIndex and key let mapData find the tile whose download failed.
        request.mapData.onImageDownloadFailed(request.imageIndex, request.key);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverString(final DownloadRequest request, final String s) {
        activeCount--;
        // The request itself is passed back, so the listener can read key and param to tell
        // downloads apart.
        request.stringCallback.stringDownloaded(request, s);
        processQueue();
    }


    //----------------------------------------------------------------------------------------------------
    void deliverVariants(final DownloadRequest request, final Variants v) {
        activeCount--;
        request.mapData.setVariants(v);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    void deliverImage(final DownloadRequest request, final byte[] imgData) {

        // A missing image is reported as a failed download.
        if (imgData == null) {
            // deliverFailure decrements activeCount itself; returning here keeps a null image from
            // freeing two slots.
            this.deliverFailure(request);
            return;
        }

        activeCount--;

        // Put the image into the cache.
        imageCache.put(request.key, imgData);
        // The image is cached before the callback, so a getImage for this key made from
        // onTileDownloaded or later is served from the cache.
        request.mapData.onTileDownloaded(request.imageIndex, request.key, imgData);
        processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    public void clearCache() {
        // Only the image, KML, lightning and storm caches are emptied; grid, flood, measurement,
        // air-pollution and tropical-storm entries remain.
        Log.i(logTag, "Clearing cache");
        imageCache.clear();
        kmlCache.clear();
        lightningCache.clear();
        stormCache.clear();
    }

    //----------------------------------------------------------------------------------------------------
    public void clearQueue() {
        // Drops pending requests only; threads already started still deliver their results.
        queue.clear();
    }

    //----------------------------------------------------------------------------------------------------
    public void cancelRequests(MapData mapData) {

        // Removes only queued requests whose mapData is this very object (identity, not equals).
        // The deque's iterator is weakly consistent, so removing during iteration does not throw
        // ConcurrentModificationException. Downloads already running are not stopped.
        if (queue != null) {
            Iterator iterator = queue.iterator();
            while (iterator.hasNext()) {
                DownloadRequest r = (DownloadRequest) iterator.next();
                if (mapData == r.mapData)
                    queue.remove(r);
            }
        }
    }


    //----------------------------------------------------------------------------------------------------
    // C L O N E   A N D    P O O L
    //----------------------------------------------------------------------------------------------------
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Blocks cloning so the singleton cannot be copied.
        throw new CloneNotSupportedException();
    }


    //----------------------------------------------------------------------------------------------------
    public static ApiClient getInstance() {
        // Created lazily on the first call.
        if (instance == null)
            instance = new ApiClient();
        return instance;
    }

    //----------------------------------------------------------------------------------------------------
    private void processQueue() {

        // The unlocked check skips locking when nothing can start; it is repeated inside the lock
        // because another caller may have taken the last request or slot in between.
        if (queue.size() > 0 && activeCount < maxConcurrent) {

            // Each call starts at most one thread and then calls itself. With 10 requests queued
            // and none active, six nested calls start six threads, and the seventh finds
            // activeCount at 6 and returns, leaving four queued.
            synchronized (this) {

                if (queue.size() > 0 && activeCount < maxConcurrent) {

                    // Retrieve the first DownloadRequest in the queue.
                    DownloadRequest nextRequest = (DownloadRequest)queue.pollFirst();
                    if (nextRequest.url == null)
                        nextRequest.url = nextRequest.key;
                    new DownloadAndParseThread(this, nextRequest).start();
                    // Counted right after the thread starts, inside the lock, so a concurrent call
                    // sees the slot as taken.
                    activeCount++;
                }
            }

            // Do recursive call as long as the queue is not empty and we have not exceeded the maximum concurrent downloads.
            processQueue();
        }
    }

    //----------------------------------------------------------------------------------------------------
    private static String toHex(byte[] bytes) {
        // Signum 1 reads the bytes as an unsigned number, and the format pads with zeros to two
        // hex digits per byte. A 32-byte SHA-256 digest therefore gives 64 characters even when it
        // starts with zero bytes.
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    //----------------------------------------------------------------------------------------------------
    /**
     The value sent as the Referer header of every download.
     */
    static String createReferer(String string) {
        return sha256(string);
    }

    //----------------------------------------------------------------------------------------------------
    public static String sha256(String string) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes() without a charset uses the platform default, so the digest of non-ASCII
            // text depends on that charset.
            digest.update(string.getBytes());
            return toHex(digest.digest());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A missing algorithm is reported by returning an empty string, not by throwing.
            return "";
        }
    }



    //----------------------------------------------------------------------------------------------------
    /**
     Notifies the caller of a failed download and continues with the queue.
     */
    void handleFailure(final DownloadRequest request) {

        // Lightning, storm and flood failures are reported to mapData and history failures to the
        // detail page (as no history); for other types the slot is simply freed.
        switch (request.type) {
            case MEASUREMENTS_HISTORY:
                request.detailActivity.setMeasurementValuesHistory(null);
                break;
            case AIRPOLLUTIONMEASUREMENTS_HISTORY:
                request.detailActivity.setMeasurementValues(null);
                break;
            case LIGHTNING:
                request.mapData.onLightningDownloadFailed(request.key);
                break;
            case STORM:
                request.mapData.onStormDownloadFailed(request.key);
                break;
            case FLOOD:
                request.mapData.onFloodDownloadFailed(request.key);
                break;
        }

        activeCount--;
        processQueue();
    }


    //----------------------------------------------------------------------------------------------------
    /**
     Adds a request for the variants of the given key to the front of the queue.
     */
    public void requestVariants(final MapData mapData, final String key){

        DownloadRequest request = new DownloadRequest();
        request.mapData = mapData;
        request.key = key;
        request.type = DownloadRequest.RequestType.VARIANTS;

        // addFirst puts variants ahead of everything already queued.
        queue.addFirst(request);
        this.processQueue();
    }

    //----------------------------------------------------------------------------------------------------
    /**
     @return The Measurement-list from cache, if cached. Otherwise: Add to queue and return null.
     */
    public Measurement[] getMeasurements(MapData mapData, String key) {

        Measurement[] result = null;

        // Try to get the result from cache.
        if (measurementCache.containsKey(key) ){
            Log.d(logTag, "Return cached Measurement for " + key);
            result = (Measurement[]) measurementCache.get(key);

        } else {

            // If the element is not cached, add a request to the queue.
            DownloadRequest request = new DownloadRequest();
            request.mapData = mapData;
            request.key = key;
            request.type = DownloadRequest.RequestType.MEASUREMENTS;

            // Appended at the tail; deliverMeasurements caches a non-null result under this key
            // and hands it to mapData.
            queue.add(request);
            this.processQueue();
        }

        return result;
    }
    //----------------------------------------------------------------------------------------------------
    public Map getMeasurementsHistory(StormDetailActivity detailActivity, String key) {

        // Always returns null; history values are not cached and reach detailActivity through
        // deliverMeasurementValuesHistory.
        DownloadRequest request = new DownloadRequest();
        request.key = key;
        request.type = DownloadRequest.RequestType.MEASUREMENTS_HISTORY;
        request.detailActivity = detailActivity;

        queue.addFirst(request);
        this.processQueue();

        return null;
    }

    //---------------------------------------------------------------------------------------------------
    public void requestReport(String key, MapData mapData) {

        // Queued at the front, with mapData as the only object attached to the request.
        DownloadRequest request = new DownloadRequest();
        request.type = DownloadRequest.RequestType.REPORT;
        request.key = key;
        request.mapData = mapData;

        queue.addFirst(request);
        this.processQueue();
    }
    
    //----------------------------------------------------------------------------------------------------
    /**
     @return The Lightning-list from cache, if cached. Otherwise: Add to queue and return null.
     */
    public Lightning[] getLightnings(MapData mapData, String key) {

        Lightning[] result = null;

        // Try to get the result from cache.
        if (lightningCache.containsKey(key) ){
            Log.d(logTag, "Return cached Lightnings for " + key);
            result = (Lightning[]) lightningCache.get(key);

        } else {

            // If the element is not cached, add a request to the queue.
            DownloadRequest request = new DownloadRequest();
            request.mapData = mapData;
            request.key = key;
            request.type = DownloadRequest.RequestType.LIGHTNING;
            queue.add(request);
            this.processQueue();
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------------
    /**
     @return The Measurement-list from cache, if cached. Otherwise: Add to queue and return null.
     */
    public AirPollutionMeasurement[] getAirPollutionMeasurements(MapData mapData, String key) {

        // Try to get the result from cache.
        if (airPollutionCache.containsKey(key) ){
            Log.d(logTag, "Return cached Measurement for " + key);
            return (AirPollutionMeasurement[]) airPollutionCache.get(key);
        }

        // Same cache-or-queue pattern as getMeasurements, with an early return on a hit;
        // deliverAirPollutionMeasurements fills the cache.
        DownloadRequest request = new DownloadRequest();
        request.mapData = mapData;
        request.key = key;
        request.type = DownloadRequest.RequestType.AIRPOLLUTIONMEASUREMENTS;
        queue.add(request);
        this.processQueue();

        return null;
    }

    //----------------------------------------------------------------------------------------------------
    public Map getAirPollutionHistory(StormDetailActivity detailActivity, String key) {

        // Like getMeasurementsHistory: front of the queue, no cache, and null returned in every
        // case.
        DownloadRequest request = new DownloadRequest();
        request.key = key;
        request.type = DownloadRequest.RequestType.AIRPOLLUTIONMEASUREMENTS_HISTORY;
        request.detailActivity = detailActivity;
        queue.addFirst(request);
        this.processQueue();

        return null;
    }


    //----------------------------------------------------------------------------------------------------
    /**
     @return The Storm-list from cache, if cached. Otherwise: Add to queue and return null.
     */
    public Storm [] getStorms(MapData mapData, String key) {

        Storm [] result = null;

        // Try to get the result from cache.
        if (stormCache.containsKey(key) ){
            Log.d(logTag, "Return cached Storms for " + key);
            result = (Storm[]) stormCache.get(key);

        } else {

            // If the element is not cached, add a request to the queue.
            DownloadRequest request = new DownloadRequest();
            request.mapData = mapData;
            request.key = key;
            request.type = DownloadRequest.RequestType.STORM;
            // deliverStorms caches a non-null result; a failure reaches
            // mapData.onStormDownloadFailed through handleFailure.
            queue.add(request);
            this.processQueue();
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------------
    /**
     @return The Flood-list from cache, if cached. Otherwise: Add to queue and return null.
     */
    public Flood[] getFloods(MapData mapData, String key) {

        Flood [] result = null;

        // Try to get the result from cache.
        if (floodCache.containsKey(key) ){
            Log.d(logTag, "Return cached Floods for " + key);
            result = (Flood[]) floodCache.get(key);

        } else {

            // If the element is not cached, add a request to the queue.
            DownloadRequest request = new DownloadRequest();
            request.mapData = mapData;
            request.key = key;
            request.type = DownloadRequest.RequestType.FLOOD;
            // A failure for this type reaches mapData.onFloodDownloadFailed through handleFailure.
            queue.add(request);
            this.processQueue();
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------------
    /**
     @return The Tropical Storm-list from cache, if cached. Otherwise: Add to queue and return null.
     */
    public TropicalStorm[] getTropicalStorms(MapData mapData, String key) {

        TropicalStorm [] result = null;

        // Try to get the result from cache.
        if (tropicalStormCache.containsKey(key) ){
            Log.d(logTag, "Return cached Tropical Storm for " + key);
            result = (TropicalStorm[]) tropicalStormCache.get(key);

        } else {

            // If the element is not cached, add a request to the queue.
            DownloadRequest request = new DownloadRequest();
            request.mapData = mapData;
            request.key = key;
            request.type = DownloadRequest.RequestType.TROPICAL_STORM;
            // handleFailure sends no notice for tropical storms; a failed request only frees its
            // slot.
            queue.add(request);
            this.processQueue();
        }

        return result;
    }
    //---------------------------------------------------------------------------------------------------
    /**
     @param kmlCallback Listener for KML-Callback
     @return The KML-polygons, if on cache. Otherwise: Add to queue and return null.
     */
    public ArrayList getKmlPolygonsByType(Callback kmlCallback, String key, DownloadRequest.RequestType requestType){

        // The check and the enqueue hold the lock on this, the monitor processQueue also takes, so
        // they do not interleave with another caller of this method or with a thread being
        // started.
        synchronized (this) {

            // Try to get the result from cache.
            if (kmlCache.containsKey(key)) {
                Log.v(logTag, "Return cached KML-Polygon for " + key);
                return (ArrayList) kmlCache.get(key);

            } else {
                    // If the element is not cached, add a request to the queue.
                    DownloadRequest request = new DownloadRequest();
                request.kmlCallback = kmlCallback;
                request.key = key;
                // requestType picks the callback in deliverKmlPolygons: KML gives
                // onKmlPolygonsTyped and KML2 gives onKml2Polygons.
                request.type = requestType;
                queue.add(request);
            }
        }
        this.processQueue();
        return null;
    }


    //----------------------------------------------------------------------------------------------------
    /**
     @return The KML-polygons, if cached. Otherwise: Add to queue and return null.
     */
    public ArrayList getKmlPolygons(Callback kmlCallback, String key) {

        ArrayList result = null;

        // Try to get the result from cache.
        if (kmlCache.containsKey(key) ){
            Log.d(logTag, "Return cached KML-Polygon for " + key);
            result = (ArrayList) kmlCache.get(key);

        } else {

            // If the element is not on cache, add a request to the queue.
            DownloadRequest request = new DownloadRequest();
            request.kmlCallback = kmlCallback;
            request.key = key;
            // KMLPOLYLINES results come back through onKmlPolygons and share kmlCache with the
            // typed requests, so equal keys return the same cached list.
            request.type = DownloadRequest.RequestType.KMLPOLYLINES;

            queue.add(request);
            this.processQueue();
        }

        return result;
    }


    //----------------------------------------------------------------------------------------------------
    /**
     @return The weather grid, represented with dots, if cached. Otherwise: Add to queue and return null.
     */
    public Grid getGrid(MapData mapData, String key) {

        Grid result = null;

        // Grid hits are served from gridCache, which clearCache does not empty.
        if (gridCache.containsKey(key) ){
            Log.d(logTag, "Return cached Grid for: " + key);
            result = (Grid) gridCache.get(key);

        } else {

            // If the element is not on cache, add a request to the queue.
            DownloadRequest request = new DownloadRequest();
            request.mapData = mapData;
            request.key = key;
            request.type = DownloadRequest.RequestType.GRID;

            queue.add(request);
            this.processQueue();
        }

        return result;
    }


    //----------------------------------------------------------------------------------------------------
    /**
     Download a tile with the given index and key.
     @param key the key of the tile to load
     @param mapData the object that is notified after having downloaded the image
     @return The image content, if cached. Otherwise: Add to queue and return null.
     */
    public byte[] getImage(int index, String key, MapData mapData) {

        // Try to get the image from cache.
        if (this.imageCache.containsKey(key) ){
            // A cached tile is returned directly and mapData is not called; index is only used in
            // the queued case, where onTileDownloaded or onImageDownloadFailed receives it.
            return (byte[]) imageCache.get(key);

        } else {

            // If the image is not on cache, add a DownloadRequest to the queue.
            DownloadRequest request = new DownloadRequest();
            request.mapData = mapData;
            request.key = key;
            request.imageIndex = index;
            request.type = DownloadRequest.RequestType.IMAGE;
            queue.add(request);
            this.processQueue();
        }

        return null;
    }



    //----------------------------------------------------------------------------------------------------
    public void requestString(StringDownloadListener stringCallback, String param, String url) {

        // String downloads are never cached; param becomes the request's key, which the listener
        // reads to tell downloads apart, and url is the URL to download.
        DownloadRequest request = new DownloadRequest();
        request.stringCallback = stringCallback;
        request.key = param;
        request.url = url;
        request.type = DownloadRequest.RequestType.STRING;
        request.param = param;
        queue.add(request);
        this.processQueue();
    }

    //---------------------------------------------------------------------------------------------------
    /**
     @param dataSetListener Listener to be called back
     */
    public void requestSummary(String key, DataSetListener dataSetListener, SummaryUtils summaryUtils) {

        DownloadRequest request = new DownloadRequest();
        request.key = key;
        request.type = DownloadRequest.RequestType.SUMMARY;
        request.summaryCallback = dataSetListener;
        request.summaryUtils = summaryUtils;

        // Summaries go to the front of the queue; deliverSummaries hands the result to
        // summaryUtils, not to dataSetListener.
        queue.addFirst(request);
        this.processQueue();
    }

}
