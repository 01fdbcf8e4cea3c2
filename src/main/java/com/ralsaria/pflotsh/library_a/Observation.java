package com.ralsaria.pflotsh.library_a;

/**
 * A weather report by a user, filled by Gson: report time as "yyyy-MM-ddTHH:mm:ss+0000" (UTC),
 * position and the report code that names its icon "obs_" + code.
 */
public class Observation {
    String reported_time;
    double latitude, longitude;
    String report_code;
}
