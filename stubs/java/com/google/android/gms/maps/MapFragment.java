// Stand-in for com.google.android.gms.maps.MapFragment (Google Play services Maps, not available
// here). The map renderer is not rebuilt: the fragment's view is a plain FrameLayout, and
// getMapAsync hands a GoogleMap over that view to the callback on the main thread once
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


public class MapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.map = new GoogleMap(view);
        deliver();
    }

    @Override
    public void onDestroyView() {
        this.map = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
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
                List<OnMapReadyCallback> ready = new ArrayList<>(MapFragment.this.waiting);
                MapFragment.this.waiting.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(MapFragment.this.map);
                }
            }
        });
    }
}
