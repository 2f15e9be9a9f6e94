/*
 * Mutable holder of driver-side startup state: the trip in progress, a no-show timer and whether
 * to show it, reservation details, and a priority level with an optional message, plus several
 * flags. Each private field has a plain getter and setter with no checks, while bankInfo is a
 * public field with no accessors. Fields keep their initializers until a setter runs, so a fresh
 * instance reports no current trip, a zero timer, normal priority and an empty reservation date
 * string.
 */
package com.jallalin.yaxi.api.entities;

public class LaunchingInfoDriver {

	/**
	 * Three levels; only NORMAL_PRIORITY is used here, as the default for priority.
	 */
	public enum priorityStatus {
		LOW_PRIORITY, NORMAL_PRIORITY, HIGH_PRIORITY
	}

	private Trip currentTrip = null;

	private boolean displayNoShowTimer = false;
	/**
	 * Stored as a long and starts at 0; nothing here gives it a unit.
	 */
	private long noShowTimer = 0;
	private String ReservationDateTime = "";
	private String reservationId;
	/**
	 * Starts null, unlike ReservationDateTime, which starts as an empty string.
	 */
	private String priorityMessage = null;
	private boolean sendPhoneList = false;
	private priorityStatus priority = priorityStatus.NORMAL_PRIORITY;
	private BlockUser blockUser;
	/**
	 * Public and never initialized, so it stays null until a caller assigns it directly.
	 */
	public ModelBankInfo bankInfo;

	private String appVersion;
	private boolean venueQR;

	public LaunchingInfoDriver() {
		super();
	}

	public Trip getCurrentTrip() {
		return currentTrip;
	}

	public void setCurrentTrip(Trip currentTrip) {
		this.currentTrip = currentTrip;
	}

	public boolean getDisplayNoShowTimer() {
		return displayNoShowTimer;
	}

	public void setDisplayNoShowTimer(boolean displayNoShowTimer) {
		this.displayNoShowTimer = displayNoShowTimer;
	}

	public long getNoShowTimer() {
		return noShowTimer;
	}

	public void setNoShowTimer(long noShowTimer) {
		this.noShowTimer = noShowTimer;
	}

	public String getReservationDateTime() {
		return ReservationDateTime;
	}

	public void setReservationDateTime(String reservationDateTime) {
		// The parameter name differs from the field only by case, so this unqualified assignment
		// writes the field.
		ReservationDateTime = reservationDateTime;
	}

	public String getReservationId() {
		return reservationId;
	}

	public void setReservationId(String reservationId) {
		this.reservationId = reservationId;
	}

	public String getPriorityMessage() {
		return priorityMessage;
	}

	public void setPriorityMessage(String priorityMessage) {
		this.priorityMessage = priorityMessage;
	}

	public boolean isSendPhoneList() {
		return sendPhoneList;
	}

	public void setSendPhoneList(boolean sendPhoneList) {
		this.sendPhoneList = sendPhoneList;
	}

	public priorityStatus getPriority() {
		return priority;
	}

	public void setPriority(priorityStatus priority) {
		this.priority = priority;
	}

	public BlockUser getBlockUser() {
		return blockUser;
	}

	public void setBlockUser(BlockUser blockUser) {
		this.blockUser = blockUser;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public boolean isVenueQR() {
		return venueQR;
	}

	public void setVenueQR(boolean venueQR) {
		this.venueQR = venueQR;
	}

}
