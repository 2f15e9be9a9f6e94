/*
 * Shows one incoming trip offer to a driver and sends the driver's accept or reject answer to the
 * Yaxi API. onCreate takes the next queued trip from TripManager and asks for the map
 * asynchronously. onMapReady then calls setupNewTrip, which starts a once-a-second countdown,
 * draws the pickup circle or the fixed-price route and loops a sound. Accepting, rejecting or the
 * countdown reaching zero runs the AcceptTrip task. A successful accept stores the trip and opens
 * OnGoingTripActivity. A rejection, or a failed accept after at most one retry, moves on to the
 * next queued trip through SearchForNewTrips, which returns to the main screen once the queue is
 * empty.
 */
package com.jallalin.yaxi.driver.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.localytics.android.Localytics;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiMessage;
import com.jallalin.yaxi.api.exceptions.YaxiMessageException;
import com.jallalin.yaxi.api.net.NetClient;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.apphelpers.TripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.database.TripsDataSource;
import com.jallalin.yaxi.driver.util.log.Logger;
import com.jallalin.yaxi.driver.utils.Utilidades;

import net.simonvt.messagebar.MessageBar;

/**
 * Listens for the accept and reject buttons, and receives the map callback so that trip drawing
 * waits until a GoogleMap exists.
 */
