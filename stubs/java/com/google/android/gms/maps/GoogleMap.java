// Stand-in for Google Play services maps' GoogleMap: keeps markers, polylines, camera, type and listeners in memory; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnCameraChangeListener mCameraChangeListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Returns nothing here; the real map returns the added Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    // As on a device, a move shows at once, an animation ends later, and the camera change
    // listener hears of either afterwards, on the main thread.
    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(mCamera);
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * durationMs is ignored and onCancel is never called: the move is posted once and onFinish
     * follows it, where the real map animates over that time.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            moveCamera(update);
            if (callback != null) {
                callback.onFinish();
            }
        });
    }

    public CameraPosition getCameraPosition() { return mCamera; }
    public void setMapType(int type) { mMapType = type; }
    public int getMapType() { return mMapType; }
    /**
     * No permission check here; the real call throws SecurityException without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) { mMyLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return mMyLocationEnabled; }
    public UiSettings getUiSettings() { return mUiSettings; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { mMarkerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { mInfoWindowClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { mCameraChangeListener = l; }

    // Test hooks: what the map holds, and user taps on a marker or its info window.
    public List<Marker> getMarkers() { return mMarkers; }
    public List<PolylineOptions> getPolylines() { return mPolylines; }

    public boolean clickMarker(Marker marker) {
        return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
    }

    public void clickInfoWindow(Marker marker) {
        if (mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
