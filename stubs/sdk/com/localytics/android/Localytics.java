// Stand-in for the Localytics SDK: events are logged with android.util.Log.
package com.localytics.android;

import android.util.Log;

public final class Localytics {
    private Localytics() {
    }

    public static void tagEvent(String eventName) {
        Log.d("Localytics", "tagEvent " + eventName);
    }
}
