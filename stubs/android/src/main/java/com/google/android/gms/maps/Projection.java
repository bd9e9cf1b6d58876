// Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), whose map draws and calls back only where the Google Play services app runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator: the world is a square of 256 dp at zoom 0, twice as wide at each next zoom. */
public final class Projection {
    static final double TILE_DP = 256.0;

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    /** What the map shows at its camera and size. */
    public VisibleRegion getVisibleRegion() {
        double worldDp = TILE_DP * Math.pow(2, map.getCameraPosition().zoom);
        double halfWidth = map.widthPx() / map.density() / 2 / worldDp;
        double halfHeight = map.heightPx() / map.density() / 2 / worldDp;
        double cx = x(map.getCameraPosition().target.longitude);
        double cy = y(map.getCameraPosition().target.latitude);
        double north = latitude(Math.max(0, cy - halfHeight));
        double south = latitude(Math.min(1, cy + halfHeight));
        double west = longitude(Math.max(0, cx - halfWidth));
        double east = longitude(Math.min(1 - 1e-9, cx + halfWidth));
        return new VisibleRegion(new LatLng(south, west), new LatLng(south, east), new LatLng(north, west),
                new LatLng(north, east), new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** 0 at 180° west, 1 at 180° east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the top of the world, 1 at its bottom. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
