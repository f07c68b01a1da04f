// Stand-in for the Google Maps SDK (play-services-maps needs the Google Play services app to draw and
// run a map, which no machine here has): a map held in memory, shown as a plain view whose taps are
// projected to coordinates around the camera (Web Mercator); markers, polygons and camera are kept.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** The map's fragment: a plain view of the colour of land; its map is ready once the view is made. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View surface = new View(inflater.getContext());
        surface.setBackgroundColor(Color.rgb(0xC8, 0xDE, 0xB4));
        map = new GoogleMap(surface);
        surface.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
            return true;
        });
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) view.post(() -> callback.onMapReady(map));
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null && getView() != null) {
            getView().post(() -> callback.onMapReady(map));
        } else {
            waiting.add(callback);
        }
    }
}
