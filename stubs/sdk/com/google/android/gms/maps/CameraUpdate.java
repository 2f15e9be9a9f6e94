// Stand-in for Google Play services maps: CameraUpdate (a target and zoom, or bounds to centre on).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
    }

    CameraPosition apply(CameraPosition current) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, mZoom);
        }
        // Keeps the current zoom; the real bounds update picks a zoom that fits the bounds.
        return new CameraPosition(new LatLng((mBounds.southwest.latitude + mBounds.northeast.latitude) / 2,
                (mBounds.southwest.longitude + mBounds.northeast.longitude) / 2), current.zoom);
    }
}
