// Stand-in for the Google Maps SDK (play-services-maps needs the Google Play services app to draw and
// run a map, which no machine here has): a map held in memory, shown as a plain view whose taps are
// projected to coordinates around the camera (Web Mercator); markers, polygons and camera are kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: the position it gives the map of the given size (px). */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition from, int width, int height);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
