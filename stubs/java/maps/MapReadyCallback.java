// Stand-in for the map-ready callback of Google Play services Maps (not available here): the
// map fragment hands its MapController to onMapReady on the main thread.
package maps;

public interface MapReadyCallback {
    void onMapReady(MapController map);
}
