/*
 * Mutable holder of passenger-side startup data: balances, nearby driver markers, vehicle types
 * keyed by integer, destinations, a cancelation message, an alert message and a ParamFlags set.
 * Each private field has a getter and setter that hand the same reference in and out, so callers
 * share the stored list and map instances rather than copies. needsRegistration defaults to false,
 * and showFixedPrice is a public field with no accessors.
 */
package com.jallalin.yaxi.api.entities;

import java.util.ArrayList;
import java.util.HashMap;

public class LaunchingInfoPassenger {
	private boolean needsRegistration = false;
	/**
	 * No initializer, so this and the other collection fields are null until set, and callers must
	 * check before iterating.
	 */
	private ArrayList<BalanceType> balanceList;
	private ArrayList<DriverMarker> driverList;
	/**
	 * Keyed by an Integer, so each key holds at most one VehiclesType and a later put for the same
	 * key replaces the earlier one.
	 */
	private HashMap<Integer,VehiclesType> availableVehicleTypes;
	private CancelationMessage cancelationMessage;
	private YaxiAlertMessage yaxiAlertMessage; // Alerta Yaxi
	private ArrayList<Destination> destinations;
	/**
	 * Null until setParamFlags runs, even though a new ParamFlags would default most flags to
	 * true.
	 */
	private ParamFlags paramFlags;
	public boolean showFixedPrice=false;


	public ParamFlags getParamFlags() {
		return paramFlags;
	}

	public void setParamFlags(ParamFlags paramFlags) {
		this.paramFlags = paramFlags;
	}

	public ArrayList<Destination> getDestinations() {
		return destinations;
	}

	public void setDestinations(ArrayList<Destination> destinations) {
		this.destinations = destinations;
	}

	public CancelationMessage getCancelationMessage() {
		return cancelationMessage;
	}

	public void setCancelationMessage(CancelationMessage cancelationMessage) {
		this.cancelationMessage = cancelationMessage;
	}

	public boolean getNeedsRegistration() {
		return needsRegistration;
	}

	public void setNeedsRegistration(boolean needsRegistration) {
		this.needsRegistration = needsRegistration;
	}

	/**
	 * @param balanceList
	 *            the balanceList to set
	 */
	public void setBalanceList(ArrayList<BalanceType> balanceList) {
		this.balanceList = balanceList;
	}

	/**
	 * @return the balanceList
	 */
	public ArrayList<BalanceType> getBalanceList() {
		return balanceList;
	}

	/**
	 * @return the availableVehicleTypes
	 */
	public HashMap<Integer,VehiclesType> getAvailableVehicleTypes() {
		return availableVehicleTypes;
	}

	/**
	 * @param availableVehicleTypes
	 *            the availableVehicleTypes to set
	 */
	public void setAvailableVehicleTypes(
			HashMap<Integer,VehiclesType> availableVehicleTypes) {
		this.availableVehicleTypes = availableVehicleTypes;
	}
	/**
	 * @return the yaxiAlertMessage
	 */
	public YaxiAlertMessage getYaxiAlertMessage() {
		return yaxiAlertMessage;
	}

	public void setYaxiAlertMessage(YaxiAlertMessage yaxiAlertMessage) {
		this.yaxiAlertMessage = yaxiAlertMessage;
	}

	public ArrayList<DriverMarker> getDriverList() {
		return driverList;
	}

	public void setDriverList(ArrayList<DriverMarker> driverList) {
		this.driverList = driverList;
	}

	

}
