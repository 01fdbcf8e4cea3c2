// Stand-in for com.google.android.gms.maps.model.LatLng (Google Play services Maps, not available
// here). An immutable position in degrees: latitude clamped to [-90, 90], longitude wrapped to
// [-180, 180).
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0d, Math.min(90.0d, latitude));
        this.longitude = longitude >= -180.0d && longitude < 180.0d ? longitude : ((longitude + 180.0d) % 360.0d + 360.0d) % 360.0d - 180.0d;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLng)) {
            return false;
        }
        LatLng that = (LatLng) other;
        return Double.compare(this.latitude, that.latitude) == 0 && Double.compare(this.longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(this.latitude) + Double.hashCode(this.longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + this.latitude + "," + this.longitude + ")";
    }
}
