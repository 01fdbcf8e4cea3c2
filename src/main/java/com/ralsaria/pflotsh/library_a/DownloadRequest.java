/*
 * Carries one queued download between ApiClient's get and request methods and its deliver methods.
 * The type decides which fields are filled: mapData and key for cached map data, imageIndex for
 * tiles, stringCallback and param for strings, kmlCallback for KML types, detailActivity for
 * histories, and summaryUtils with summaryCallback for summaries.
 */
package com.ralsaria.pflotsh.library_a;

import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;

/**
 Request-Type for downloading Data.
 */
public class DownloadRequest {

    //----------------------------------------------------------------------------------------------------
    // E N U M    R E Q U E S T  T Y P E
    //----------------------------------------------------------------------------------------------------
    public enum RequestType {
        IMAGE,
        GRID,
        LIGHTNING,
        KML,
        KML2,
        KMLPOLYLINES,
        STORM,
        FLOOD,
        TROPICAL_STORM,
        STRING,
        VARIANTS,
        SUMMARY,
        PRECIPITATIONPROPABILITY,
        MEASUREMENTS,
        MEASUREMENTS_HISTORY,
        AIRPOLLUTIONMEASUREMENTS,
        AIRPOLLUTIONMEASUREMENTS_HISTORY,
        REPORT
    }


    //----------------------------------------------------------------------------------------------------
    // M E M B E R  V A R I A B L E S
    //----------------------------------------------------------------------------------------------------
    public RequestType type;
    /**
     * Only set for IMAGE requests; handed back to mapData on success or failure.
     */
    public int imageIndex;                      // The index of the image
    /**
     * Cache key in ApiClient and the value matched when results are delivered.
     */
    public String key;                          // The key of the request
    /**
     * The address to download, or the form body for REPORT; processQueue sets it to key when it
     * is not set.
     */
    public String url;
    public MapData mapData;
    public String param;
    public StringDownloadListener stringCallback;
    public ApiClient.Callback kmlCallback;
    public DataSetListener summaryCallback;
    public StormDetailActivity detailActivity;
    public SummaryUtils summaryUtils;                     // Summary

}
