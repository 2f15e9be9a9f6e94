/*
 * Gson model of a pre-registration reply. Its message is a title and body object rather than a
 * plain string, and it also carries the driver's encoded and plain ids and the list of fare
 * requirements.
 */
package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PreRegistration {

    @SerializedName("status")
    public String status;

    @SerializedName("message")
    public Message message;

    @SerializedName("id_enc")
    public String driverIdEncoded;

    @SerializedName("driver_id")
    public String driverId;

    @SerializedName("fares_requirements")
    public List<Fare> fares;
}
