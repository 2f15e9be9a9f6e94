/*
 * Gson model of a title and body pair, nested as the message in PreRegistration.
 */
package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;

public class Message {
    @SerializedName("title")
    public String title;

    @SerializedName("body")
    public String body;
}
