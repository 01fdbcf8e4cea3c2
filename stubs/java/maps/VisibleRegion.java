// Stand-in for the visible region of Google Play services Maps (not available here): the area
// the map view shows.
package maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
