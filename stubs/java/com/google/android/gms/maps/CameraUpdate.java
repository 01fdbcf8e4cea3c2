// Stand-in for a camera update of Google Play services Maps (not available here): a new centre
// and/or zoom level for GoogleMap.moveCamera. Made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    /** The new centre, or null to keep the current one. */
    final LatLng target;
    /** The new zoom level, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
