// Stand-in for the camera position of Google Play services Maps (not available here): the map
// centre and zoom level at the moment it was asked for.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
