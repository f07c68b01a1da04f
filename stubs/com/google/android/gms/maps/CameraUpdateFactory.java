// Stand-in for the Google Maps SDK (play-services-maps needs the Google Play services app to draw and
// run a map, which no machine here has): a map held in memory, shown as a plain view whose taps are
// projected to coordinates around the camera (Web Mercator); markers, polygons and camera are kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((from, width, height) -> new CameraPosition(target, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((from, width, height) -> position);
    }

    /** The largest zoom at which the bounds fit the map less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, width, height) -> {
            double spanX = Math.max(1e-9, GoogleMap.worldX(bounds.northeast.longitude) - GoogleMap.worldX(bounds.southwest.longitude));
            double spanY = Math.max(1e-9, GoogleMap.worldY(bounds.southwest.latitude) - GoogleMap.worldY(bounds.northeast.latitude));
            double scale = Math.min(Math.max(1, width - 2 * padding) / spanX, Math.max(1, height - 2 * padding) / spanY);
            float zoom = (float) Math.min(21, Math.log(scale / GoogleMap.TILE) / Math.log(2));
            return new CameraPosition(bounds.getCenter(), zoom);
        });
    }
}
