// Stand-in for Google Play services maps: GoogleMapOptions.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private CameraPosition mCamera;

    public GoogleMapOptions camera(CameraPosition camera) {
        mCamera = camera;
        return this;
    }

    /**
     * Ignored here; the real option toggles the compass.
     */
    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public CameraPosition getCamera() {
        return mCamera;
    }
}
