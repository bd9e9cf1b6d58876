// Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), whose map draws and calls back only where the Google Play services app runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by CameraUpdateFactory; it may need the map's size. */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
