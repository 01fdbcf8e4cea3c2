/*
 * Chooses one view from the launching intent by testing extras in a fixed order: flood, station
 * measurement, PM10 measurement, then the named pages in stormDetailIntent, and finally any other
 * non-null stormDetailIntent value, which is parsed as storm JSON. Every view builds its body in a
 * StringBuilder through addText and addLine, which drop empty parts, and hands it to show. The two
 * measurement views show the current values at once with a loading line, then ask ApiClient for
 * the history. showHistory posts the history to the UI thread and replaces that line.
 */
package com.ralsaria.pflotsh.library_a;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows what its caller hands over in the extras: a storm (JSON in "stormDetailIntent"), a flood
 * warning, a station measurement or a PM10 station, whose history it downloads, or one of the
 * pages named by "stormDetailIntent": info, about, welcome, summaryinfo and aboinfo (the
 * subscription page, whose Buy button returns RESULT_OK).
 */
public class StormDetailActivity extends BaseActivity {

    /**
     * Prefix for most extra keys; the info page's "layer" and "type" extras are read without it.
     */
    static final String EXTRA = "com.ralsaria.pflotsh.";

    ActionBar actionBar;
    TextView titleView, bodyView, historyView;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        titleView = findViewById(R.id.detail_title);
        bodyView = findViewById(R.id.detail_body);
        historyView = findViewById(R.id.detail_history);
        button = (Button) findViewById(R.id.detail_button);

