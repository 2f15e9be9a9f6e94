/*
 * Keeps a current device location and reports it to the server on a repeating timer, and can
 * register enter and exit geofences around venues. onCreate reads the driver id, seeds the last
 * location, registers two receivers, starts the report loop on mHandler and builds the geofences.
 * onStartCommand turns platform location updates on or off from the driver-availability
 * preference, and onLocationChanged updates the shared static mLastLocation that the loop reads. A
 * broadcast carrying TIME_KEY changes the loop interval, and each report's outcome is rebroadcast
 * as a status ordinal. onDestroy undoes the onCreate setup.
 */
package com.jallalin.yaxi.driver.api;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.Flavour;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.api2.WrapperApi;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.model.ModelVenueGeofence;
import com.jallalin.yaxi.driver.util.UtilsGeolocation;
import com.jallalin.yaxi.driver.util.log.Logger;
import com.jallalin.yaxi.driver.utils.Preferencias;
import com.jallalin.yaxi.driver.utils.UtilVenues;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class YaxiLocatorBackgroundService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * Action of the broadcast that changes the report interval; its TIME_KEY extra carries the new
     * interval as a long in milliseconds.
     */
    public static final String YAXI_LOCATION_FIX = "com.safertaxi.drivers.SET_LOCATION_TIME";
    public static final String MIXPANEL_SURVEY_END = "com.mixpanel.end_survey";
    public static final String TIME_KEY = "time_fix";

    /**
     * Report intervals in milliseconds (4 s and 30 s); mCurrentTime starts at the idle value until
     * a TIME_KEY broadcast replaces it.
     */
    public static final long GPS_SERVER_TIME_TRAVELING = 4000;
    public static final long GPS_SERVER_TIME_IDLE = 30000;
    /**
     * Static, so the fix and interval outlive any single service instance within the process.
     */
    static Location mLastLocation;
    static long mCurrentTime = GPS_SERVER_TIME_IDLE;
    String mDriverId;
    private GoogleApiClient mGoogleApiClient;
    private LocationManager mLocManager;
    private final IntentFilter FILTER_LOCATION = new IntentFilter(YAXI_LOCATION_FIX);
    private final IntentFilter FILTER_SURVEY = new IntentFilter(MIXPANEL_SURVEY_END);
    private ArrayList<Geofence> mGeofenceList = new ArrayList<>();
    /**
     * 43200000 ms is 12 hours, after which each venue geofence expires.
     */
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = 43200000L;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once here and sent with every location report.
        mDriverId = new YaxiDriverCredentialsManager(this).get().getId();
        mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Seeds the location so the first tick can report before any new fix arrives.
        mLastLocation = UtilsGeolocation.getBestLastKnownLocation(this);
        registerReceiver(mReceiverLocation, FILTER_LOCATION);
        registerReceiver(mReceiverSurvey, FILTER_SURVEY);
        // post runs the first tick at once; the runnable then reposts itself.
        mHandler.post(mRunnable);
        createGeoFence();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below asks the system to restart the service after it is killed, and each
        // start re-checks this preference.
        boolean isServiceActive = Preferencias.getDriverAvailable(getApplicationContext());
        if (isServiceActive) {
            try {
                if (mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // minTime 0 and minDistance 5, so updates can arrive as often as the provider
                    // produces them once the device moves 5 metres.
                    mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 5, this);
                }
                if (mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, this);
                } else {
                    // The toast only warns; network updates requested above can still arrive.
                    Toast.makeText(this, R.string.error_gps_off, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Only the listener stops here; the report loop keeps sending the last stored fix.
            mLocManager.removeUpdates(this);
        }
        return Service.START_STICKY;
    }

    /**
     * Builds one geofence per venue, keyed by venue id, then connects the client; the fences are
     * registered later in onConnected.
     */
    private void createGeoFence() {
        if (Flavour.SET_GEO_FENCE) {
            ArrayList<ModelVenueGeofence> venueList = UtilVenues.getVenueList();
            for (ModelVenueGeofence venues : venueList) {
                mGeofenceList.add(new Geofence.Builder()
                    .setRequestId(venues.venueId)
                    .setCircularRegion(venues.latLng.latitude, venues.latLng.longitude, venues.geofenceRadius)
                    .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
            }
            buildGoogleApiClient();
        }
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device already inside a fence gets an enter event when the
        // fences are registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
        // connect is asynchronous; the result comes back through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
        // Without this the runnable would keep reposting itself after the service is gone.
        mHandler.removeCallbacks(mRunnable);
        unregisterReceiver(mReceiverLocation);
        unregisterReceiver(mReceiverSurvey);
        removeGeoFences();
    }

    private void removeGeoFences() {
        if (Flavour.SET_GEO_FENCE) {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    // Removal needs a connected client, and it finds the fences through the same
                    // PendingIntent used to add them.
                    LocationServices.GeofencingApi.removeGeofences(
                        mGoogleApiClient,
                        getGeofencePendingIntent()
                    ).setResultCallback(this);
                }
                if (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // A new fix replaces the stored one only when UtilsGeolocation.isBetterLocation accepts
        // it.
        if (UtilsGeolocation.isBetterLocation(newLocation, mLastLocation)) {
            mLastLocation = newLocation;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Registers the fences as soon as the client connects; success or failure goes to
        // onResult.
        LocationServices.GeofencingApi.addGeofences(
            mGoogleApiClient,
            getGeofencingRequest(),
            getGeofencePendingIntent()
        ).setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private PendingIntent getGeofencePendingIntent() {

        // Same target component and request code 0 each time, so addGeofences and removeGeofences
        // get matching PendingIntents.
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences().
        return PendingIntent.getService(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onResult(@NonNull Status status) {
        // Handles the results of both the add and the remove request.
        if (status.isSuccess()) {
            Logger.d("geofences added");
        } else {
            Logger.d("Error onResult " + status.getStatusCode());
        }
    }

    /**
     * Created during construction on the service's main thread, so the runnable and the receivers'
     * reposts run there.
     */
    final Handler mHandler = new Handler();

    final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // With no fix yet, nothing is sent, but the loop is still rescheduled below.
            if (mLastLocation != null) {

                // Sends "lat,lng" as plain text, e.g. 19.43 and -99.13 become "19.43,-99.13".
                String location = String.format("%s,%s", mLastLocation.getLatitude(), mLastLocation.getLongitude());

                // Each optional reading falls back to 0 when the fix does not carry it.
                double heading = 0;
                if (mLastLocation.hasBearing()) {
                    heading = mLastLocation.getBearing();
                }

                float horacc = 0;
                if (mLastLocation.hasAccuracy()) {
                    horacc = mLastLocation.getAccuracy();
                }

                float veloc = 0;
                if (mLastLocation.hasSpeed()) {
                    veloc = mLastLocation.getSpeed();
                }

                double altitude = 0;
                if (mLastLocation.hasAltitude()) {
                    altitude = mLastLocation.getAltitude();
                }

                WrapperApi.get().getYaxiApi().sendDriverLocation(
                    Yaxi.getUUID(),
                    mDriverId,
                    location,
                    String.valueOf(heading),
                    String.valueOf(horacc),
                    String.valueOf(horacc),
                    String.valueOf(veloc),
                    String.valueOf(altitude)
                )
                    .map(res -> BaseActivity.checkForError(res))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        res -> sendBroadcast(PubnubService.PubNubStatus.CONNECTED),
                        err -> sendBroadcast(PubnubService.PubNubStatus.CONNECTING)
                    );
            }
            // Uses whatever interval is current at this moment, so a change takes effect on the
            // next tick.
            mHandler.postDelayed(mRunnable, mCurrentTime);
        }
    };

    private final BroadcastReceiver mReceiverLocation = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra(TIME_KEY)) {
                    // Removing the pending tick before reposting keeps a single timer chain; e.g.
                    // a value of 4000 makes the next report come 4 s from now and every 4 s after
                    // that.
                    mCurrentTime = intent.getLongExtra(TIME_KEY, 0);
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, mCurrentTime);
                }
            }
        }
    };

    private final BroadcastReceiver mReceiverSurvey = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Moves the trip from the survey stage back to WAITING; any other stage is left
            // unchanged.
            YaxiTripManager.DriverStage driverStage = YaxiTripManager.getTripStage(getApplicationContext());
            if (driverStage == YaxiTripManager.DriverStage.SURVEY_MIXPANEL) {
                YaxiTripManager.setTripStage(getApplicationContext(), YaxiTripManager.DriverStage.WAITING);
            }
        }
    };

    private void sendBroadcast(PubnubService.PubNubStatus state) {
        // The status travels as the enum's ordinal in "state", so receivers depend on the enum's
        // declaration order.
        Intent intent = new Intent("com.safertaxi.drivers.PUSH_STATUS_CHANGED");
        intent.putExtra("type", "status");
        intent.putExtra("content", "");
        intent.putExtra("state", state.ordinal());
        sendBroadcast(intent);
    }
}
