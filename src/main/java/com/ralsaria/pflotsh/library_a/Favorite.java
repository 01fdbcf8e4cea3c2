package com.ralsaria.pflotsh.library_a;

/**
 * A saved map view, stored by Gson as part of a Favorite[] under MapsActivity.FAVORITES_PREFERENCEKEY:
 * the shown time (ms since 1970, 0 = none), the layer's image type, and the camera.
 */
public class Favorite {
    long timestamp;
    String imageType;
    double latitude, longitude;
    float zoom;
}
