package com.jallalin.yaxi.driver.utils;

import com.google.android.gms.maps.model.LatLng;
import com.jallalin.yaxi.driver.model.ModelVenueGeofence;

import java.util.ArrayList;

public class UtilVenues {
	/**
	 * Builds a new list on every call, so callers may modify it freely. The last three entries
	 * pass an explicit float third argument; the first three use the two-argument constructor.
	 */
	public static ArrayList<ModelVenueGeofence> getVenueList() {
		ArrayList<ModelVenueGeofence> venueList = new ArrayList<ModelVenueGeofence>();
		
		venueList.add(new ModelVenueGeofence(new LatLng(-23.573128, -46.696617), "6598979452403712" ));
		venueList.add(new ModelVenueGeofence(new LatLng(-23.622519, -46.697725), "5412482527264768" ));
		venueList.add(new ModelVenueGeofence(new LatLng(-23.561218, -46.560582), "6424725637300224" ));
		venueList.add(new ModelVenueGeofence(new LatLng(-16.627780, -49.211904), "6424725637300224", 1000f ));
		venueList.add(new ModelVenueGeofence(new LatLng(-22.997018, -43.358558), "5971559058767872", 200f ));
		venueList.add(new ModelVenueGeofence(new LatLng(-15.832535, -47.954393), "5982691949543424", 200f ));
		
		return venueList;
		
		
	}
}
