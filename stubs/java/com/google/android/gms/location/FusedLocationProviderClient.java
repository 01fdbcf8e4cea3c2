// Stand-in for the fused location provider client of Google Play services Location (not
// available here), over android.location.LocationManager: the last known location comes from the
// GPS provider, else the network provider, else the fused, else the passive one.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final LocationManager locationManager;

    FusedLocationProviderClient(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Succeeds with the first known location, or with null when no provider knows one. Throws
     * SecurityException without a location permission.
     */
    public Task getLastLocation() {
        Location found = null;
        if (this.locationManager != null) {
            for (String provider : PROVIDERS) {
                if (!this.locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                found = this.locationManager.getLastKnownLocation(provider);
                if (found != null) {
                    break;
                }
            }
        }
        return new Task(true, found);
    }
}
