/*
 * Gson model of the launch reply; extending ApiResponse also picks up status and message, and
 * per-platform versions nest under app_ver.
 */
package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;

public class LaunchInfo extends ApiResponse {
    @SerializedName("app_ver")
    public AppInfo applications;

    /**
     * Primitive fields read as false or 0 when their key is absent.
     */
    @SerializedName("update_phone")
    public boolean updatePhone;

    @SerializedName("priority_message")
    public String priorityMessage;

    @SerializedName("priority")
    public int priority;

    @SerializedName("has_trip")
    public boolean hasTrip;

    @SerializedName("is_debug")
    public boolean isDebug;

    @SerializedName("display_no_show_timer")
    public boolean displayNoShowTimer;
}
