// Stand-in for Google Play services maps: GoogleMap, keeping what is drawn so a run can read it back.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<CircleOptions> mCircles = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera;
    private int mMapType = MAP_TYPE_NORMAL;

    GoogleMap(CameraPosition camera) {
        mCamera = camera != null ? camera : new CameraPosition(new LatLng(0, 0), 0);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    /**
     * Empty here, as are the traffic and padding setters; the real map applies each setting.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
    }

    /**
     * Returns nothing here, while the real map returns a Marker (and addCircle a Circle).
     */
    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void addCircle(CircleOptions options) {
        mCircles.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public List<CircleOptions> getCircles() {
        return mCircles;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera);
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; the real map animates over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }
}
