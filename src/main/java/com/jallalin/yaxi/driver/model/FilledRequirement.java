/*
 * Gson model of a driver's answer to one requirement. It ties the encoded and plain driver ids to
 * a requirement, a fare and the entered value, stored as text.
 */
package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;

public class FilledRequirement {
    @SerializedName("id_enc")
    public String driverIdEnc;

    @SerializedName("driver_id")
    public String driverId;

    @SerializedName("requirement_id")
    public String requirementId;

    @SerializedName("fare_id")
    public String fareId;

    @SerializedName("value")
    public String value;
}
