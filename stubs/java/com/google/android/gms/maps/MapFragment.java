// Stand-in for com.google.android.gms.maps.MapFragment (Google Play services Maps, not available
// here). The map renderer is not rebuilt: the fragment's view is a plain FrameLayout, and
// getMapAsync hands a maps.MapController over that view to the callback on the main thread once
// the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import maps.MapController;
import maps.MapReadyCallback;

public class MapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MapReadyCallback> waiting = new ArrayList<>();
    private MapController map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.map = new MapController(view);
        deliver();
    }

    @Override
    public void onDestroyView() {
        this.map = null;
        super.onDestroyView();
    }

    public void getMapAsync(MapReadyCallback callback) {
        this.waiting.add(callback);
        deliver();
    }

    private void deliver() {
        if (this.map == null || this.waiting.isEmpty()) {
            return;
        }
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (MapFragment.this.map == null) {
                    return;
                }
                List<MapReadyCallback> ready = new ArrayList<>(MapFragment.this.waiting);
                MapFragment.this.waiting.clear();
                for (MapReadyCallback callback : ready) {
                    callback.onMapReady(MapFragment.this.map);
                }
            }
        });
    }
}