public class ActivityNewTrip extends BaseActivity implements View.OnClickListener,
        OnMapReadyCallback {
    private MessageBar messageBar;
    private TextView calle;
    private TextView colonia;
    private GoogleMap map;
    private Trip trip;

    private AcceptTrip acceptTrip;
    private TripManager tripManager;
    /**
     * Retry counter for a failed accept; takeTrip(true) resets it to 0 and onPostExecute allows
     * one retry while it is 0.
     */
    private int contador = 0;
    private MediaPlayer mediaPlayer;
    private ProgressBar progressTimeout;
    /**
     * Set per trip in setupNewTrip; when true, accepting first shows a confirmation dialog instead
     * of calling the API at once.
     */
    private boolean isFixedPriceTrip = false;
    private View normalTripWrapper;
    private View fixedTripWrapper;
    private TextView txtFixedFrom;
    private TextView txtFixedTo;
    private TextView txtFixedPrice;
    /**
     * Read in onPreExecute to choose between the "taking trip" dialog and moving straight on to
     * the next trip.
     */
    private boolean isAccepted;
    /**
     * Remaining countdown time in milliseconds for the trip on screen, counted down by
     * runnableTimer.
     */
    private long millisUntilFinished;
    private YaxiDriver yaxiDriver;
    private View mapView;

    /**
     * Outcome of one AcceptTrip run; TRIP_ERROR is the default when the call throws.
     */
    private enum newTripState {
        ALREADY_TAKEN,
        SUCCESS,
        TRIP_ERROR, NO_INTERNET
    }

    private final Handler handlerTimer = new Handler();


    /**
     * Countdown tick: each run removes one second and reschedules itself, so only one chain of
     * posts may be alive at a time. With a time on screen of 30, the first run (posted with no
     * delay) leaves 29000, and the run that reaches 0 comes about 29 seconds later and rejects the
     * trip.
     */
    private final Runnable runnableTimer = new Runnable() {
        @Override
        public void run() {
            millisUntilFinished = millisUntilFinished - 1000;

            if (millisUntilFinished <= 0) {
                Logger.d("rechazando viaje por timeout");
                //Send analytics event on no action for offer.
                Localytics.tagEvent("offerNoAction");
                rejectTrip();
            } else {
                // The long is cast to int before dividing, giving whole seconds to match the bar's
                // maximum set in setupNewTrip.
                progressTimeout.setProgress((int) millisUntilFinished / 1000);
                handlerTimer.postDelayed(runnableTimer, 1000);
            }
        }
    };

    /**
     * Trip drawing needs the map, so setupNewTrip first runs from here; without a map the offer
     * cannot be shown and the activity closes.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            map = googleMap;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setMyLocationEnabled(true);
            map.setTrafficEnabled(false);
            // Leaves 70 pixels at the top of the map free of map controls.
            map.setPadding(0, 70, 0, 0);
            setupNewTrip();
        } else {
            Logger.d("Mapa nulo, algo paso :s");
            finish();
        }
    }

    /**
     * When no trip is queued, the layout is never set and the activity hands over to the main
     * screen at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        yaxiDriver = new YaxiDriverCredentialsManager(this).get();
        tripManager = new TripManager(yaxiDriver.getId());
        trip = tripManager.getNextTrip(getApplicationContext());

        if (trip == null) {
            Logger.d("Trip nulo onCreate o expirado");
            setupMainIntent();
        } else {
            setDefaultFlags();
            setContentView(R.layout.activity_nuevo_viaje);
            // Marks the driver as reviewing an offer; setupMainIntent and a successful accept
            // later replace this stage.
            YaxiTripManager.setTripStage(getApplicationContext(), YaxiTripManager.DriverStage.REVIEWING_TRIP);
            /* pide que la posición se actualice cada 4 segundos mientras se revisa el viaje */
            sendBroadcast(new Intent("com.safertaxi.drivers.SET_LOCATION_TIME").putExtra("time_fix", 4000L));
            calle = (TextView) findViewById(R.id.calle);
            colonia = (TextView) findViewById(R.id.colonia);
            Button rechazar = (Button) findViewById(R.id.rechazar);
            Button aceptar = (Button) findViewById(R.id.aceptar);
            progressTimeout = (ProgressBar) findViewById(R.id.progress_timeout);
            fixedTripWrapper = findViewById(R.id.fixedTripWrapper);
            normalTripWrapper = findViewById(R.id.normalTripWrapper);
            txtFixedFrom = (TextView) findViewById(R.id.txtFixedFrom);
            txtFixedTo = (TextView) findViewById(R.id.txtFixedTo);
            txtFixedPrice = (TextView) findViewById(R.id.txtFixedPrice);
            rechazar.setOnClickListener(this);
            aceptar.setOnClickListener(this);
            messageBar = new MessageBar(this);
            Logger.d("Obtenemos primer trip onCreate ActivityNewTrip");
            // The rest of setup continues in onMapReady once the map is delivered.
            setUpMapIfNeeded();
            mediaPlayer = MediaPlayer.create(this, R.raw.yaxi);
            // Looping keeps the alert sounding until stopSound pauses it on a click, a stop or the
            // end of the offer.
            if (mediaPlayer != null)
                mediaPlayer.setLooping(true);
        }
    }

    /**
     * Leaves the offer screen: stops the countdown and sound, puts the driver back to WAITING and
     * opens the main screen.
     */
    private void setupMainIntent() {
        Logger.d("Trip expirado");
        stopTimer();
        YaxiTripManager.setTripStage(this, YaxiTripManager.DriverStage.WAITING);
        Utilidades.launchMainIntent(this);
        finish();
    }

    /**
     * Used for the reject button, the countdown timeout and the fixed-price dialog's reject. Its
     * task is not stored in acceptTrip, so it does not block an accept task.
     */
    private void rejectTrip() {
        isAccepted = false;
        // First flag true means reject; the second is passed through to the API call unchanged.
        new AcceptTrip().execute(new Boolean[]{true, false});
    }

    /**
     * Starts the offer for whatever is now in trip; called for the first trip and again for each
     * next trip. It does nothing until the map is ready.
     */
    private void setupNewTrip() {
        if (map != null) {
            // Removes the previous trip's circle or markers before drawing the new one.
            map.clear();
            // Cancels any pending tick so that the post below starts a single countdown chain
            // instead of a second one running twice as fast.
            handlerTimer.removeCallbacks(runnableTimer);
            final int expiration = trip.getTimeOnScreen();
            progressTimeout.setMax(expiration);
            // getTimeOnScreen is in seconds; for example 30 gives a bar maximum of 30 and 30000 ms
            // to count down.
            millisUntilFinished = expiration * 1000;
            Logger.d("procesando trip " + trip.getTripId());
            handlerTimer.post(runnableTimer);
            isFixedPriceTrip = trip.hasDriverFixedPrice();

            if (isFixedPriceTrip) {
                setupFixedDestinationTrip();
            } else {
                setupNormalTrip();
            }

            // Failures to start the sound are ignored so the offer still appears silently.
            try {
                if (mediaPlayer != null)
                    mediaPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows a street-address offer: a 250 m circle around the pickup point with the camera at zoom
     * 16. Map errors, even an OutOfMemoryError, are caught so that the address text below is still
     * filled in.
     */
    private void setupNormalTrip() {
        try {
            System.gc();
            // Without a pickup location nothing is drawn and the camera stays where it was.
            if (trip.getPickupLocation() != null) {
                map.addCircle(
                        new CircleOptions()
                                .center(new LatLng(trip.getPickupLocation().getLatitude(), trip.getPickupLocation().getLongitude()))
                                .radius(250) // In meters
                                .fillColor(Color.parseColor("#3CFF0000"))
                                .strokeColor(Color.parseColor("#3CFF0000"))
                );

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(trip.getPickupLocation().getLatitude(), trip.getPickupLocation().getLongitude()), 16));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }

        // Swaps the panels so only the normal-trip panel is visible.
        normalTripWrapper.setVisibility(View.VISIBLE);
        fixedTripWrapper.setVisibility(View.GONE);
        calle.setText(trip.getAddress().getRoute());
        colonia.setText(trip.getAddress().getNeighborhood());
    }

    /**
     * Shows a fixed-price offer with both addresses and the price, puts a marker at pickup and at
     * destination, and frames both on the map.
     */
    private void setupFixedDestinationTrip() {
        normalTripWrapper.setVisibility(View.GONE);
        fixedTripWrapper.setVisibility(View.VISIBLE);
        txtFixedFrom.setText("De: " + trip.getAddress().getRoute() + " " + trip.getAddress().getNeighborhood());
        txtFixedTo.setText("A:  " + trip.getDestination().getFormattedAddress() + " " + trip.getDestination().getFormattedNeighborhood());
        // The price follows the currency symbol string with no separator.
        txtFixedPrice.setText(getString(R.string.general_currency_symbol) + trip.getDestination().getPrice());

        LatLng origin = new LatLng(trip.getPickupLocation().getLatitude(), trip.getPickupLocation().getLongitude());
        LatLng dest = new LatLng(trip.getDestination().latitude, trip.getDestination().longitude);

        map.addMarker(new MarkerOptions()
                .position(origin)
                .title(getString(R.string.origin))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pickup))
        );

        map.addMarker(new MarkerOptions()
                .position(dest)
                .title(getString(R.string.destination_title))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_destination))
        );

        // The bounds cover both markers and keep 40 pixels of padding to the map edges.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(origin);
        builder.include(dest);
        zoomMap(CameraUpdateFactory.newLatLngBounds(builder.build(), 40));
    }

    /**
     * Animates to the update. If the map throws IllegalStateException, as bounds-based updates can
     * before the map view has been laid out, the camera is moved on the next global layout
     * instead.
     */
    private void zoomMap(CameraUpdate cu) {
        try {
            map.animateCamera(cu);
        } catch (IllegalStateException e1) {
            // A dead observer cannot take a listener; the camera then stays unchanged.
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so the camera moves only once; API levels
                        // below 16 only have the older method name.
                        if (Build.VERSION.SDK_INT < 16) {
                            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        map.moveCamera(cu);
                    }
                });
            }
        }
    }

    /**
     * Pauses rather than stops, so setupNewTrip can start the same player again for the next
     * offer.
     */
    private void stopSound() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops both the sound and the countdown; the countdown can be restarted by a later
     * setupNewTrip or by the fixed-trip dialog being cancelled.
     */
    private void stopTimer() {
        stopSound();
        if (handlerTimer != null)
            handlerTimer.removeCallbacks(runnableTimer);
    }

    /**
     * Starts the accept call unless one is already running; acceptTrip is cleared in
     * onPostExecute, which lets the single retry start a new task.
     */
    private void AcceptTrip() {
        if (acceptTrip == null) {
            isAccepted = true;
            acceptTrip = new AcceptTrip();
            acceptTrip.execute(new Boolean[]{false, false});
        }
    }

    /**
     * The map view is kept for zoomMap's layout listener; onMapReady runs when the map is
     * delivered.
     */
    private void setUpMapIfNeeded()
    //Obtains map from view so it's usable
    {
        if (map == null) {
            SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapa));
            mapView = fragment.getView();
            fragment.getMapAsync(this);
        }
    }

    @Override
    public void onDestroy()
    //Stops sound, timer, unbinds drawables and calls GC
    {

        // Releasing the player frees it for good; it must not be used after this point.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        if (handlerTimer != null) {
            handlerTimer.removeCallbacks(runnableTimer);
        }

        try {
            Utilidades.unbindDrawables(findViewById(R.id.rootNewTripLayout));
            System.gc();
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The sound is paused on any click before the action is handled.
        stopSound();
        switch (v.getId()) {
            case R.id.rechazar:
                //Send analytics event on rejected offer.
                Localytics.tagEvent("offerRejected");
                takeTrip(false);
                break;
            case R.id.aceptar:
                proccessTrip();
                break;
            default:
                break;
        }
    }

    /**
     * A fixed-price accept freezes the countdown while the driver reads the warning; a normal
     * accept goes straight to the API.
     */
    private void proccessTrip() {
        //Send analytics event on accepted offer.
        Localytics.tagEvent("offerAccepted");
        if (isFixedPriceTrip) {
            handlerTimer.removeCallbacks(runnableTimer);
            showFixedTripWarning();
        } else {
            takeTrip(true);
        }
    }

    private void takeTrip(boolean take) {
        if (take) {
            // Each new accept gets a fresh retry allowance.
            contador = 0;
            AcceptTrip();
        } else
            rejectTrip();
    }

    /**
     * Runs the take or reject API call off the main thread. onPreExecute snapshots the trip and
     * updates the screen, doInBackground calls the API, and onPostExecute acts on the outcome only
     * for accepts.
     */
    private class AcceptTrip extends AsyncTask<Boolean, Boolean, newTripState> {

        /**
         * Stays TRIP_ERROR when the API call throws, which lets onPostExecute retry once.
         */
        private newTripState state = newTripState.TRIP_ERROR;
        private boolean rejectTrip;
        /**
         * Copied from the activity in onPreExecute, because a reject replaces the activity's trip
         * before the API call runs.
         */
        private Trip currentTrip;
        /**
         * Set when the API answers with a YaxiMessageException; an accept then shows its text
         * instead of the state-based handling.
         */
        private YaxiMessage message = null;

        @Override
        protected newTripState doInBackground(Boolean... params) {

            try {
                // params[0] true means reject, false means accept.
                rejectTrip = params[0];

                // An accept removes any pending countdown tick here as well, so a timeout reject
                // cannot start while the accept is in flight.
                if (!(rejectTrip)) {
                    if (handlerTimer != null)
                        handlerTimer.removeCallbacks(runnableTimer);
                }

                // Without a network, the API is not called and NO_INTERNET is returned.
                if (!NetClient.isNetworkAvailable(getApplicationContext())) {
                    return newTripState.NO_INTERNET;
                }

                Logger.d("Trip nulo:" + (currentTrip == null) + " Trip tomado? " + rejectTrip);
                // A true result from the API counts as SUCCESS; false is taken to mean another
                // driver got the trip.
                if (Yaxi.getYaxi().takeTrip(yaxiDriver, currentTrip, rejectTrip, params[1])) {
                    state = newTripState.SUCCESS;
                } else {
                    state = newTripState.ALREADY_TAKEN;
                    Logger.d("trip ya tomado: " + currentTrip.getTripId());
                }
            } catch (YaxiMessageException ex) {
                message = ex.getYaxiMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return state;
        }

        @Override
        protected void onPostExecute(newTripState result) {
            // Cleared first so that the retry below, which goes through AcceptTrip(), can start a
            // new task.
            acceptTrip = null;

            // Skips all UI work when the activity is already closing.
            if (!isFinishing() && getApplicationContext() != null) {
                Dialogs.dismissLoadingDialog(ActivityNewTrip.this);

                // A reject needs nothing more here, since onPreExecute already moved on to the
                // next trip.
                if (!rejectTrip) {
                    if (message != null) {
                        messageBar.show(message.message);
                        SearchForNewTrips();
                    } else if (result == newTripState.SUCCESS) {

                        // Before the accepted trip is saved, every stored trip is deleted and the
                        // trip is added to the history.
                        TripsDataSource tds = new TripsDataSource(getApplicationContext());
                        tds.deleteAllTrips();
                        YaxiTripManager.saveTrip(getApplicationContext(), currentTrip);
                        TripHistoryManager tripHistoryManager = new TripHistoryManager(ActivityNewTrip.this);
                        tripHistoryManager.addTrip(currentTrip);
                        Intent intent = new Intent(getApplicationContext(), OnGoingTripActivity.class)
                                .putExtra("trip", currentTrip);
                        YaxiTripManager.setTripStage(getApplicationContext(), YaxiTripManager.DriverStage.ON_WAY_TO_PASSENGER);
                        // CLEAR_TOP with NEW_TASK starts the ongoing-trip screen, and finish()
                        // closes this offer screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // NO_INTERNET and TRIP_ERROR with contador at 0 raise it to 1 and run the
                        // accept again, showing the dialog again. On the second failure the case
                        // falls through to default, and the driver is told the trip is taken.
                        switch (result) {
                            case NO_INTERNET:
                            case TRIP_ERROR:
                                // retry once before giving up on the trip
                                if (contador == 0) {
                                    contador++;
                                    AcceptTrip();
                                    return;
                                }
                            default:
                                break;
                        }

                        // When hasNextTrip returns null a Toast on the application context is used
                        // instead of the message bar, which belongs to this activity.
                        if (tripManager.hasNextTrip() != null) {
                            messageBar.show(getString(R.string.trip_already_taken));
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.trip_already_taken, Toast.LENGTH_LONG).show();
                        }
                        SearchForNewTrips();
                    }
                }
            }
        }


        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the main thread before doInBackground. An accept shows the loading dialog. A
         * reject moves on to the next trip at once, after currentTrip has kept the rejected one
         * for the API call.
         */
        @Override
        protected void onPreExecute() {

            // Pauses the sound and cancels the countdown for both accept and reject.
            stopTimer();
            currentTrip = ActivityNewTrip.this.trip;
            if (isAccepted) {
                Dialogs.showDialog(ActivityNewTrip.this, getString(R.string.taking_trip_title), getString(R.string.taking_trip_message));
                Logger.d("Timer cancelado en Aceptar viaje");
            } else {
                SearchForNewTrips();
            }

        }
    }

    /**
     * Replaces trip with the next queued one and restarts the offer screen for it, or leaves for
     * the main screen when none is left.
     */
    private void SearchForNewTrips() {
        Logger.d("Buscando nuevo Trip en ActivityNewTrip");
        trip = tripManager.getNextTrip(getApplicationContext());

        if (trip == null) {
            Logger.d("Trip nulo en SearchForNewTrips");
            setupMainIntent();
        } else {
            setupNewTrip();
        }
    }

    /**
     * With no call to super, the back key does nothing, so the offer can only end by accept,
     * reject or timeout.
     */
    @Override
    public void onBackPressed() {
        //Desactiva el boton atrás
    }

    /**
     * Only the sound is paused; the countdown keeps running while the activity is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopSound();
    }

    /**
     * Asks the driver to confirm a fixed-price trip, showing pickup route, destination title and
     * price. The countdown stays paused while the dialog is open.
     */
    private void showFixedTripWarning() {
        // Without the data for the message, setupNewTrip shows the same trip again with the
        // countdown back at its full length.
        if (trip == null || trip.getAddress() == null || trip.getDestination() == null) {
            setupNewTrip();
        } else {
            // Accept and reject both go through takeTrip; cancelling the dialog posts the tick
            // again, which resumes the countdown and takes off one more second at once.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.fixed_trip_warning_title)
                    .setMessage(
                            String.format(getString(R.string.fixed_trip_warning_message),
                                    trip.getAddress().getRoute(),
                                    trip.getDestination().destinationTitle,
                                    trip.getDestination().getPrice()))
                    .setPositiveButton(R.string.accept_message, (dialog, which) -> takeTrip(true))
                    .setNegativeButton(R.string.reject, (dialog, which) -> takeTrip(false))
                    // Dismissed with back or an outside tap, the countdown goes on.
                    .setOnCancelListener(dialog -> handlerTimer.post(runnableTimer))
                    .create()
                    .show();
        }
    }
}
