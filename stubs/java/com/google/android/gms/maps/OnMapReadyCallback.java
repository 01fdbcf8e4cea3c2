// Stand-in for the map-ready callback of Google Play services Maps (not available here): the
// map fragment hands its GoogleMap to onMapReady on the main thread.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
