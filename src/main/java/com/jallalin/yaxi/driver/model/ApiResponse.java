/*
 * Gson base for API replies; status is read from any of three key capitalizations.
 */
package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;

/**
 * Base class for api responses
 */
public class ApiResponse {
    @SerializedName(value = "status", alternate = {"Status", "STATUS"})
    public String status;

    @SerializedName("message")
    public String message;
}
