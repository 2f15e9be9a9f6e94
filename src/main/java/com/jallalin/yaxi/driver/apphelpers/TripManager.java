/*
 * Queues incoming trip offers in a static map keyed by trip id, so every TripManager shares one
 * queue while each keeps its own driver id. A trip stays valid until its expiration seconds have
 * passed since its timestamp. A trip is marked processed once it has been handed out or rejected.
 * getNextTrip returns the first valid, unprocessed trip and rejects the expired ones it passes
 * through a service. clearQueue then drops every processed entry.
 */
package com.jallalin.yaxi.driver.apphelpers;

import android.content.Context;
import android.content.Intent;

import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.driver.services.TakeTripIntentService;
import com.jallalin.yaxi.driver.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class TripManager {

    /**
     * HashMap order is unspecified, so "next" means the first match in iteration order, not the
     * oldest trip.
     */
    private static final HashMap<String, Trip> tripList = new HashMap<>();
    private String driverId;

    public TripManager(String driverId) {
        super();
        this.driverId = driverId;
    }

    public boolean insertTrip(Trip trip) {
        // A duplicate id is refused, and the stored trip stays as it was.
        if (!tripList.containsKey(trip.getTripId())) {
            tripList.put(trip.getTripId(), trip);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The count includes processed and expired entries.
     */
    public int getListSize() {
        return tripList.size();
    }

    public boolean hasTrips() {
        boolean result = false;

        if (tripList.size() != 0) {
            Iterator it = tripList.entrySet().iterator();

            while (it != null && it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Trip nextTrip = (Trip) pair.getValue();

                if (isTripStillValid(nextTrip) && !nextTrip.processed) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Expired, unprocessed trips met before the first valid one are marked processed and rejected.
     * Those after it wait for a later call.
     */
    public Trip getNextTrip(Context context) {

        if (tripList.size() != 0) {
            Iterator it = tripList.entrySet().iterator();

            while (it != null && it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Trip nextTrip = (Trip) pair.getValue();

                if (isTripStillValid(nextTrip) && !nextTrip.processed) {
                    // ok here
                    nextTrip.processed = true;
                    // Putting under an existing key only replaces the value, so the open iterator
                    // stays usable.
                    tripList.put(nextTrip.getTripId(), nextTrip);
                    return nextTrip;
                } else {

                    if (!nextTrip.processed) {
                        nextTrip.processed = true;
                        tripList.put(nextTrip.getTripId(), nextTrip);
                        rejectTripTask(nextTrip, context);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works like getNextTrip but only looks: it marks nothing and rejects nothing.
     */
    public Trip hasNextTrip() {
        if (tripList.size() != 0) {
            Iterator it = tripList.entrySet().iterator();

            while (it != null && it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Trip nextTrip = (Trip) pair.getValue();

                if (isTripStillValid(nextTrip) && !nextTrip.processed) {
                    // ok here
                    return nextTrip;
                }
            }
        }
        return null;
    }


    public void clearQueue() {
        if (tripList.size() != 0) {
            Iterator it = tripList.entrySet().iterator();

            while (it != null && it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Trip nextTrip = (Trip) pair.getValue();

                if (nextTrip.processed) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that tripList.remove would raise inside the loop.
                    it.remove();
                }
            }
        }
    }

    private void rejectTripTask(Trip trip, Context context) {
        try {
            Intent appIntent = new Intent(context, TakeTripIntentService.class)
                    .putExtra("tripId", trip.getTripId())
                    .putExtra("driverId", driverId);
            context.startService(appIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isTripStillValid(Trip trip) {
        boolean result = false;
        if (trip != null) {
            Calendar c = Calendar.getInstance();
            Calendar compare = Calendar.getInstance();
            // Expiration is in seconds, hence the factor of 1000. A timestamp of 10:00:00 with 30
            // gives a deadline of 10:00:30.
            compare.setTimeInMillis(trip.getTimeStamp().getTimeInMillis() + (trip.getExpirationTime() * 1000)); // add expiration time in secs

            String info = "";
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd-MMM-yyyy hh:mm aa", Locale.getDefault());
            info = sdf.format(c.getTime()) + " - ";

            info += sdf.format(compare.getTime());

            info += " regreso: " + (c.compareTo(compare) != 1);
            Logger.d(info);
            // compareTo returns 1 only when now is past the deadline, so a trip stays valid up to
            // and including the deadline itself.
            if (c.compareTo(compare) == 1) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }
}
