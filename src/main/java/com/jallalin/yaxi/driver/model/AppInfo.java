/*
 * Gson model holding the Android and iOS version entries side by side.
 */
package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;

public class AppInfo {
    @SerializedName("android")
    public App android;

    @SerializedName("ios")
    public App ios;
}
