// Stand-in for the visible region of Google Play services Maps (not available here): the area
// the map view shows.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.LatLngBounds;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
