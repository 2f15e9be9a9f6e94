package com.jallalin.yaxi.driver.util.helper;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jallalin.yaxi.driver.util.log.Logger;

/**
 * This class allow the tracking of Google Analytics events:<br/>
 *
 * <ul>
 * <li>Start one session by application start and track an event when the application is launched</li>
 * <li>Track a {@linkplain ScreenLabel} in the application</li>
 * <li>Track an {@linkplain EventLabel} in the application</li>
 * </ul>
 */
public final class GoogleAnalyticsHelper {

    /**
     * The google analytics tracker
     */
    private static Tracker mTracker = null;

    /**
     * Save the session state
     */
    private static boolean IS_SESSION_STARTED = false;

    /**
     * Private constructor to prevent instantiation
     */
    private GoogleAnalyticsHelper() {
    }

    /**
     * Init Google Analytics
     *
     * @param context      The application context
     * @param isProduction <code>true</code> if production
     */
    public static void init(Context context, boolean isProduction) {
        // Init Google Analytics
        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // Production and non-production builds report to different tracking ids, so hits from test
        // builds stay out of the production property.
        final String accountId = isProduction ? "UA-00000000-1" : "UA-00000000-2";
        // A shorter period in non-production makes hits leave the device sooner while testing.
        final int dispatchPeriod = isProduction ? 30 : 5; /* in seconds */
        final int logLevel = isProduction ? 3 : 0; /* error : verbose */

        // Change the sending interval of the hits
        analytics.setLocalDispatchPeriod(dispatchPeriod);

        // Debug mode
        analytics.getLogger().setLogLevel(logLevel);
        // Each call replaces the tracker, and the session flag reset below makes the next ready
        // check send a new launch event.
        mTracker = analytics.newTracker(accountId);

        // Reset the session state
        IS_SESSION_STARTED = false;
    }

    /**
     * Verify and start the google analytics tracker
     *
     * @return <code>true</code> if the tracker is initialized and ready to use
     */
    public synchronized static boolean isReadyToUse() {
        // Synchronized so that concurrent first calls send the launch event and open the session
        // only once.
        boolean isReady = false;

        if (mTracker == null) {
            Logger.d("The GoogleAnalyticsHelper has not been initialized. Tracking is disabled.");
        } else {
            isReady = true;

            // Google Analytics Session
            if (!IS_SESSION_STARTED) {
                Logger.d("Google Analytics Session started.");

                // The session starts on the first tracking call after init, not in init itself,
                // and this launch hit always comes before that call's own hit.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setAction(EventLabel.APPLICATION_LAUNCH.action)
                        .setCategory(EventLabel.APPLICATION_LAUNCH.category)
                        .setNewSession() // Tell the tracker to start a new session
                        .build());

                // Unique session by application start
                IS_SESSION_STARTED = true;
            }
        }

        return isReady;
    }

    /* ------------------------------- SCREEN ------------------------------------ */

    /**
     * Track the screen appearance, only use when needed
     *
     * @param screen The screen label
     */
    public static void trackScreen(ScreenLabel screen) {
        // The enum constant name is sent as the screen name, so renaming a constant changes the
        // reported screen.
        if (isReadyToUse()) {
            mTracker.setScreenName(screen.name());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /* ------------------------------- EVENT ------------------------------------ */

    /**
     * Track an event, without any label
     *
     * @param event The event label
     */
    public static void trackEvent(EventLabel event) {
        // An empty label is sent rather than no label.
        trackEvent(event, "");
    }

    /**
     * Track an event, with a label
     *
     * @param event The event label
     * @param label The event description, specified as needed
     */
    public static void trackEvent(EventLabel event, String label) {
        if (isReadyToUse()) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setAction(event.action)
                    .setCategory(event.category)
                    .setLabel(label)
                    .build());
        }
    }

    /* ------------------------------------------------------------- */

    /**
     * This {@link Enum} define new {@linkplain ScreenLabel} to be tracked.<br/>
     * This class manage all the Google Analytics screens
     */
    public enum ScreenLabel {
        ;
    }

    /**
     * This {@link Enum} define new {@linkplain EventLabel} to be tracked.<br/>
     * This class manage all the Google Analytics Events
     */
    public enum EventLabel {
        /**
         * Category and action strings are sent as they are, so changing them splits the reported
         * data under new names.
         */
        APPLICATION_LAUNCH("APPLICATION", "LAUNCH");

        public String category;
        public String action;

        EventLabel(String category, String event) {
            this.category = category;
            this.action = event;
        }
    }

}
