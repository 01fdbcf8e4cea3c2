// Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK, not
// available here): a named place with an address and a position.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field {
        LAT_LNG, NAME
    }

    private final String name;
    private final String address;
    private final LatLng latLng;

    public Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public LatLng getLatLng() {
        return this.latLng;
    }

    @Override
    public String toString() {
        return "Place{name=" + this.name + ", address=" + this.address + ", latLng=" + this.latLng + "}";
    }
}
