/*
 * Drives whole trips end to end under Robolectric. Each test first calls mainScreen, which logs a
 * verified driver in against a BackendServer and leaves it available at the pickup point. The test
 * then creates and offers trips on the server, delivers the offer through YaxiPushReceiver as a
 * push, and clicks through the screens the app starts. Robolectric only records started
 * activities, so next() takes the oldest recorded intent and builds its activity. Assertions
 * compare screen text, the stored DriverStage and the server's JSON trip state. The app, server
 * and driver fields are set by mainScreen, which must run before any other helper.
 */
package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.api.PubnubService;
import com.jallalin.yaxi.driver.api.YaxiPushReceiver;
import com.jallalin.yaxi.driver.api2.WrapperApi;
import com.jallalin.yaxi.driver.apphelpers.TripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager.DriverStage;
import com.jallalin.yaxi.driver.database.TripsDataSource;
import com.jallalin.yaxi.driver.services.TakeTripIntentService;
import com.jallalin.yaxi.driver.ui.ActivityNewTrip;
import com.jallalin.yaxi.driver.ui.ActivityRatePassenger;
import com.jallalin.yaxi.driver.ui.EndTripActivity;
import com.jallalin.yaxi.driver.ui.OnGoingTripActivity;
import com.jallalin.yaxi.driver.ui.OnGoingTripActivityMap;
import com.jallalin.yaxi.driver.ui.TripCancelActivity;
import com.jallalin.yaxi.driver.ui.TripHistoryManager;
import com.jallalin.yaxi.driver.utils.Preferencias;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

