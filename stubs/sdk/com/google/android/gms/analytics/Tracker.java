// Stand-in for Google Play services analytics: Tracker, logging each hit with android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, mTrackingId + " screen=" + mScreenName + " " + hit);
    }
}
