package com.jallalin.yaxi.driver.util.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Manage application resources.
 *
 */
public class ResourceHelper {

    /**
     * Set once by init; every getter throws NullPointerException if init has not run.
     */
    private static Resources mResources;

    /**
     * Initiate the unique resource helper.
     *
     * @param context The application/activity context
     */
    public static void init(Context context) {
        ResourceHelper.mResources = context.getResources();
    }

    /**
     * Get the string with the passed id.
     *
     * @param key The key associated to the string
     * @return The string value
     */
    public static String getString(int key) {
        return mResources.getString(key);
    }

    /**
     * Get the string with the passed id, formatted with the given arguments.
     *
     * @param key  The key associated to the string
     * @param args The format arguments
     * @return The string value
     */
    public static String getString(int key, Object... args) {
        // The arguments are passed on as format arguments for the string resource.
        return mResources.getString(key, args);
    }

    /**
     * Get the drawable with the passed id.
     *
     * @param key The key associated to the drawable
     * @return The corresponding drawable
     */
    public static Drawable getDrawable(int key) {
        return mResources.getDrawable(key);
    }

    /**
     * Gets the integer with the specified id.
     *
     * @param key The key associated to the integer
     * @return The corresponding resource value
     */
    public static int getInt(int key) {
        return mResources.getInteger(key);
    }

    /**
     * Get the color with the specified id.
     *
     * @param key The id associated to the color
     * @return The corresponding color
     */
    public static int getColor(int key) {
        return mResources.getColor(key);
    }

    /**
     * Gets the application {@linkplain Resources}
     *
     * @return The {@linkplain Resources}
     */
    public static Resources getResources() {
        return mResources;
    }

    /**
     * Gets the application dimension pixel size.
     *
     * @param key the id of the dimension resource
     * @return The raw value
     */
    public static int getDimenPixelSize(int key) {
        return mResources.getDimensionPixelSize(key);
    }

    /**
     * Gets the device density dpi bucket.
     *
     * @return The density string, unknown if it use a case we've not taken into account.
     */
    public static String getDensityString() {
        String density;
        DisplayMetrics dm = mResources.getDisplayMetrics();
        // Only exact bucket values match, so in-between densities fall to the default; for
        // example, a device reporting 420 dpi returns "unknown".
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "hdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                density = "tvdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                density = "xxxhdpi";
                break;
            // Also covers any density constant not listed above.
            default:
                density = "unknown";
        }
        return density;
    }
}
