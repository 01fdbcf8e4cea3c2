/*
 * Runs one download request on its own thread. run picks a path by the request's type, fetches
 * text or bytes over HTTP with a Basic Authorization header and a referer, turns the reply into
 * model objects with Gson or a KmlParser, and hands the result to the ApiClient callback. Text
 * goes through downloadText, form posts through postReport, and binary and KML data through
 * downloadBytes. Each of these turns its own errors into a null result, except that downloadBytes
 * can throw before it sends the request. Parse errors are caught in run and reported through
 * handleFailure, while image errors go to deliverFailure.
 */
package com.ralsaria.pflotsh.library_a;

import android.util.Base64;
import android.util.Log;

import com.ralsaria.pflotsh.library_a.summary.PrecipitationProbability;
import com.ralsaria.pflotsh.library_a.summary.SummaryValue2;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

class DownloadAndParseThread extends Thread {
    /**
     * Encoded user:password pair for the Basic header, shared by all instances and read only by
     * downloadBytes.
     */
    private static String authToken;
    private String tag = "DownloadAndParseThread";
    /**
     * Receives the parsed result or the failure report for the request; every deliver and failure
     * call is made from this worker thread.
     */
    private ApiClient callback;
    private DownloadRequest request;

    DownloadAndParseThread(ApiClient callback, DownloadRequest request) {
        this.callback = callback;
        this.request = request;
        // The token is built once rather than per thread; if getBytes fails it stays null, and the
        // next new thread tries again.
        if (authToken == null) {
            try {
                authToken =
                    Base64.encodeToString(("API_USER" + ":" + "API_PASSWORD").getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e(tag, "Unsupported Encoding");
            }
        }
    }

    /**
     * With the system property pflotsh.server set (for example http://127.0.0.1:8089), the scheme
     * and host of the URL are replaced by it; without it the URL stays as it is.
     */
    static String serverUrl(String urlString) {
        String server = System.getProperty("pflotsh.server");
        if (server == null || server.isEmpty())
            return urlString;
        return urlString.replaceFirst("^[a-zA-Z]+://[^/]+", server);
    }

    private String downloadText(final String urlString) {
        Log.d(tag, "Start Download: " + urlString);
        String data = null;
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        StringBuilder result = new StringBuilder();
        String line;
        try {
            URL url = new URL(serverUrl(urlString));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(true);

            // The header is encoded here on each call rather than taken from authToken. The
            // Referer is built by ApiClient from the original URL, not the one rewritten by
            // serverUrl.
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(
                    ("API_USER" + ":" + "API_PASSWORD").getBytes("UTF-8"),
                    Base64.NO_WRAP));
            urlConnection.setRequestProperty("Referer", ApiClient.createReferer("Pflotsh" + "-" + urlString));

            // Only connecting is limited, to 1000 ms; reading uses the connection's default
            // timeout.
            urlConnection.setConnectTimeout(1000);
            urlConnection.connect();

            // Any status of 400 or more ends the download with null, which run then passes to the
            // parser or the callback.
            if ((urlConnection.getResponseCode() >= 400)) {
                Log.e(tag, "Errorcode = " + urlConnection.getResponseCode() + " for url: " + urlString);
                urlConnection.disconnect();
                return null;
            }

            in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            // readLine drops line breaks, and only STRING requests get a newline back after each
            // line. JSON, which ignores whitespace between tokens, is joined into one line. The
            // lines a and b give "a\nb\n" for STRING and "ab" otherwise.
            while ((line = reader.readLine()) != null) {
                result.append(line);
                if (request.type == DownloadRequest.RequestType.STRING) {
                    result.append("\n");
                }
            }
            data = result.toString();
            urlConnection.disconnect();
        } catch (OutOfMemoryError e) {
            Log.e(tag, "Out Of Memory Error");
            ApiClient.getInstance().clearCache();
        } catch (Exception e) {
            Log.e(tag, "Exception , Something went wrong!");
            e.printStackTrace();
        } finally {
            // Closing in finally also covers the error-status and exception paths.
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    Log.i(tag, "Error closing InputStream");
                }
            }
        }

        Log.d(tag, "Download finished: " + urlString);
        return data;
    }

    private void parseObservations(String observationsJsonString) {
        Log.v(tag, "Start parsing observations");
        // Missing text, as after a failed post, is delivered as an empty observation list rather
        // than as a failure.
        if (observationsJsonString == null || observationsJsonString.equals("")) {
            callback.deliverObservations(request, new Observation[0]);
            return;
        }
        // parseString throws JsonParseException on malformed text, and getAsJsonObject throws
        // IllegalStateException when the reply is an array or a primitive; run catches both.
        JsonObject jobj = JsonParser.parseString(observationsJsonString).getAsJsonObject();
        JsonElement jsonResult = jobj.get("result");
        // Only a result array counts as observations. A missing result, or a result that is an
        // object or a string, is treated as nothing to show.
        if (jsonResult != null && jsonResult.isJsonArray()) {
            Gson gson = new Gson();
            Observation[] observations = gson.fromJson(jsonResult, Observation[].class);
            callback.deliverObservations(request, observations);
        } else {
            if (jsonResult != null) {
                Log.v(tag, "Reported with result: " + jsonResult);
            } else {
                Log.e(tag, "No result: " + observationsJsonString);
            }
            callback.handleFailure(request); // nothing to deliver: this only frees the download slot
            // changeType runs on the activity's UI thread, not on this download thread.
            request.mapData.activity.runOnUiThread(new Runnable() {
                public void run() {
                    request.mapData.activity.changeType("observation", "observations", true);
                }
            });
        }
    }

    private void parseWeatherModels(String summaryString) {
        Log.v(tag, "Start parsing weather models");
        // Only these four top-level keys are read. Other keys are ignored, and a missing key
        // leaves that model out of the map.
        String modelNames[] = {"models1", "models2", "models3", "common"};
        // Throws if the text is not a JSON object. In run this reaches the catch and reports
        // handleFailure.
        JsonElement result = JsonParser.parseString(summaryString).getAsJsonObject();
        HashMap<String, SummaryValue2[]> valuesByModel = new HashMap<String, SummaryValue2[]>();
        if (result.isJsonObject()) {
            JsonObject obj = result.getAsJsonObject();
            String modelName;
            JsonElement modelElement;
            Gson gson = new Gson();
            for (int i = 0; i < 4; i++) {
                modelName = modelNames[i];
                modelElement = obj.get(modelName);
                if (modelElement != null) {
                    Log.v(tag, modelName + " found");
                    valuesByModel.put(modelName, gson.fromJson(modelElement, SummaryValue2[].class));
                    Log.v(tag, modelName + " parsed");
                }
            }
        }
        Log.v(tag, "Weather Models parsed");
        // The map is delivered even when it is empty, for example for the reply {}.
        callback.deliverSummaries(request, valuesByModel);
    }

    /**
     * The argument is the form-encoded request body, not a URL. The target is the fixed endpoint,
     * passed through serverUrl.
     */
    private String postReport(final String upload) {
        Log.v(tag, "Send/Receive reports");
        String data = null;
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        StringBuilder result = new StringBuilder();
        String line;
        try {
            URL url = new URL(serverUrl("https://api.weather.example/"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Content-Length counts UTF-8 bytes, not characters, so it matches the bytes written
            // below; a body holding one "ä" adds two bytes.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(upload.getBytes("utf-8").length));

            // Send request
            urlConnection.setConnectTimeout(1000);
            // The body is written and the stream closed before the response code is read, since
            // reading the status completes the request.
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = upload.getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            urlConnection.connect();

            if ((urlConnection.getResponseCode() >= 400)) {
                Log.e(tag, "Errorcode = " + urlConnection.getResponseCode() + " for url: " + "https://api.weather.example/");
                urlConnection.disconnect();
                return null;
            }

            in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            // Lines are joined without separators, which suits the JSON reply that
            // parseObservations expects.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            data = result.toString();
            urlConnection.disconnect();
        } catch (OutOfMemoryError e) {
            Log.e(tag, "Out Of Memory Error");
            ApiClient.getInstance().clearCache();
        } catch (Exception e) {
            Log.e(tag, "Exception , Something went wrong!");
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    Log.i(tag, "Error closing InputStream");
                }
            }
        }

        Log.d(tag, "Download finished: " + "https://api.weather.example/" + " Result: " + data);
        return data;
    }

    /**
     * Returns the full response body, or null for any status other than 200 or any error while
     * reading. Only failures before the request is sent, such as a malformed URL, escape as
     * IOException.
     */
    public byte[] downloadBytes(String urlString) throws IOException {
        Log.d(tag, "Starting to get URL Bytes: " + urlString);
        byte[] byteArray = null;
        // Output
        BufferedInputStream in = null;
        ByteArrayOutputStream buffer = null;

        URL url = new URL(serverUrl(urlString));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(true);

        // Unlike downloadText, this uses the shared authToken built in the constructor.
        connection.setRequestProperty("Authorization", "Basic " + authToken);
        connection.setRequestProperty("Referer", ApiClient.createReferer("Pflotsh" + "-" + urlString));
        connection.setRequestProperty("Connection", "Keep-Alive");
        try {
            buffer = new ByteArrayOutputStream();
            int responseCode = connection.getResponseCode();
            // Only 200 is accepted, so a 204 or a redirect status that was not followed also
            // yields null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage() + ": with " + urlString);
            }

            // Reading
            in = new BufferedInputStream(connection.getInputStream());

            int nRead;
            byte[] data = new byte[1024];

            // read returns -1 at the end of the stream; the loop also stops on 0.
            while ((nRead = in.read(data)) > 0) {
                buffer.write(data, 0, nRead);
            }

            buffer.close();
            byteArray = buffer.toByteArray();
            Log.d(tag, "Finished Downloading: " + urlString);
        } catch (Exception e) {
            Log.e(tag, "Exception: " + e.getLocalizedMessage());
            byteArray = null;
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    Log.i(tag, "Error closing OutputStream");
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    Log.i(tag, "Error closing InputStream");
                }
            }
        }
        return byteArray;
    }

    /*
     * When the task is executed, this method is called.
     */
    public void run() {

        // A thread built without a request does nothing and reports nothing.
        if (request == null) return;

        // Images report errors through deliverFailure, while the report, KML and text branches use
        // handleFailure.
        if (request.type == DownloadRequest.RequestType.IMAGE) {
            try {
                byte[] imgBytes;
                imgBytes = downloadBytes(request.url);
                // A null array from downloadBytes is passed on; deliverImage reports it as failed.
                callback.deliverImage(request, imgBytes);
            } catch (Exception e) {
                // Reached when downloadBytes throws before sending the request, or when
                // deliverImage itself throws.
                if (e.getLocalizedMessage() != null)
                    Log.e(tag, e.getLocalizedMessage());
                e.printStackTrace();
                callback.deliverFailure(request);
            }
        } else if (request.type == DownloadRequest.RequestType.REPORT) {
            // For reports, the request's url field carries the form body. A null reply from
            // postReport becomes an empty observation list.
            String data = postReport(request.url);
            try {
                parseObservations(data);
            } catch (JsonParseException | IllegalStateException e) {
                // A reply that is not a JSON object, such as an HTML error page, delivers nothing.
                Log.e(tag, "Exception: " + e.getLocalizedMessage());
                callback.handleFailure(request);
            }
        } else if (request.type == DownloadRequest.RequestType.KML || request.type == DownloadRequest.RequestType.KML2 || request.type == DownloadRequest.RequestType.KMLPOLYLINES) {
            try {
                byte[] kmlBytes = downloadBytes(request.url);
                Log.v(tag, "Started parsing kml-polygons");
                KmlParser kmlParser = new KmlParser();
                // A null array from downloadBytes goes into the parser. Any exception it raises
                // ends in handleFailure.
                ArrayList polygons = kmlParser.parse(kmlBytes);
                Log.v(tag, "Finished parsing kml-polygons");
                callback.deliverKmlPolygons(request, polygons);
            } catch (Exception e) {
                if (e.getLocalizedMessage() != null)
                    Log.e(tag, e.getLocalizedMessage());
                e.printStackTrace();
                callback.handleFailure(request);
            }
        } else {
            // The empty default is replaced by downloadText's result, which is null after any
            // download failure.
            String jsonString = "";
            try {
                jsonString = downloadText(request.url);

                // Gson.fromJson returns null for null text, so the cases that call Gson directly
                // deliver null. Cases that call JsonParser.parseString or parseWeatherModels first
                // throw on null and end in handleFailure.
                Gson gson = new Gson();
                // Convert JSON to Java Object
                switch (request.type) {
                    case VARIANTS:
                        Log.v(tag, "Variants downloaded");
                        Variants variants = gson.fromJson(jsonString, Variants.class);
                        Log.v(tag, "Finished parsing variants");
                        callback.deliverVariants(request, variants);
                        return;
                    case SUMMARY:
                        Log.v(tag, "Summary downloaded");
                        parseWeatherModels(jsonString);
                        return;
                    case PRECIPITATIONPROPABILITY:
                        Log.v(tag, "Precipitation probability downlaoded");
                        PrecipitationProbability probability = gson.fromJson(jsonString, PrecipitationProbability.class);
                        callback.deliverPrecipitationProbability(request, probability);
                        return;
                    case STRING:
                        callback.deliverString(request, jsonString);
                        return;
                    case AIRPOLLUTIONMEASUREMENTS_HISTORY:
                        Log.d(tag, "Start parsing Air Pollution Measurement History");
                        // Only the data array of the reply object is mapped. A missing data key
                        // gives a null element, which Gson maps to null.
                        MeasurementValues[] airPollutionHistory = gson.fromJson(JsonParser.parseString(jsonString).getAsJsonObject().get("data"), MeasurementValues[].class);
                        callback.deliverMeasurementValues(request, airPollutionHistory);
                        return;
                    case MEASUREMENTS_HISTORY:
                        Log.d(tag, "Start parsing Measurement History");
                        MeasurementValues[] measurementsHistory = gson.fromJson(JsonParser.parseString(jsonString).getAsJsonObject().get("data"), MeasurementValues[].class);
                        callback.deliverMeasurementValuesHistory(request, measurementsHistory);
                        return;
                    case AIRPOLLUTIONMEASUREMENTS:
                        Log.d(tag, "Start parsing Airpollutionmeasurements");
                        // The text is rewritten so that each v value becomes an object with a PM10
                        // field: "v":12}, turns into "v": { PM10:12}}, and the closing }]} gains
                        // one brace. The rewrite assumes v is the last field of each entry, and
                        // the unquoted key relies on the lenient mode of JsonParser.parseString.
                        AirPollutionMeasurement[] airPollutionMeasurements = gson.fromJson(JsonParser.parseString(jsonString.replace("\"v\":", "\"v\": { PM10:").replace("},", "}},").replace("}]}", "}}]}")).getAsJsonObject().get("obslist"), AirPollutionMeasurement[].class);
                        Log.d(tag, "Finished parsing Airpollutionmeasurements");
                        callback.deliverAirPollutionMeasurements(request, airPollutionMeasurements);
                        return;
                    case MEASUREMENTS:
                        // Reads the same obslist array as the air pollution case, but without any
                        // text rewrite.
                        Log.d(tag, "Start parsing Measurements");Measurement[] measurements = gson.fromJson(JsonParser.parseString(jsonString).getAsJsonObject().get("obslist"), Measurement[].class);
                        Log.d(tag, "Finished parsing Measurements");
                        callback.deliverMeasurements(request, measurements);
                        return;
                    case LIGHTNING:
                        Log.d(tag, "Start parsing lightnings");
                        Lightning[] lightnings = gson.fromJson(jsonString, Lightning[].class);
                        Log.d(tag, "Finished parsing lightnings");
                        callback.deliverLightnings(request, lightnings);
                        return;
                    case TROPICAL_STORM:
                        Log.d(tag, "Start parsing TropicalStorms");
                        TropicalStorm[] tropicalStorms = gson.fromJson(jsonString, TropicalStorm[].class);
                        Log.d(tag, "Finished parsing Tropicalstorms");
                        callback.deliverTropicalStorms(request, tropicalStorms);
                        return;
                    case GRID:
                        Log.d(tag, "Started parsing grid");
                        Grid grid = gson.fromJson(jsonString, Grid.class);
                        // Shift a west longitude above 180 into the negative range
                        if (grid != null && grid.west > 180) {
                            grid.west = grid.west - 360;
                        }
                        Log.d(tag, "Finished parsing grid");
                        callback.deliverGrid(request, grid);
                        return;
                    case FLOOD:
                        Log.d(tag, "Start parsing floods");
                        Flood[] floods = gson.fromJson(jsonString, Flood[].class);
                        Log.d(tag, "Finished parsing floods");
                        callback.deliverFloods(request, floods);
                        return;
                    case STORM:
                        Log.d(tag, "Start parsing storms");
                        Storm[] storms = gson.fromJson(jsonString, Storm[].class);
                        Log.d(tag, "Finished parsing storms");
                        callback.deliverStorms(request, storms);
                        return;
                    // IMAGE is taken by the first branch of run, so this case only logs.
                    case IMAGE:
                        Log.e(tag, "Should not be here ... Image where KMLs should be");
                        return;
                }
            } catch (Exception e) {
                Log.e(tag, "Exception: " + e.getLocalizedMessage());
                e.printStackTrace();
                callback.handleFailure(request);
                return;
            }
            // Reached only when the switch has no case for the type, since every case returns.
            Log.e(tag, "Should not be here ... End of function");
        }
    }
}
