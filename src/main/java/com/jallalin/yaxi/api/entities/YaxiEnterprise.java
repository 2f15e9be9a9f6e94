/*
 * Holds enterprise text and flags (message, title, logo URL, whether enterprise is enabled and
 * whether an email is needed) together with a code, an email and two validity flags. It passes
 * them between Android components as a Parcelable. writeToParcel and the Parcel constructor keep
 * the nine values in one shared order.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class YaxiEnterprise implements Parcelable {

  private String message = "";
  private String title = "";
  private boolean enable_enterprise;
  private boolean needs_email;
  private String logo_url ="";

  private String code = "";
  private boolean validMail;
  private boolean validAuth;

  /**
   * The only String field with no empty-string default, so it stays null until set or read from a
   * Parcel.
   */
  private String email;

  public YaxiEnterprise() {
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public boolean isValidMail() {
    return validMail;
  }

  public void setValidMail(boolean validMail) {
    this.validMail = validMail;
  }

  public boolean isValidAuth() {
    return validAuth;
  }

  public void setValidAuth(boolean validAuth) {
    this.validAuth = validAuth;
  }

  /**
   * Leaves both flags false, logo_url and code empty, and email null.
   */
  public YaxiEnterprise(String message, String title) {
    this.message = message;
    this.title = title;
  }

  /**
   * Sets the first five fields; code keeps its empty default, email stays null, and validMail and
   * validAuth stay false.
   */
  public YaxiEnterprise(String message, String title, boolean enable_enterprise, boolean needs_email, String logo_url) {
    this.message = message;
    this.title = title;
    this.enable_enterprise = enable_enterprise;
    this.needs_email = needs_email;
    this.logo_url = logo_url;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isEnable_enterprise() {
    return enable_enterprise;
  }

  public void setEnable_enterprise(boolean enable_enterprise) {
    this.enable_enterprise = enable_enterprise;
  }

  public boolean isNeeds_email() {
    return needs_email;
  }

  public void setNeeds_email(boolean needs_email) {
    this.needs_email = needs_email;
  }

  public String getLogo_url() {
    return logo_url;
  }

  public void setLogo_url(String logo_url) {
    this.logo_url = logo_url;
  }

  @Override public int describeContents() { return 0; }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.message);
    dest.writeString(this.title);
    // Booleans go out as one byte each, 1 or 0.
    dest.writeByte(this.enable_enterprise ? (byte) 1 : (byte) 0);
    dest.writeByte(this.needs_email ? (byte) 1 : (byte) 0);
    dest.writeString(this.logo_url);
    dest.writeString(this.code);
    dest.writeByte(this.validMail ? (byte) 1 : (byte) 0);
    dest.writeByte(this.validAuth ? (byte) 1 : (byte) 0);
    dest.writeString(this.email);
  }

  /**
   * Must read the nine values in writeToParcel's order: message, title, two flags, logo_url, code,
   * two flags, email.
   */
  public YaxiEnterprise(Parcel in) {
    this.message = in.readString();
    this.title = in.readString();
    // Any non-zero byte reads as true, which accepts the 1 written for true.
    this.enable_enterprise = in.readByte() != 0;
    this.needs_email = in.readByte() != 0;
    this.logo_url = in.readString();
    this.code = in.readString();
    this.validMail = in.readByte() != 0;
    this.validAuth = in.readByte() != 0;
    this.email = in.readString();
  }

  /**
   * Looked up by Android under this public static name to rebuild instances from a Parcel.
   */
  public static Parcelable.Creator<YaxiEnterprise> CREATOR = new Parcelable.Creator<YaxiEnterprise>() {
    @Override public YaxiEnterprise createFromParcel(Parcel source) {
      return new YaxiEnterprise(source);
    }

    @Override public YaxiEnterprise[] newArray(int size) {
      return new YaxiEnterprise[size];
    }
  };
}
