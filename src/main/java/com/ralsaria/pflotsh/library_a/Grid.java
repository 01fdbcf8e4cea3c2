package com.ralsaria.pflotsh.library_a;

/**
 * Model values on a regular latitude/longitude grid, filled by Gson. The first point lies at
 * north/west; rows go south by latres, columns east by lonres. values holds width * height
 * numbers row by row from the north-west corner; -1 or less means no data.
 */
public class Grid {
    double north, west, latres, lonres;
    int width, height;
    float[] values;

    /**
     * The value at the grid point nearest to lat/lon, with the longitude taken modulo 360;
     * -1 outside the grid.
     */
    public double getVal(double lat, double lon) {
        if (values == null) return -1;
        int row = (int) Math.round((north - lat) / latres);
        double dLon = (lon - west) % 360;
        if (dLon < 0) dLon += 360;
        // A point just west of a global grid's first column rounds to the column after its last.
        int col = (int) Math.round(dLon / lonres) % (int) Math.round(360 / lonres);
        if (row < 0 || row >= height || col >= width) return -1;
        return values[row * width + col];
    }
}
