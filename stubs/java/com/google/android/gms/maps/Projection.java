// Stand-in for the projection of Google Play services Maps (not available here). Fixed at the
// camera of the moment it was made: Web Mercator with a world of 256 * 2^zoom * density pixels,
// the camera target at the centre of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256.0d * Math.pow(2.0d, zoom) * density;
        this.centreX = worldX(target.longitude);
        this.centreY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    private double worldX(double longitude) {
        return (longitude + 180.0d) / 360.0d * this.worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.max(-0.9999d, Math.min(0.9999d, Math.sin(Math.toRadians(latitude))));
        return (0.5d - Math.log((1.0d + sin) / (1.0d - sin)) / (4.0d * Math.PI)) * this.worldSize;
    }

    public Point toScreenLocation(LatLng position) {
        double dx = worldX(position.longitude) - this.centreX;
        // the nearer copy of the world, so a point just across the date line stays on screen
        if (dx > this.worldSize / 2.0d) {
            dx -= this.worldSize;
        } else if (dx < -this.worldSize / 2.0d) {
            dx += this.worldSize;
        }
        double dy = worldY(position.latitude) - this.centreY;
        return new Point((int) Math.round(this.width / 2.0d + dx), (int) Math.round(this.height / 2.0d + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLngAt(point.x, point.y);
    }

    LatLng latLngAt(double x, double y) {
        double worldX = this.centreX + x - this.width / 2.0d;
        double worldY = this.centreY + y - this.height / 2.0d;
        double longitude = worldX / this.worldSize * 360.0d - 180.0d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0d - 2.0d * worldY / this.worldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(latLngAt(0, this.height), latLngAt(this.width, 0)));
    }
}
