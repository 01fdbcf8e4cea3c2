package com.ralsaria.pflotsh.library_a;

/**
 * Flood warning for an area, filled by Gson: its warning level, which also names the map tile
 * "floodtile_" + level, and the corners of the area.
 */
public class Flood {
    int warning_level;
    FloodPolygon[] polygon;
}
