package com.ralsaria.pflotsh.library_a;

/**
 * Values observed at a station, filled by Gson: temperature in degrees Celsius, wind speed in
 * km/h, rain rate in mm/h, snow depth in cm and PM10 in micrograms per cubic metre; a value the
 * station does not report stays null. time is the observation time in seconds since 1970 (UTC).
 */
public class MeasurementValues {
    long time;
    Double temperature, windSpeed, rainRate, snowDepth, PM10;
}