        Intent intent = getIntent();
        Gson gson = new Gson();
        // Read once before the checks; because the flood and measurement extras are tested first,
        // they win even when stormDetailIntent is also set.
        String mode = intent.getStringExtra(EXTRA + "stormDetailIntent");
        if (intent.hasExtra(EXTRA + "floodDetailIntent")) {
            showFlood(gson.fromJson(intent.getStringExtra(EXTRA + "floodDetailIntent"), Flood.class));
        } else if (intent.hasExtra(EXTRA + "measurementDetailIntent")) {
            Measurement measurement = gson.fromJson(intent.getStringExtra(EXTRA + "measurementDetailIntent"), Measurement.class);
            showMeasurement(measurement, getString(R.string.detail_measurement_title));
            // The loading line stays until one of the history setters below is called.
            ApiClient.getInstance().getMeasurementsHistory(this, MenuDataUtils.measurementHistoryUrl(measurement));
        } else if (intent.hasExtra(EXTRA + "measurementAirPollutionDetailIntent")) {
            AirPollutionMeasurement measurement = gson.fromJson(intent.getStringExtra(EXTRA + "measurementAirPollutionDetailIntent"), AirPollutionMeasurement.class);
            showMeasurement(measurement, getString(R.string.detail_pm10_title));
            ApiClient.getInstance().getAirPollutionHistory(this, MenuDataUtils.pollutionHistoryUrl(measurement));
        } else if ("info".equals(mode)) {
            showInfo(intent.getStringExtra("layer"), intent.getStringExtra("type"));
        } else if ("about".equals(mode)) {
            StringBuilder body = new StringBuilder();
            // When the version extra is missing or empty, addLine leaves out the version line.
            addLine(body, R.string.detail_about_version, intent.getStringExtra(EXTRA + "stormDetailVersionIntent"));
            addText(body, getString(R.string.detail_about_text));
            show(getString(R.string.appName), body.toString());
        } else if ("welcome".equals(mode)) {
            show(getString(R.string.detail_welcome_title), getString(R.string.detail_welcome_text));
        } else if ("summaryinfo".equals(mode)) {
            show(getString(R.string.detail_summaryinfo_title), getString(R.string.detail_summaryinfo_text));
        } else if ("aboinfo".equals(mode)) {
            showSubscription(intent.getStringExtra(EXTRA + "stormDetailPriceExtra"),
                    intent.getBooleanExtra(EXTRA + "stormLicensedExtra", false),
                    intent.getBooleanExtra(EXTRA + "showAlertExtra", false));
        } else if (mode != null) {
            // If no extra matches and mode is null, the layout stays as inflated with no title or
            // text.
            showStorm(gson.fromJson(mode, Storm.class));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The history of a PM10 station; called on a download thread, null when there is none.
     */
    public void setMeasurementValues(MeasurementValues[] history) {
        showHistory(history);
    }

    /**
     * The history of a weather station; called on a download thread, null when there is none.
     */
    public void setMeasurementValuesHistory(MeasurementValues[] history) {
        showHistory(history);
    }

    void show(String title, String body) {
        if (actionBar != null) actionBar.setTitle(title);
        titleView.setText(title);
        bodyView.setText(body);
    }

    /**
     * The warning texts in the app's language (German or English), then the cell's values.
     */
    void showStorm(Storm storm) {
        // Only German takes the _de fields; every other language gets the English ones.
        boolean german = "de".equals(getResources().getConfiguration().getLocales().get(0).getLanguage());
        String headline = german ? storm.warntext_headline_de : storm.warntext_headline_en;
        StringBuilder body = new StringBuilder();
        addText(body, german ? storm.warntext_notice_de : storm.warntext_notice_en);
        addText(body, german ? storm.warntext_long_de : storm.warntext_long_en);
        addLine(body, R.string.detail_storm_intensity, storm.intensity);
        // Both movement values fill one line; if either is empty, addLine drops the whole line.
        addLine(body, R.string.detail_storm_movement, storm.movement_degree, storm.movement_kmh);
        addLine(body, R.string.detail_storm_hail, storm.hailsize);
        addLine(body, R.string.detail_storm_gusts, storm.windgusts_kmh);
        addLine(body, R.string.detail_storm_landmark, storm.landmark_distance_km, storm.landmark_direction, storm.landmark_name);
        // An empty headline falls back to the generic storm title.
        show(TextUtils.isEmpty(headline) ? getString(R.string.detail_storm_title) : headline, body.toString());
    }

    void showFlood(Flood flood) {
        // The int warning level is formatted into the string resource, and the fixed explanation
        // follows on a new line.
        show(getString(R.string.detail_flood_title),
                getString(R.string.detail_flood_level, flood.warning_level) + "\n" + getString(R.string.detail_flood_text));
    }

    /**
     * The station's values at the map time of the timestamp extra, and a line that waits for
     * its history.
     */
    void showMeasurement(Measurement measurement, String defaultTitle) {
        StringBuilder body = new StringBuilder();
        // The default of 0 means no time was passed, and the time line is left out; the value goes
        // to formatTime, so it is in milliseconds.
        long time = getIntent().getLongExtra(EXTRA + "measurementDetailIntentTimeStamp", 0);
        if (time > 0) addLine(body, R.string.detail_time, formatTime(time));
        // describe returns "" when no value is set, and addText then adds nothing.
        if (measurement.measurementValues != null) addText(body, describe(measurement.measurementValues, "\n"));
        show(TextUtils.isEmpty(measurement.name) ? defaultTitle : measurement.name, body.toString());
        historyView.setVisibility(View.VISIBLE);
        historyView.setText(R.string.detail_history_loading);
    }

    void showHistory(final MeasurementValues[] history) {
        // The history arrives on a download thread, and views may only be changed on the UI
        // thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null and an empty history both show the no-data text.
                if (history == null || history.length == 0) {
                    historyView.setText(R.string.detail_no_data);
                    return;
                }
                StringBuilder text = new StringBuilder(getString(R.string.detail_history));
                for (MeasurementValues values : history) {
                    // History times are in seconds and formatTime takes milliseconds, e.g.
                    // 1700000000 s becomes 1700000000000 ms.
                    text.append('\n').append(formatTime(values.time * 1000)).append("  ").append(describe(values, ", "));
                }
                historyView.setText(text.toString());
            }
        });
    }

    /**
     * The layer's name and type, and the explanation for the type ("detail_info_" + type) or
     * the general one.
     */
    void showInfo(String layer, String type) {
        StringBuilder body = new StringBuilder();
        addLine(body, R.string.detail_info_layer, layer);
        addLine(body, R.string.detail_info_type, type);
        // A null type skips the lookup, and getIdentifier gives 0 when no detail_info_ string
        // exists for the type; either way the general text is used.
        int explanation = type == null ? 0 : getResources().getIdentifier("detail_info_" + type, "string", getPackageName());
        addText(body, getString(explanation != 0 ? explanation : R.string.detail_info_text));
        show(getString(R.string.detail_info_title), body.toString());
    }

    /**
     * The subscription state and price. Without a subscription the Buy button returns RESULT_OK,
     * on which the caller starts the purchase; showAlert first tells that the trial is used up.
     */
    void showSubscription(String price, boolean licensed, boolean showAlert) {
        StringBuilder body = new StringBuilder();
        addText(body, getString(licensed ? R.string.detail_abo_licensed : R.string.detail_abo_not_licensed));
        addText(body, getString(R.string.detail_abo_text));
        // With no price, for example when none was loaded, a note replaces the price line.
        if (TextUtils.isEmpty(price)) addText(body, getString(R.string.detail_abo_no_price));
        else addLine(body, R.string.detail_abo_price, price);
        show(getString(R.string.detail_abo_title), body.toString());
        // When licensed, the button is not set up here, so it stays as the layout defines it.
        if (!licensed) {
            button.setText(R.string.detail_abo_buy);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        if (showAlert) {
            // The null listener lets OK just dismiss the dialog; the subscription page stays open.
            new AlertDialog.Builder(this).setMessage(R.string.detail_abo_alert).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * The values the station reports, each with its label and unit, joined by separator.
     */
    String describe(MeasurementValues v, String separator) {
        ArrayList<String> parts = new ArrayList<>();
        if (v.temperature != null) parts.add(getString(R.string.detail_temperature, MenuDataUtils.formatTemperature(v.temperature, 1, true)));
        if (v.windSpeed != null) parts.add(getString(R.string.detail_wind, MenuDataUtils.formatWindSpeed(v.windSpeed, true)));
        if (v.rainRate != null) parts.add(getString(R.string.detail_rain, MenuDataUtils.formatRainRate(v.rainRate, true)));
        if (v.snowDepth != null) parts.add(getString(R.string.detail_snow, MenuDataUtils.formatSnowDepth(v.snowDepth, true)));
        if (v.PM10 != null) parts.add(getString(R.string.detail_pm10, MenuDataUtils.formatPm10(v.PM10)));
        // Parts are joined only between values, so one value gives no separator and none gives "".
        return TextUtils.join(separator, parts);
    }

    static String formatTime(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }

    static void addText(StringBuilder sb, String text) {
        // Null and empty text are skipped, and a newline goes in only between parts, never first.
        if (TextUtils.isEmpty(text)) return;
        if (sb.length() > 0) sb.append('\n');
        sb.append(text);
    }

    /**
     * Adds the string resource filled with the values as a line, unless one of them is missing.
     */
    void addLine(StringBuilder sb, int resId, String... values) {
        for (String value : values) {
            // A single null or empty value drops the whole line, so a half-filled resource is
            // never shown.
            if (TextUtils.isEmpty(value)) return;
        }
        // The cast passes the values as separate format arguments rather than as one array
        // argument.
        addText(sb, getString(resId, (Object[]) values));
    }
}
