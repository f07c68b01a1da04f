// Stand-in for the Google Maps SDK (play-services-maps needs the Google Play services app to draw and
// run a map, which no machine here has): a map held in memory, shown as a plain view whose taps are
// projected to coordinates around the camera (Web Mercator); markers, polygons and camera are kept.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    /** Pixels of the whole world at zoom 0. */
    static final double TILE = 256;
    /** How near (px) a tap must fall to a marker to tap it. */
    private static final double MARKER_REACH = 24;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
    }

    /** A move of the camera by the code, as an animation or not, tells the camera's listener. */
    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        camera = update.move.apply(camera, view.getWidth(), view.getHeight());
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /** The map has nothing to download: it is loaded once the view has run its pending work. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        view.post(callback::onMapLoaded);
    }

    /** A tap on the map's view: the nearest marker within reach (its info window when shown), else the map. */
    void tap(float x, float y) {
        Marker nearest = null;
        double best = MARKER_REACH;
        for (Marker marker : new ArrayList<>(markers)) {
            double[] at = toScreen(marker.getPosition());
            double distance = Math.hypot(at[0] - x, at[1] - y);
            if (distance <= best) {
                best = distance;
                nearest = marker;
            }
        }
        if (nearest != null && nearest.isInfoWindowShown() && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(nearest);
        } else if (nearest != null && markerClickListener != null && markerClickListener.onMarkerClick(nearest)) {
            return;
        } else if (nearest != null) {
            nearest.showInfoWindow();
            if (infoWindowAdapter != null) infoWindowAdapter.getInfoContents(nearest);
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    private double scale() {
        return TILE * Math.pow(2, camera.zoom);
    }

    double[] toScreen(LatLng point) {
        return new double[] {view.getWidth() / 2.0 + (worldX(point.longitude) - worldX(camera.target.longitude)) * scale(),
                view.getHeight() / 2.0 + (worldY(point.latitude) - worldY(camera.target.latitude)) * scale()};
    }

    LatLng fromScreen(double x, double y) {
        double worldX = worldX(camera.target.longitude) + (x - view.getWidth() / 2.0) / scale();
        double worldY = worldY(camera.target.latitude) + (y - view.getHeight() / 2.0) / scale();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
        return new LatLng(latitude, worldX * 360 - 180);
    }

    /** Web Mercator: the world spans 0..1 from west to east and from north to south. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
