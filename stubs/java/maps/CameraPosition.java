// Stand-in for the camera position of Google Play services Maps (not available here): the map
// centre and zoom level at the moment it was asked for.
package maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
