// Stand-in for the map object of Google Play services Maps (not available here). No map is
// drawn: the map fragment's view shows a plain background (light for the normal map type, dark
// for satellite/hybrid). The map keeps the camera (target, zoom within the min/max zoom),
// projects with Projection's Web Mercator arithmetic on the view's size, tells the move-started
// listener when the camera starts to move and the idle listener once it has settled and the view
// has a size. On the view: a tap reaches the click listener and a long press the long-click
// listener, each with the position under the finger; one finger drags the map, two pinch-zoom it.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import org.json.JSONArray;
import org.json.JSONException;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final int LIGHT_BACKGROUND = 0xFFE8E4D8;
    private static final int DARK_BACKGROUND = 0xFF3D4A3F;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0.0d, 0.0d);
    private float zoom = 2.0f;
    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private boolean myLocationEnabled;
    private String styleJson;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    /** The camera moved (or the view changed size) and the idle listener has not heard of it. */
    private boolean idlePending = true;
    /** A finger gesture is moving the camera. */
    private boolean gestureMoving;

    public GoogleMap(View mapView) {
        this.view = mapView;
        setMapType(MAP_TYPE_NORMAL);
        this.view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    GoogleMap.this.idlePending = true;
                    scheduleIdle();
                }
            }
        });
        installGestures(mapView.getContext());
        scheduleIdle();
    }

    private void installGestures(Context context) {
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (GoogleMap.this.mapClickListener != null) {
                    GoogleMap.this.mapClickListener.onMapClick(getProjection().latLngAt(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (GoogleMap.this.mapLongClickListener != null) {
                    GoogleMap.this.mapLongClickListener.onMapLongClick(getProjection().latLngAt(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                gestureMoves();
                GoogleMap.this.target = getProjection().latLngAt(GoogleMap.this.view.getWidth() / 2.0d + distanceX, GoogleMap.this.view.getHeight() / 2.0d + distanceY);
                return true;
            }
        });
        final ScaleGestureDetector scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                gestureMoves();
                // the position under the fingers stays under them
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                LatLng focus = getProjection().latLngAt(focusX, focusY);
                GoogleMap.this.zoom = clampZoom(GoogleMap.this.zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2.0d)));
                Projection zoomed = getProjection();
                Point focusNow = zoomed.toScreenLocation(focus);
                GoogleMap.this.target = zoomed.latLngAt(GoogleMap.this.view.getWidth() / 2.0d + focusNow.x - focusX, GoogleMap.this.view.getHeight() / 2.0d + focusNow.y - focusY);
                return true;
            }
        });
        this.view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaling.onTouchEvent(event);
                gestures.onTouchEvent(event);
                int action = event.getActionMasked();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && GoogleMap.this.gestureMoving) {
                    GoogleMap.this.gestureMoving = false;
                    GoogleMap.this.idlePending = true;
                    scheduleIdle();
                }
                return true;
            }
        });
    }

    private void gestureMoves() {
        if (!this.gestureMoving) {
            this.gestureMoving = true;
            if (this.cameraMoveStartedListener != null) {
                this.cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
            }
        }
    }

    private float clampZoom(float value) {
        return Math.max(this.minZoom, Math.min(this.maxZoom, value));
    }

    private void setCamera(LatLng newTarget, float newZoom) {
        this.target = newTarget;
        this.zoom = clampZoom(newZoom);
        if (this.cameraMoveStartedListener != null) {
            this.cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        this.idlePending = true;
        scheduleIdle();
    }

    /**
     * The idle listener hears of the camera on the main thread once the view has a size; moves
     * made before that are told together.
     */
    private void scheduleIdle() {
        if (this.view.getWidth() > 0 && this.view.getHeight() > 0) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!GoogleMap.this.idlePending || GoogleMap.this.gestureMoving || GoogleMap.this.cameraIdleListener == null) {
                        return;
                    }
                    GoogleMap.this.idlePending = false;
                    GoogleMap.this.cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.target != null ? update.target : this.target, Float.isNaN(update.zoom) ? this.zoom : update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(this.target, this.zoom);
    }

    public Projection getProjection() {
        return new Projection(this.target, this.zoom, this.view.getWidth(), this.view.getHeight(), this.view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return this.uiSettings;
    }

    public void setMapType(int type) {
        this.view.setBackgroundColor(type == MAP_TYPE_SATELLITE || type == MAP_TYPE_HYBRID ? DARK_BACKGROUND : LIGHT_BACKGROUND);
    }

    /** Needs a location permission, as the real map does; no location dot is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = this.view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        this.myLocationEnabled = enabled;
    }

    /** Gives a picture of the map view, on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(GoogleMap.this.view.getWidth(), GoogleMap.this.view.getHeight(), Bitmap.Config.ARGB_8888);
                GoogleMap.this.view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** Removes what was added to the map; this stand-in takes no markers or shapes, so none. */
    public void clear() {
    }

    public void setMinZoomPreference(float minZoomLevel) {
        this.minZoom = minZoomLevel;
        if (this.maxZoom < minZoomLevel) {
            this.maxZoom = minZoomLevel;
        }
        if (clampZoom(this.zoom) != this.zoom) {
            setCamera(this.target, this.zoom);
        }
    }

    public void setMaxZoomPreference(float maxZoomLevel) {
        this.maxZoom = maxZoomLevel;
        if (this.minZoom > maxZoomLevel) {
            this.minZoom = maxZoomLevel;
        }
        if (clampZoom(this.zoom) != this.zoom) {
            setCamera(this.target, this.zoom);
        }
    }

    /** True when the style is a JSON array of style rules (or null, which removes the style). */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            this.styleJson = null;
            return true;
        }
        try {
            new JSONArray(style.getJson());
        } catch (JSONException e) {
            return false;
        }
        this.styleJson = style.getJson();
        return true;
    }

    /** A new listener hears of the camera once, if it has not settled since last told. */
    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
        scheduleIdle();
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }
}
