package com.ralsaria.pflotsh.library_a;

/**
 * A PM10 station. In the layer's JSON "v" is the bare PM10 number, which DownloadAndParseThread
 * turns into a MeasurementValues object with only PM10 set.
 */
public class AirPollutionMeasurement extends Measurement {

    /**
     * Type 0, the only one, is PM10; "" when there is no PM10 value.
     */
    @Override
    public String getValue(int type) {
        if (type != 0 || measurementValues == null || measurementValues.PM10 == null) return "";
        return MenuDataUtils.formatPm10(measurementValues.PM10);
    }
}
