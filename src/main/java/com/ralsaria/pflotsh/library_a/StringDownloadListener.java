package com.ralsaria.pflotsh.library_a;

/**
 * Receives a text download from ApiClient.requestString, on the download thread; result is null
 * when the download failed.
 */
public interface StringDownloadListener {

    void stringDownloaded(DownloadRequest request, String result);
}
