// Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), whose map draws and calls back only where the Google Play services app runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    /** The largest zoom at which [bounds] fit the map, [padding] pixels kept free at each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            double density = map.density();
            double width = Math.max(1, map.widthPx() - 2 * padding) / density;
            double height = Math.max(1, map.heightPx() - 2 * padding) / density;
            double zoom = Math.min(zoomToFit(width, east - west), zoomToFit(height, south - north));
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            return CameraPosition.fromLatLngZoom(center, (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)));
        });
    }

    private static double zoomToFit(double sizeDp, double worldFraction) {
        return worldFraction <= 0 ? GoogleMap.MAX_ZOOM : Math.log(sizeDp / (Projection.TILE_DP * worldFraction)) / Math.log(2);
    }
}
