/*
 * Gson model of one platform's current version string and its URL.
 */
package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;

public class App {
    @SerializedName("current_ver")
    public String version;

    @SerializedName("url")
    public String url;
}
