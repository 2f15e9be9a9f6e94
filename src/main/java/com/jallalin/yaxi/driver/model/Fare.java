package com.jallalin.yaxi.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A fare the new driver can choose, with the requirements it asks for.
 */
public class Fare {

    @SerializedName("id")
    public String id;

    @SerializedName("description")
    public String description;

    @SerializedName("requirements")
    public List<Requirement> requirements;
}
