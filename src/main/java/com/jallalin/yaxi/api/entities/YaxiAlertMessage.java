/*
 * Carries an alert's title, body, optional id and optional image URL as one Serializable value, so
 * it can be put into an Intent or Bundle as a whole.
 */
package com.jallalin.yaxi.api.entities;

import java.io.Serializable;

public class YaxiAlertMessage implements Serializable{
    /**
     * Fixed so that serialized copies stay readable after the class is recompiled, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID =5936396701582465619L;
    private String tiitle = "";
    private String alertId = "";
    private String message;
    private String urlImage = null;


    /**
     * Leaves alertId as the empty string, not null.
     */
    public YaxiAlertMessage(String tiitle, String message, String urlImage) {
        this.tiitle = tiitle;
        this.message = message;
        this.urlImage = urlImage;
    }

    /**
     * alertId comes after message and before urlImage in this argument list.
     */
    public YaxiAlertMessage(String tiitle, String message, String alertId, String urlImage) {
        this.tiitle = tiitle;
        this.message = message;
        this.alertId = alertId;
        this.urlImage = urlImage;
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getTiitle() {
        return tiitle;
    }

    public void setTiitle(String tiitle) {
        this.tiitle = tiitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }
}
