// Stand-in for Google Play services location: GeofencingApi, keeping the fences and their PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private final Map<String, Geofence> mGeofences = new LinkedHashMap<>();
    private PendingIntent mPendingIntent;

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        for (Geofence geofence : request.getGeofences()) {
            mGeofences.put(geofence.getRequestId(), geofence);
        }
        // Fences are only kept in memory here; no location is monitored, so nothing is ever sent
        // to this PendingIntent.
        mPendingIntent = pendingIntent;
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (pendingIntent.equals(mPendingIntent)) {
            mGeofences.clear();
            mPendingIntent = null;
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(mGeofences.values());
    }

    public synchronized PendingIntent getPendingIntent() {
        return mPendingIntent;
    }
}