/**
 * Jobs 9 to 13: a trip offered by the stand-in, pushed to the app, taken, driven, charged, rated
 * or cancelled, each from the launcher's main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

    private Application app;
    private BackendServer server;
    /**
     * The driver logged in by mainScreen; its id is the one offers are addressed to and the one
     * the server records as taking a trip.
     */
    private YaxiDriver driver;

    // ---------------------------------------------------------------- job 9
    @Test
    public void anOfferShownOnTheMainScreenIsTakenAndTheTripGetsUnderWay() throws Exception {
        mainScreen(8);
        String trip = newTrip("cash");
        ActivityNewTrip offer = offer(trip);
        // The offer shows the route in calle and the neighborhood in colonia, the same values
        // newTrip passes to createTrip.
        assertEquals("Alameda", text(offer, R.id.calle));
        assertEquals("Centro", text(offer, R.id.colonia));
        assertEquals(1, map(offer, R.id.mapa).getCircles().size());

        assertTrue(accept(offer) instanceof OnGoingTripActivity);
        assertEquals(DriverStage.ON_WAY_TO_PASSENGER, YaxiTripManager.getTripStage(app));
        assertEquals(trip, YaxiTripManager.getTrip(app).getTripId());
        // The history entry's custom id is the trip id with a YX- prefix; for example, a trip T9
        // would appear as YX-T9.
        assertEquals("YX-" + trip, new TripHistoryManager(app).getTrips().get(0).getCustomTripId());
        // The server's record must now carry this driver's id, which shows the take reached the
        // server and not only the local stage.
        assertEquals(driver.getId(), server.tripState(trip).get("driver_id").getAsString());
    }

    @Test
    public void theCountdownRejectsTheOfferOnTimeAndRejectingShowsTheNextOne() throws Exception {
        mainScreen(8);
        String first = newTrip("cash");
        String second = server.createTrip("Eva", "5558888", "Reforma", "5", "Juarez", 19.42, -99.16, "cash");
        ActivityNewTrip offer = offer(first);
        // A second offer pushed while the first is on screen is queued rather than shown at once;
        // it appears only after the reject below.
        push(server.offerTrip(second, driver.getId()));

        // Rejecting sends one rejection for the first trip and loads the queued offer into the
        // same screen instead of finishing it.
        offer.findViewById(R.id.rechazar).performClick();
        AppRun.settle(5000, () -> server.tripState(first).get("rejections").getAsInt() == 1);
        assertEquals(1, server.tripState(first).get("rejections").getAsInt());
        assertEquals("Reforma", text(offer, R.id.calle));
        assertFalse(offer.isFinishing());

        // The second offer's countdown runs on the main looper's fake clock. It is still open
        // after 28 seconds, and one more second closes it, so it expires between 28 and 29
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertFalse(offer.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(offer.isFinishing());
        // The expired offer returns the driver to WAITING on the main screen and is counted as a
        // rejection on the server.
        assertEquals(DriverStage.WAITING, YaxiTripManager.getTripStage(app));
        assertEquals(YaxiDriverMainActivity.class.getName(), nextScreen());
        AppRun.settle(5000, () -> server.tripState(second).get("rejections").getAsInt() == 1);
        assertEquals(1, server.tripState(second).get("rejections").getAsInt());
    }

    @Test
    public void aFixedPriceOfferShowsItsRouteAndPriceAndIsTakenAfterTheWarning() throws Exception {
        mainScreen(8);
        String trip = newTrip("electronic");
        // fixPrice gives the trip a destination and a price of 250, which switches the offer
        // screen to its fixed-trip layout.
        server.fixPrice(trip, "Aeropuerto", "Terminal 1", 19.44, -99.07, "250");
        ActivityNewTrip offer = offer(trip);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.fixedTripWrapper).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.normalTripWrapper).getVisibility());
        // The origin line joins route and neighborhood, and the destination line keeps two spaces
        // after "A:". The price gets a dollar sign, so 250 shows as $250.
        assertEquals("De: Alameda Centro", text(offer, R.id.txtFixedFrom));
        assertEquals("A:  Aeropuerto Terminal 1", text(offer, R.id.txtFixedTo));
        assertEquals("$250", text(offer, R.id.txtFixedPrice));
        // Two markers are expected: the origin and the fixed destination.
        assertEquals(2, map(offer, R.id.mapa).getMarkers().size());

        offer.findViewById(R.id.aceptar).performClick();
        // Accepting a fixed-price offer first raises a warning dialog; its positive button
        // completes the take.
        button(DialogInterface.BUTTON_POSITIVE);
        AppRun.settle(5000, offer::isFinishing);
        assertTrue(next() instanceof OnGoingTripActivity);
        assertEquals(driver.getId(), server.tripState(trip).get("driver_id").getAsString());
    }

    @Test
    public void anOfferTakenByAnotherDriverIsReportedInTheBarOrByAToast() throws Exception {
        mainScreen(8);
        String first = newTrip("cash"), second = newTrip("cash");
        YaxiDriver other = otherDriver();
        ActivityNewTrip offer = offer(first);
        push(server.offerTrip(second, driver.getId()));
        // The other driver takes both trips directly through the API, so any accept by this app
        // finds the trip already taken.
        for (String trip : new String[]{first, second}) {
            server.offerTrip(trip, other.getId());
            Trip t = new Trip();
            t.setTripId(trip);
            assertTrue(Yaxi.getYaxi().takeTrip(other, t, false, false));
        }

        // While the second offer is still queued, a failed accept is reported in the message bar
        // and the screen stays open.
        offer.findViewById(R.id.aceptar).performClick();
        AppRun.settle(5000, () -> bar(offer) != null);
        assertEquals(app.getString(R.string.trip_already_taken), bar(offer));
        assertFalse(offer.isFinishing());

        // The next failed accept finishes the screen and reports by toast instead, then the driver
        // is back on the main screen in WAITING.
        offer.findViewById(R.id.aceptar).performClick();
        AppRun.settle(5000, offer::isFinishing);
        assertEquals(app.getString(R.string.trip_already_taken), ShadowToast.getTextOfLatestToast());
        assertEquals(YaxiDriverMainActivity.class.getName(), nextScreen());
        assertEquals(DriverStage.WAITING, YaxiTripManager.getTripStage(app));
    }

    @Test
    public void aServerMessageShowsInTheBarAndAnExpiredQueuedOfferIsRejectedByTheService() throws Exception {
        mainScreen(8);
        String first = newTrip("cash"), second = newTrip("cash");
        ActivityNewTrip offer = offer(first);
        push(server.offerTrip(second, driver.getId()));
        // Moves the queued offer's timestamp one minute into the past through the live queue, so
        // it counts as expired when the service handles it.
        new TripManager(driver.getId()).hasNextTrip().getTimeStamp().add(Calendar.MINUTE, -1);
        // Cancelling the first trip on the server makes the accept fail, and the server's message
        // is then shown in the bar.
        server.cancelTrip(first);

        offer.findViewById(R.id.aceptar).performClick();
        AppRun.settle(5000, offer::isFinishing);
        assertEquals("El viaje fue cancelado", bar(offer));
        assertEquals(YaxiDriverMainActivity.class.getName(), nextScreen());
        Intent service;
        // Other services may have been started first, so started-service intents are discarded
        // until the TakeTripIntentService one is found.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(TakeTripIntentService.class.getName()));
        // Robolectric does not run started services on its own, so the intent is delivered by
        // building the service and calling startCommand by hand.
        Robolectric.buildService(TakeTripIntentService.class, service).create().startCommand(0, 1);
        AppRun.settle(5000, () -> server.tripState(second).get("rejections").getAsInt() == 1);
        assertEquals(1, server.tripState(second).get("rejections").getAsInt());
    }

    // ---------------------------------------------------------------- job 10

    @Test
    public void theTripWalksItsStagesKeepingEachStepAndTellingTheServer() throws Exception {
        mainScreen(8);
        String trip = newTrip("electronic");
        OnGoingTripActivity ongoing = takeTrip(trip);
        step(ongoing);
        assertEquals(DriverStage.WAITING_FOR_PASSENGER, YaxiTripManager.getTripStage(app));
        assertEquals(4, server.tripState(trip).get("status").getAsInt());
        // Ringing and calling are each counted once by the server; settle waits for both counts
        // before the asserts read them.
        ongoing.findViewById(R.id.buttons_ringbell_ring).performClick();
        ongoing.findViewById(R.id.buttons_bottom_call_passenger).performClick();
        AppRun.settle(5000, () -> server.tripState(trip).get("calls").getAsInt() == 1
                && server.tripState(trip).get("rings").getAsInt() == 1);
        assertEquals(1, server.tripState(trip).get("rings").getAsInt());
        // The call intent is found among started activities by its action, and it dials the
        // passenger phone that newTrip passed.
        assertEquals("tel:5557777", next(Intent.ACTION_CALL).getDataString());

        step(ongoing);
        assertEquals(DriverStage.TRAVELING, YaxiTripManager.getTripStage(app));
        assertEquals(9, server.tripState(trip).get("status").getAsInt());
        // The drop-off point is 0.01 degrees of latitude north of the pickup at 19.43, about 1.1
        // km away.
        locate(19.44, -99.13);
        ongoing.findViewById(R.id.buttons_bottom_change_state).performClick();
        // Arriving asks for confirmation first; its positive button performs the arrival.
        button(DialogInterface.BUTTON_POSITIVE);
        AppRun.settle(5000, ongoing::isFinishing);
        // One step is stored locally for each of the three stage changes made in this test.
        assertEquals(3, new TripsDataSource(app).getAllTrips().size());
        assertEquals(DriverStage.ARRIVED_AT_DESTINATION, YaxiTripManager.getTripStage(app));
        assertEquals(10, server.tripState(trip).get("status").getAsInt());
        assertTrue(next() instanceof EndTripActivity);
    }

    @Test
    public void aCashTripArrivesWithoutTheServerAndTheWarningCanKeepTheTripGoing() throws Exception {
        mainScreen(8);
        String trip = newTrip("cash");
        OnGoingTripActivity ongoing = takeTrip(trip);
        step(ongoing);
        step(ongoing);
        // For a cash trip the arrive tap shows a warning, and its negative button leaves the trip
        // TRAVELING.
        ongoing.findViewById(R.id.buttons_bottom_change_state).performClick();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DriverStage.TRAVELING, YaxiTripManager.getTripStage(app));

        ongoing.findViewById(R.id.buttons_bottom_change_state).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        AppRun.settle(5000, ongoing::isFinishing);
        assertEquals(DriverStage.ARRIVED_AT_DESTINATION, YaxiTripManager.getTripStage(app));
        // The server still reports 9 here, whereas the electronic trip above reached 10, so a cash
        // arrival does not wait on the server.
        assertEquals(9, server.tripState(trip).get("status").getAsInt());
    }

    @Test
    public void theNoShowClaimIsOfferedWhenTheWaitRunsOutAndEndsTheTrip() throws Exception {
        mainScreen(8);
        String trip = newTrip("cash");
        OnGoingTripActivity ongoing = takeTrip(trip);
        step(ongoing);
        View report = ongoing.findViewById(R.id.buttons_ringbell_noshow_report);
        // The no-show counter starts at 04:xx or 05:xx, depending on how much of the wait has
        // already run, while the report button stays hidden.
        assertTrue(text(ongoing, R.id.buttons_ringbell_noshow_counter).matches("0[45]:\\d\\d"));
        assertEquals(View.GONE, report.getVisibility());
        // Five minutes of fake main-looper time use up the wait and reveal the report button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.VISIBLE, report.getVisibility());

        report.performClick();
        // settle waits for a dialog with this exact title; its positive button then ends the trip
        // and sends the driver back to the main screen.
        AppRun.settle(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Reclamo registrado".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DriverStage.WAITING, YaxiTripManager.getTripStage(app));
        assertEquals(YaxiDriverMainActivity.class.getName(), nextScreen());
        assertEquals(18, server.tripState(trip).get("status").getAsInt());
        assertEquals("No Show: ", server.tripState(trip).get("claim").getAsString());
    }

    @Test
    public void navigationAndTheMapShowThePickup() throws Exception {
        mainScreen(8);
        OnGoingTripActivity ongoing = takeTrip(newTrip("cash"));
        ongoing.findViewById(R.id.buttons_top_route_pickup).performClick();
        // Routing to the pickup starts a navigation intent carrying the pickup coordinates
        // 19.43,-99.13 from newTrip.
        assertEquals("google.navigation:q=19.43,-99.13", next(Intent.ACTION_VIEW).getDataString());

        ongoing.findViewById(R.id.buttons_top_show_map).performClick();
        OnGoingTripActivityMap screen = (OnGoingTripActivityMap) next();
        // The map is taken from the fragment in map_layout, and its first marker is expected at
        // the pickup, titled with the passenger's name.
        GoogleMap map = map(screen, R.id.map_layout);
        assertEquals(19.43, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("Luis", map.getMarkers().get(0).getTitle());
    }

    // ---------------------------------------------------------------- job 11

    @Test
    public void aTaximeterTripPollsItsPriceAndChargesIt() throws Exception {
        mainScreen(8);
        String trip = newTrip("cash");
        EndTripActivity end = arrive(trip);
        // With a per-km fare the finish button stays disabled until the taximeter price has been
        // fetched from the server.
        AppRun.settle(5000, () -> end.findViewById(R.id.end_meter_button_finish).isEnabled());
        double price = server.tripState(trip).get("taximeter_price").getAsDouble();
        assertTrue(price > 10);
        // The screen must show the price exactly as String.valueOf formats the server's double,
        // for example 18.8 as "18.8".
        assertEquals(String.valueOf(price), text(end, R.id.end_meter_fare_estimation));

        end.findViewById(R.id.end_meter_button_finish).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next() instanceof ActivityRatePassenger);
        assertEquals(DriverStage.TRIP_RATE_PASSENGER, YaxiTripManager.getTripStage(app));
        // The amount charged on the server must equal the polled taximeter price within 0.001.
        assertEquals(price, server.tripState(trip).get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void aManualElectronicAmountIsCheckedConfirmedAndSent() throws Exception {
        // perKm 0 gives a driver whose fare has no taximeter, so the charge screen asks for a
        // manual amount.
        mainScreen(0);
        String trip = newTrip("electronic");
        EndTripActivity end = arrive(trip);
        EditText amount = end.findViewById(R.id.end_manual_amount);
        assertTrue(amount.isShown());
        // An empty amount is refused with one toast, and 1000 is refused with the electronic
        // maximum toast; 120 passes below.
        end.findViewById(R.id.end_manual_button_finish).performClick();
        assertEquals(app.getString(R.string.charge_price_error), ShadowToast.getTextOfLatestToast());
        amount.setText("1000");
        end.findViewById(R.id.end_manual_button_finish).performClick();
        assertEquals(app.getString(R.string.electronic_payment_max_amount), ShadowToast.getTextOfLatestToast());

        amount.setText("120");
        end.findViewById(R.id.end_manual_button_finish).performClick();
        // An electronic charge is confirmed first, then reports success in a dialog that must be
        // acknowledged before the rating screen opens.
        button(DialogInterface.BUTTON_POSITIVE);
        AppRun.settle(5000, () -> "Cobro exitoso".equals(dialogTitle()));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next() instanceof ActivityRatePassenger);
        assertEquals(120, server.tripState(trip).get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void aManualCashAmountIsSentStraightAway() throws Exception {
        mainScreen(0);
        String trip = newTrip("cash");
        EndTripActivity end = arrive(trip);
        EditText amount = end.findViewById(R.id.end_manual_amount);
        assertTrue(amount.isShown());
        amount.setText("80");
        // A cash amount needs no confirmation dialog; the screen finishes once the amount has been
        // sent.
        end.findViewById(R.id.end_manual_button_finish).performClick();
        AppRun.settle(5000, end::isFinishing);
        assertTrue(next() instanceof ActivityRatePassenger);
        assertEquals(80, server.tripState(trip).get("amount").getAsDouble(), 0.001);
    }

    // ---------------------------------------------------------------- job 12

    @Test
    public void thePassengerIsRatedAndTheEndedTripReachesBalanceAndHistory() throws Exception {
        mainScreen(0);
        String trip = newTrip("electronic");
        EndTripActivity end = arrive(trip);
        ((EditText) end.findViewById(R.id.end_manual_amount)).setText("200");
        end.findViewById(R.id.end_manual_button_finish).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        AppRun.settle(5000, () -> "Cobro exitoso".equals(dialogTitle()));
        button(DialogInterface.BUTTON_POSITIVE);
        ActivityRatePassenger rate = (ActivityRatePassenger) next();

        // Sending without a rating is refused with a toast.
        rate.findViewById(R.id.btnSendPassengerRating).performClick();
        assertEquals(app.getString(R.string.rate_passenger_dialog), ShadowToast.getTextOfLatestToast());
        // The help button opens a dialog titled Conversation without leaving the rating screen.
        rate.findViewById(R.id.btnTripHelp).performClick();
        assertEquals("Conversation", dialogTitle());

        ((RatingBar) rate.findViewById(R.id.ratingPassenger)).setRating(4);
        rate.findViewById(R.id.btnSendPassengerRating).performClick();
        AppRun.settle(5000, rate::isFinishing);
        assertEquals(DriverStage.WAITING, YaxiTripManager.getTripStage(app));
        assertEquals(YaxiDriverMainActivity.class.getName(), nextScreen());
        JsonObject state = server.tripState(trip);
        assertEquals("4.0", state.get("rating").getAsString());
        assertEquals(200, state.get("amount").getAsDouble(), 0.001);
        // A 200 charge leaves this driver's balance on the server at 180.
        assertEquals(180, server.balance(driver.getId()), 0.001);
        // History returns the meter price as the double's text, so 200 reads back as "200.0".
        assertEquals("200.0", Yaxi.getYaxi().getDriverHistory(driver).get(0).getMeter_price());
    }

    // ---------------------------------------------------------------- job 13

    @Test
    public void aCancelledTripSoundsTheAlertUntilAcknowledged() throws Exception {
        mainScreen(8);
        String trip = newTrip("cash");
        takeTrip(trip);
        // The server's cancel message is pushed like any other, and while a trip is under way it
        // opens the cancel screen.
        push(server.cancelTrip(trip));
        TripCancelActivity cancel = (TripCancelActivity) next();
        // The alert player is read by reflection from the activity's mediaPlayer field.
        ShadowMediaPlayer player = shadowOf(player(cancel));
        assertTrue(player.isReallyPlaying());
        assertEquals(DriverStage.TRIP_CANCELED, YaxiTripManager.getTripStage(app));

        cancel.findViewById(R.id.btnCancelAccepted).performClick();
        // Acknowledging stops the sound and returns the driver to WAITING on the main screen.
        assertFalse(player.isReallyPlaying());
        assertEquals(DriverStage.WAITING, YaxiTripManager.getTripStage(app));
        assertEquals(YaxiDriverMainActivity.class.getName(), nextScreen());
    }

    // ---------------------------------------------------------------- the run's part

    /**
     * A verified driver on the main screen, available on the stand-in, at the pickup; perKm 0
     * makes a fare without taximeter.
     */
    private void mainScreen(double perKm) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers the raw alert sound with the shadow media player as one hour (3600000 ms)
        // long, so the cancel screen can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.yaxi),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        server = AppRun.connect();
        AppRun.grantPermissions();
        // perKm only chooses the path and is not passed on. Any positive value uses
        // AppRun.verifiedDriver, and any other value builds a driver on a "libre" fare and logs it
        // in here.
        if (perKm > 0) {
            driver = AppRun.verifiedDriver(server);
        } else {
            driver = new YaxiDriver();
            driver.setId(server.createDriver("Eva", "Soto", "5550003", "CCC333", server.createFare("libre", "Libre", 30, 0, 0)));
            server.verifyDriver(driver.getId());
            driver = Yaxi.getYaxi().loginDriver(driver);
            // Stores the logged-in driver's credentials where the app reads them.
            new YaxiDriverCredentialsManager(app).create(driver);
        }
        // getNextTrip is polled until it returns null and the queue is then cleared, so each test
        // starts with no queued offer.
        TripManager queue = new TripManager(driver.getId());
        while (queue.getNextTrip(app) != null) ;
        queue.clearQueue();
        // Places the driver at the pickup coordinates that every newTrip uses.
        locate(19.43, -99.13);
        Robolectric.buildActivity(YaxiDriverMainActivity.class).setup();
        // Waits up to 10 seconds for the server to report the driver available and for a no-show
        // wait time to be stored.
        AppRun.settle(10000, () -> server.driverState(driver.getId()).get("available").getAsBoolean()
                && Preferencias.getNoShowTimeInMillis(app) > 0);
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    private YaxiDriver otherDriver() throws Exception {
        // A second verified driver on its own fare, made available through the API alone, with
        // nothing stored in the app.
        String id = server.createDriver("Leo", "Paz", "5550002", "BBB222", server.createFare("taxi", "Taxi", 10, 8, 2));
        server.verifyDriver(id);
        WrapperApi.get().getYaxiApi().setAvailability(Yaxi.getUUID(), id, true).toBlocking().first();
        YaxiDriver other = new YaxiDriver();
        other.setId(id);
        return other;
    }

    private String newTrip(String payment) {
        return server.createTrip("Luis", "5557777", "Alameda", "12", "Centro", 19.43, -99.13, payment);
    }

    private void push(String message) {
        // Calls the receiver directly with an intent shaped like the one PubnubService broadcasts,
        // of type mensaje, carrying the server's message.
        new YaxiPushReceiver().onReceive(app, new Intent(PubnubService.PUBNUB_DATA)
                .putExtra("type", "mensaje").putExtra("content", message));
    }

    private ActivityNewTrip offer(String trip) throws Exception {
        // offerTrip returns the message to push, and the offer screen is then expected as the next
        // started activity.
        push(server.offerTrip(trip, driver.getId()));
        return (ActivityNewTrip) next();
    }

    private Activity accept(ActivityNewTrip offer) throws Exception {
        offer.findViewById(R.id.aceptar).performClick();
        // Waits for the offer screen to finish before building the next screen from its intent.
        AppRun.settle(5000, offer::isFinishing);
        return next();
    }

    private OnGoingTripActivity takeTrip(String trip) throws Exception {
        return (OnGoingTripActivity) accept(offer(trip));
    }

    /**
     * Taken, driven 1.1 km and arrived: the charge screen.
     */
    private EndTripActivity arrive(String trip) throws Exception {
        OnGoingTripActivity ongoing = takeTrip(trip);
        step(ongoing);
        step(ongoing);
        locate(19.44, -99.13);
        ongoing.findViewById(R.id.buttons_bottom_change_state).performClick();
        // The arrival warning appears only for some trips, so it is confirmed only when a dialog
        // is actually showing.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
            button(DialogInterface.BUTTON_POSITIVE);
        AppRun.settle(5000, ongoing::isFinishing);
        return (EndTripActivity) next();
    }

    private void step(OnGoingTripActivity ongoing) throws InterruptedException {
        // The stage is captured before the tap, so settle waits for any change rather than for a
        // particular stage.
        DriverStage before = YaxiTripManager.getTripStage(app);
        ongoing.findViewById(R.id.buttons_bottom_change_state).performClick();
        AppRun.settle(5000, () -> YaxiTripManager.getTripStage(app) != before);
    }

    private void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The fix is handed to the shadow location manager as a GPS reading with 5 m accuracy and
        // the current time.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private Activity next() throws ClassNotFoundException {
        // Each call removes the oldest recorded started intent, so calls must follow the order in
        // which the app starts screens.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        // mixpanel 4.6.4 clears every flag but DEBUGGABLE of the app's ApplicationInfo (&= for &)
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        // The class is loaded by name from the intent's component and built with that same intent,
        // so its extras reach the new activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    /**
     * The main screen is only named: building it again would reuse mixpanel's worker, which dies
     * when it flushes (no Apache HttpClient on the class path).
     */
    private String nextScreen() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private Intent next(String action) {
        Intent next;
        // Started activities with another action are discarded until one with the wanted action is
        // found.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!action.equals(next.getAction()));
        return next;
    }

    private static GoogleMap map(Activity screen, int id) {
        // A one-slot array lets the lambda hand the map out, and idling the main looper runs the
        // async callback before the map is read.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(id)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static android.media.MediaPlayer player(Activity screen) throws Exception {
        // Reads the private mediaPlayer field so the test can check the shadow player's state.
        java.lang.reflect.Field field = screen.getClass().getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (android.media.MediaPlayer) field.get(screen);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The MessageBar's text over the screen, if shown.
     */
    private static String bar(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The bar is taken to be a TextView added last to the content frame; with only the
        // layout's own child, the count is 1 and null is returned.
        View last = content.getChildAt(content.getChildCount() - 1);
        return content.getChildCount() > 1 && last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when there is no dialog or the latest one is dismissed, so settle can wait
        // for a new title to appear.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void button(int which) {
        // Idling the main looper after the click runs the work it posted before the test
        // continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- jobs 11 and 13 once more

    @Test
    public void aSecondTapWhileTheChargeIsUnderWaySendsNoSecondEnd() throws Exception {
        mainScreen(0);
        String trip = newTrip("electronic");
        EndTripActivity end = arrive(trip);
        ((EditText) end.findViewById(R.id.end_manual_amount)).setText("150");
        end.findViewById(R.id.end_manual_button_finish).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // The second tap comes while the charge is under way. After an extra second, success must
        // still show, with no connection-error toast and the amount still 150.
        end.findViewById(R.id.end_manual_button_finish).performClick();
        AppRun.settle(5000, () -> "Cobro exitoso".equals(dialogTitle()));
        AppRun.settle(1000, () -> false);
        assertEquals("Cobro exitoso", dialogTitle());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.connection_error)));
        assertEquals(150, server.tripState(trip).get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void theCancelAlertIsReleasedWhenItsScreenIsRecreated() throws Exception {
        mainScreen(8);
        String trip = newTrip("cash");
        takeTrip(trip);
        push(server.cancelTrip(trip));
        // The intent is taken by hand instead of through next(), to keep the ActivityController
        // needed for recreate.
        Intent intent = shadowOf(app).getNextStartedActivity();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        ActivityController<TripCancelActivity> cancel = Robolectric.buildActivity(TripCancelActivity.class, intent).setup();
        ShadowMediaPlayer first = shadowOf(player(cancel.get()));
        assertTrue(first.isReallyPlaying());

        cancel.recreate();
        // Recreating must release the first player, leaving it in END, while the new instance
        // starts playing its own.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertTrue(shadowOf(player(cancel.get())).isReallyPlaying());
    }
}
