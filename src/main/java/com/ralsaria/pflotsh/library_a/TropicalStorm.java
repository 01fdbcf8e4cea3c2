package com.ralsaria.pflotsh.library_a;

import java.util.ArrayList;

/**
 * Holds a named storm track as a list of timed points.
 */
public class TropicalStorm {
    public class Point {
        long unixtime;
        double ws10m, lat, lon;
    }
    ArrayList<Point> points;
    String stormname;
}
