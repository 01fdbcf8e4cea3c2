package com.ralsaria.pflotsh.library_a;

import com.google.gson.annotations.SerializedName;

/**
 * A weather station with its position and its latest values, filled by Gson from the entries of
 * "obslist". id names the station in its history URL.
 */
public class Measurement {
    String id, name;
    double lat, lon;
    @SerializedName("v")
    MeasurementValues measurementValues;

    /**
     * The short map label for a measurement type: 0 temperature, 1 wind speed, 2 rain rate,
     * 3 snow depth, in the units chosen in the settings. "" when the station has no such value.
     */
    public String getValue(int type) {
        MeasurementValues v = measurementValues;
        if (v == null) return "";
        switch (type) {
            case 0: return v.temperature == null ? "" : MenuDataUtils.formatTemperature(v.temperature, 0, false);
            case 1: return v.windSpeed == null ? "" : MenuDataUtils.formatWindSpeed(v.windSpeed, false);
            case 2: return v.rainRate == null ? "" : MenuDataUtils.formatRainRate(v.rainRate, false);
            case 3: return v.snowDepth == null ? "" : MenuDataUtils.formatSnowDepth(v.snowDepth, false);
            default: return "";
        }
    }
}
