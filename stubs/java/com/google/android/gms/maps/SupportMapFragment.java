/*
 * Stand-in for the Google Maps Android SDK's SupportMapFragment, which is not served at a
 * support-library release (the AndroidX one can't be cast to android.support.v4.app.Fragment):
 * a support-library Fragment with a public no-arg constructor, so a layout <fragment
 * class="com.google.android.gms.maps.SupportMapFragment"> tag inflates it. Its view is a plain
 * FrameLayout that draws the map; each view gets a new GoogleMap whose size is the view's size.
 * getMapAsync calls back on the main thread (posted), once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private boolean destroyed;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvasView view = new MapCanvasView(inflater.getContext());
        map = new GoogleMap(inflater.getContext(), view);
        view.setMap(map);
        List<OnMapReadyCallback> waiting = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback cb : waiting) {
            deliver(cb);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (map != null) map.detachView();
        map = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        pending.clear();
        super.onDestroy();
    }

    /** The callback gets the map on the main thread, posted, as soon as the fragment has its view. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) throw new NullPointerException("callback must not be null");
        if (map != null) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                if (map != null) {
                    callback.onMapReady(map);
                } else {
                    pending.add(callback);
                }
            }
        });
    }

    /** Stand-in extra for tests: the map of the current view, or null before onCreateView. */
    public GoogleMap getGoogleMap() {
        return map;
    }
}
