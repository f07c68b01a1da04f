// Stand-in for the Google Maps SDK (play-services-maps needs the Google Play services app to draw and
// run a map, which no machine here has): a map held in memory, shown as a plain view whose taps are
// projected to coordinates around the camera (Web Mercator); markers, polygons and camera are kept.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
