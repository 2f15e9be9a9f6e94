/*
 * Serializable bundle of the driver markers and the flower settings; both member types are
 * Serializable, so the whole object can be written out together.
 */
package com.jallalin.yaxi.api.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class LaunchingInfo implements Serializable {

	private static final long		serialVersionUID	= 6737539265253349836L;
	/**
	 * Null until setDriverList is called.
	 */
	private ArrayList<DriverMarker>	driverList;
	private Flowers					flowers;

	public LaunchingInfo() {

	}

	public ArrayList<DriverMarker> getDriverList() {
		return driverList;
	}

	public void setDriverList(ArrayList<DriverMarker> driverList) {
		this.driverList = driverList;
	}

	public Flowers getFlowers() {
		return flowers;
	}

	public void setFlowers(Flowers flowers) {
		this.flowers = flowers;
	}

}
