// Stand-in for Google Play services analytics: Logger.
package com.google.android.gms.analytics;

public final class Logger {
    Logger() {
    }

    public void setLogLevel(int level) {
    }
}
