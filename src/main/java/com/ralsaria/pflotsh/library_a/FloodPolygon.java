package com.ralsaria.pflotsh.library_a;

/**
 * One corner of a flood warning area.
 */
public class FloodPolygon {
    double lat, lon;
}
