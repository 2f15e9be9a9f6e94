// Stand-in for Google Play services location: GeofencingEvent, read from extras that fill() puts in an Intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.TRANSITION";
    private static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stub.REQUEST_IDS";

    private final int mTransition;
    private final List<Geofence> mGeofences = new ArrayList<>();

    private GeofencingEvent(int transition, List<String> requestIds) {
        mTransition = transition;
        if (requestIds != null) {
            for (String requestId : requestIds) {
                mGeofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), intent.getStringArrayListExtra(EXTRA_REQUEST_IDS));
    }

    /** Puts a transition and the ids of the fences that triggered it into an Intent, as the device would. */
    public static Intent fill(Intent intent, int transition, List<String> requestIds) {
        return intent.putExtra(EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(EXTRA_REQUEST_IDS, new ArrayList<>(requestIds));
    }

    public boolean hasError() {
        return mTransition == -1 || mGeofences.isEmpty();
    }

    public int getErrorCode() {
        return hasError() ? 1 : -1;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
