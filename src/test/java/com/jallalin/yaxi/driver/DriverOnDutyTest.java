/*
 * Runs the driver app's main screen under Robolectric against a BackendServer from AppRun. It
 * checks availability switching, location reporting, geofence handling, channel pushes,
 * notification taps and push-token registration. launch() sets up the server, permissions and a
 * verified driver once per test, builds the main activity and waits for it to settle; every built
 * activity is kept so closeScreens() can end it. The helpers read what the app did from
 * Robolectric's shadows: started() creates the last started service of a class, opened() returns
 * the last started activity, and push() feeds JSON into PubnubService's private channel callback.
 * Tests often call opened() once before acting, which empties the started-activity queue so a
 * later opened() reports only what the action caused.
 */
package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.utils.Utils;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.api.GeofenceTransitionsIntentService;
import com.jallalin.yaxi.driver.api.PubnubService;
import com.jallalin.yaxi.driver.api.YaxiLocatorBackgroundService;
import com.jallalin.yaxi.driver.apphelpers.BlockUserManager;
import com.jallalin.yaxi.driver.apphelpers.TripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager.DriverStage;
import com.jallalin.yaxi.driver.fragments.FragmentDialogVenueTrip;
import com.jallalin.yaxi.driver.fragments.FragmentStandardBlock;
import com.jallalin.yaxi.driver.ui.ActivityNewTrip;
import com.jallalin.yaxi.driver.ui.EndTripActivity;
import com.jallalin.yaxi.driver.ui.OnGoingTripActivity;
import com.jallalin.yaxi.driver.ui.TripCancelActivity;
import com.jallalin.yaxi.driver.utils.Preferencias;
import com.jallalin.yaxi.driver.utils.Utilidades;
import com.pubnub.api.Callback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Availability, location reporting, pushes, venue trip, notification tap and push registration,
 * each from the launcher against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverOnDutyTest {

    /**
     * Venue id used both when a trip is queued at a venue on the server and as the geofence
     * request id; the venue tests compare fence ids and enter or exit events against it.
     */
    private static final String VENUE = "6598979452403712";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity built by launch(), ended in closeScreens(); launch() may run more than once
     * in one test, so this holds several screens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Null until the first launch() or a test that connects by hand; launch() reuses a server
     * already set, so a test can prepare server state such as a block before launching.
     */
    private BackendServer server;
    private YaxiDriver driver;

    @After
    public void closeScreens() {
        // Ends each screen's lifecycle in the order pause, stop, destroy, as leaving the app
        // would.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** A verified driver opens the app; the main screen settles once the availability is answered. */
    private YaxiDriverMainActivity launch() throws Exception {
        // Only the first call in a test connects, grants permissions and creates the driver; a
        // second launch() in the same test reuses all three.
        if (server == null) {
            server = AppRun.connect();
            AppRun.grantPermissions();
            driver = AppRun.verifiedDriver(server);
        }
        ActivityController<YaxiDriverMainActivity> screen = Robolectric.buildActivity(YaxiDriverMainActivity.class).setup();
        screens.add(screen);
        YaxiDriverMainActivity main = screen.get();
        // Waits, with a limit of 10000, until the status checkbox is enabled; a screen that
        // finishes instead, such as one that hands over to an ongoing trip, also ends the wait.
        AppRun.settle(10000, () -> main.isFinishing() || box(main).isEnabled());
        // Mixpanel 4.6.4 clears the app's flags (getFlushInterval uses &=); the device keeps it installed.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        return main;
    }

    private static CheckBox box(YaxiDriverMainActivity main) {
        return (CheckBox) main.findViewById(R.id.status_driver);
    }

    private boolean available() {
        // Reads availability from the server's record of the driver, not from the app's
        // preference, so assertions check what actually reached the server.
        return server.driverState(driver.getId()).get("available").getAsBoolean();
    }

    /** Creates the service of that class that the app started last, as the system would. */
    private <T extends Service> T started(Class<T> service) {
        Intent intent, found = null;
        // Drains the whole started-service queue and keeps the last intent for this class, since
        // the app may start the same service more than once; services of other classes are dropped
        // from the queue.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) found = intent;
        }
        assertNotNull(service.getSimpleName() + " not started", found);
        // Builds a fresh instance from the found intent and runs onCreate, then onStartCommand
        // with flags 0 and start id 1, as the system would after startService.
        return Robolectric.buildService(service, found).create().startCommand(0, 1).get();
    }

    /** The screen (or page) the app opened last, and forgets the others. */
    private String opened() {
        Intent intent, last = null;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) last = intent;
        // An intent with no component, such as a view of a web page, is reported by its data
        // string; this is how the update push's download page is asserted.
        return last == null ? null : last.getComponent() == null ? last.getDataString() : last.getComponent().getClassName();
    }

    private static Callback channel(PubnubService pubnub) throws Exception {
        // Reaches the private callback the service registers for its channels, so tests can
        // deliver messages, errors and reconnects without a network.
        Field field = PubnubService.class.getDeclaredField("mCallbackChannel");
        field.setAccessible(true);
        return (Callback) field.get(pubnub);
    }

    /** Plays the PubNub cloud: the message reaches the service's channel callback. */
    private void push(PubnubService pubnub, String message) throws Exception {
        // The channel name is driver_ plus the driver id, the same channel the offer test finds
        // subscribed.
        channel(pubnub).successCallback("driver_" + driver.getId(), new JSONObject(message));
        // Idling the main looper runs whatever the callback posted to the UI thread before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the offer queue holds the trip (a queued id can't be inserted again). */
    private boolean queued(String tripId) {
        // Probes with a trip that holds only the id: insertTrip returns false for an id already
        // queued, and that false becomes true here.
        Trip probe = new Trip();
        probe.setTripId(tripId);
        return !new TripManager(driver.getId()).insertTrip(probe);
    }

    private String newTrip() {
        // Each call creates a new trip on the server with the same passenger, address and payment
        // data, and returns its id.
        return server.createTrip("Luis", "5550002", "Av. Providencia", "1200", "Providencia", -33.43, -70.62, "cash");
    }

    private static void drive(double lat, double lng) {
        // Builds a GPS fix with accuracy 10, stamped with the current time, and hands it to the
        // shadow LocationManager; idling then delivers it to listeners on the main looper.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int notifications() {
        // Counts the notifications currently posted; going on duty posts one and going off duty
        // removes it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    // ---------------------------------------------------------------- job 6

    @Test
    public void theDriverGoesOnDutyAndOffDutyFromTheMainScreen() throws Exception {
        YaxiDriverMainActivity main = launch();
        CheckBox box = box(main);
        // The error line's text is the failure message, so a refused availability shows why it was
        // refused.
        assertTrue(((TextView) main.findViewById(R.id.status_error)).getText().toString(), box.isChecked());
        assertTrue(available());
        assertEquals(1, notifications());
        assertNotNull(started(YaxiLocatorBackgroundService.class));

        // The first click only asks for confirmation; the negative button keeps the driver on duty
        // with the box still checked.
        box.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isChecked());
        // The second click is confirmed with the positive button, and the test waits until the box
        // is enabled again before checking the server and the notification.
        box.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.settle(10000, () -> box.isEnabled());

        assertFalse(box.isChecked());
        assertFalse(available());
        assertEquals(0, notifications());
        // Going off duty stops the locator, which must be the first service in the stopped-service
        // queue.
        assertEquals(YaxiLocatorBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aRefusedAvailabilityRestoresTheSwitchWithItsError() throws Exception {
        server = AppRun.connect();
        AppRun.grantPermissions();
        driver = AppRun.verifiedDriver(server);
        // The block is placed on the server before launch(), which then reuses this server, so the
        // first availability request is refused.
        server.blockDriver(driver.getId(), "standard", "Bloqueo", "Documentos vencidos", 30);

        YaxiDriverMainActivity main = launch();
        assertFalse(box(main).isChecked());
        assertEquals("Documentos vencidos", ((TextView) main.findViewById(R.id.status_error)).getText().toString());
        // The refusal reaches every place that holds availability: the stored preference, the
        // server and the notification.
        assertFalse(Preferencias.getDriverAvailable(app));
        assertFalse(available());
        assertEquals(0, notifications());
    }

    @Test
    public void theNetworkIconFollowsThePushStatusAndTheSystemsConnectivity() throws Exception {
        YaxiDriverMainActivity main = launch();
        TextView network = (TextView) main.findViewById(R.id.status_network);
        TextView error = (TextView) main.findViewById(R.id.status_error);
        PubnubService pubnub = started(PubnubService.class);

        // An error on the driver channel turns the network icon inactive, and a reconnect then
        // shows activating rather than active.
        channel(pubnub).errorCallback("driver_" + driver.getId(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_status_inactive, shadowOf(network.getCompoundDrawables()[0]).getCreatedFromResId());
        channel(pubnub).reconnectCallback("driver_" + driver.getId(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_status_activating, shadowOf(network.getCompoundDrawables()[0]).getCreatedFromResId());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and broadcasting the connectivity change makes the screen
        // show the inactive icon and the internet error text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_status_inactive, shadowOf(network.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(app.getString(R.string.internet_conection_error), error.getText().toString());
    }

    // ---------------------------------------------------------------- job 7

    @Test
    public void theLocatorReportsTheDriversPositionOnItsIntervalAndAddsTheVenueFences() throws Exception {
        launch();
        // Creates the locator the launch started and idles so its start-up work on the main looper
        // runs before any fix arrives.
        started(YaxiLocatorBackgroundService.class);
        shadowOf(Looper.getMainLooper()).idle();
        drive(-33.45, -70.66);
        // Advances the looper clock by the idle reporting interval so the timed report falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YaxiLocatorBackgroundService.GPS_SERVER_TIME_IDLE));
        // The server stores the last location as "lat,lng" text, so the fix is compared as that
        // string.
        AppRun.settle(10000, () -> "-33.45,-70.66".equals(location()));
        assertEquals("-33.45,-70.66", location());

        List<String> fences = new ArrayList<>();
        // Collects the request ids of the geofences registered through GeofencingApi; the venue
        // must be among them and a pending intent for transitions must be registered.
        for (Geofence fence : LocationServices.GeofencingApi.getGeofences()) fences.add(fence.getRequestId());
        assertTrue(fences.contains(VENUE));
        assertNotNull(LocationServices.GeofencingApi.getPendingIntent());
    }

    private String location() {
        // Null while the server has no last_location for the driver, so the settle conditions keep
        // waiting.
        return server.driverState(driver.getId()).has("last_location")
                ? server.driverState(driver.getId()).get("last_location").getAsString() : null;
    }

    @Test
    public void theSetLocationTimeBroadcastChangesTheInterval() throws Exception {
        launch();
        // The first fix is sent before the locator is created, and the wait confirms that its
        // report reached the server.
        drive(-33.45, -70.66);
        started(YaxiLocatorBackgroundService.class);
        AppRun.settle(10000, () -> "-33.45,-70.66".equals(location()));

        drive(-33.40, -70.60);
        // The broadcast sets the reporting interval to the traveling value, then the clock
        // advances by that interval so a report carrying the new fix falls due.
        app.sendBroadcast(new Intent(YaxiLocatorBackgroundService.YAXI_LOCATION_FIX)
                .putExtra(YaxiLocatorBackgroundService.TIME_KEY, YaxiLocatorBackgroundService.GPS_SERVER_TIME_TRAVELING));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YaxiLocatorBackgroundService.GPS_SERVER_TIME_TRAVELING));
        // The doubles -33.40 and -70.60 print as -33.4 and -70.6, so the stored text has no
        // trailing zeros.
        AppRun.settle(10000, () -> "-33.4,-70.6".equals(location()));
        assertEquals("-33.4,-70.6", location());
    }

    // ---------------------------------------------------------------- job 8

    @Test
    public void aTripOfferPushedToTheDriversChannelOpensTheOffer() throws Exception {
        launch();
        PubnubService pubnub = started(PubnubService.class);
        Field field = PubnubService.class.getDeclaredField("mPubnub");
        field.setAccessible(true);
        // Reads the private client to check that both the driver channel and the presence channel
        // are subscribed.
        List<String> channels = Arrays.asList(((com.pubnub.api.Pubnub) field.get(pubnub)).getSubscribedChannelsArray());
        assertTrue(channels.containsAll(Arrays.asList("driver_" + driver.getId(), "presence-drivers")));
        opened();

        String trip = newTrip();
        // An offer pushed to the driver's channel opens the offer screen, queues the trip and sets
        // the stage to reviewing.
        push(pubnub, server.offerTrip(trip, driver.getId()));
        assertEquals(ActivityNewTrip.class.getName(), opened());
        assertTrue(queued(trip));
        assertEquals(DriverStage.REVIEWING_TRIP, YaxiTripManager.getTripStage(app));
    }

    @Test
    public void cancelAndUpdateOfTheTripUnderWayOpenTheirScreens() throws Exception {
        launch();
        String trip = newTrip();
        server.queueAtVenue(trip, VENUE);
        // Once the trip is queued at the venue, the app's client returns it as that venue's trip.
        assertEquals(trip, Yaxi.getYaxi().getVenueTripId(null, VENUE));
        opened();
        // The second launch ends with the main screen finishing and the ongoing-trip screen
        // opened.
        YaxiDriverMainActivity main = launch();
        AppRun.settle(10000, main::isFinishing);
        assertEquals(OnGoingTripActivity.class.getName(), opened());
        PubnubService pubnub = started(PubnubService.class);

        // An update push for the trip under way reopens the ongoing screen and stores the new
        // comment in the saved trip.
        push(pubnub, server.updateTrip(trip, "Portón azul"));
        assertEquals(OnGoingTripActivity.class.getName(), opened());
        assertEquals("Portón azul", YaxiTripManager.getTrip(app).getComment());

        push(pubnub, server.cancelTrip(trip));
        assertEquals(TripCancelActivity.class.getName(), opened());
    }

    @Test
    public void pushesTheDriversStateIgnores() throws Exception {
        launch();
        PubnubService pubnub = started(PubnubService.class);
        opened();

        // A message push with empty contents opens nothing.
        push(pubnub, "{\"type\":\"message\",\"contents\":{}}");
        assertNull(opened());

        String missed = newTrip();
        // While the stored availability is off, an offer is dropped: no screen opens and the trip
        // is not queued.
        Preferencias.setDriverAvailable(app, false);
        push(pubnub, server.offerTrip(missed, driver.getId()));
        assertNull(opened());
        assertFalse(queued(missed));
        Preferencias.setDriverAvailable(app, true);
        String trip = newTrip();
        // With the driver already heading to a passenger, an offer is queued but no offer screen
        // opens.
        YaxiTripManager.setTripStage(app, DriverStage.ON_WAY_TO_PASSENGER);
        String offer = server.offerTrip(trip, driver.getId());
        push(pubnub, offer);
        assertNull(opened());
        assertTrue(queued(trip));

        // Saves the offered trip as the current one, so the update and cancel pushes below refer
        // to it.
        YaxiTripManager.saveTrip(app, Utils.parseJsonTrip(new JSONObject(offer).getJSONObject("contents"), false));
        // In WAITING, TRIP_CHARGE and REVIEWING_TRIP, neither an update nor a cancel opens a
        // screen; the cancel is not sent in REVIEWING_TRIP.
        for (DriverStage stage : new DriverStage[]{DriverStage.WAITING, DriverStage.TRIP_CHARGE, DriverStage.REVIEWING_TRIP}) {
            YaxiTripManager.setTripStage(app, stage);
            push(pubnub, server.updateTrip(trip, "Otro comentario"));
            if (stage != DriverStage.REVIEWING_TRIP) push(pubnub, server.cancelTrip(trip));
            assertNull(stage.name(), opened());
        }
        // The saved comment is still empty, so none of the updates in these stages changed the
        // saved trip.
        assertEquals("", YaxiTripManager.getTrip(app).getComment());

        push(pubnub, "{\"type\":\"update\"}");
        // An update-type push opens a page by its address, which opened() returns as a data
        // string.
        assertEquals("http://download.example/driver", opened());
    }

    @Test
    public void aBlockPushIsStoredAndShownUntilItsEnd() throws Exception {
        YaxiDriverMainActivity main = launch();
        PubnubService pubnub = started(PubnubService.class);

        // A block push is saved through BlockUserManager and shows the standard block fragment in
        // the main screen's block container; the end push clears both.
        push(pubnub, server.blockDriver(driver.getId(), "standard", "Bloqueo", "Documentos vencidos", 30));
        assertTrue(new BlockUserManager(app).get().isBlocked());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_block) instanceof FragmentStandardBlock);

        push(pubnub, server.endBlock(driver.getId()));
        assertFalse(new BlockUserManager(app).get().isBlocked());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_block));
    }

    // ---------------------------------------------------------------- job 17

    @Test
    public void enteringAVenueFenceLeadsToTheVenueTripUnderWay() throws Exception {
        YaxiDriverMainActivity main = launch();
        started(YaxiLocatorBackgroundService.class);
        String trip = newTrip();
        enterVenue(main, trip);
        // The venue dialog is present under its tag once the fence has been entered.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("venue_trip"));

        // Advancing the clock 11 seconds with no answer from the driver leads to the main screen
        // finishing, the ongoing-trip screen opening, and the trip being assigned on the server
        // and stored locally at ON_WAY_TO_PASSENGER.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppRun.settle(15000, main::isFinishing);
        assertTrue(main.isFinishing());
        OnGoingTripActivity ongoing = (OnGoingTripActivity) AppRun.follow(main);
        assertFalse(ongoing.isFinishing());
        assertEquals(trip, YaxiTripManager.getTrip(app).getTripId());
        assertEquals(DriverStage.ON_WAY_TO_PASSENGER, YaxiTripManager.getTripStage(app));
        assertEquals(driver.getId(), server.tripState(trip).get("driver_id").getAsString());
    }

    @Test
    public void leavingAVenueFenceBringsTheMainScreenBackWithoutTheVenueDialog() throws Exception {
        YaxiDriverMainActivity main = launch();
        opened();
        // Builds an exit event for the venue fence and runs the transition service on it directly.
        Intent exit = GeofencingEvent.fill(new Intent(app, GeofenceTransitionsIntentService.class),
                Geofence.GEOFENCE_TRANSITION_EXIT, Collections.singletonList(VENUE));
        Robolectric.buildService(GeofenceTransitionsIntentService.class, exit).create().startCommand(0, 1);
        // Waits for some activity to start, then waits a further 1000 with a condition that never
        // holds, so a late venue dialog would have time to appear.
        AppRun.settle(10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        AppRun.settle(1000, () -> false);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("venue_trip"));
        assertEquals(YaxiDriverMainActivity.class.getName(), opened());

        // While the driver is traveling, the same exit event opens nothing.
        YaxiTripManager.setTripStage(app, DriverStage.TRAVELING);
        Robolectric.buildService(GeofenceTransitionsIntentService.class, exit).create().startCommand(0, 1);
        AppRun.settle(2000, () -> false);
        assertNull(opened());
    }

    // ---------------------------------------------------------------- job 20

    @Test
    public void tappingTheOngoingNotificationOpensTheScreenOfTheStoredStage() throws Exception {
        launch();
        // The map keeps insertion order, so stages are tried in a fixed order; each stage maps to
        // the screen a tap should open.
        Map<DriverStage, Class<?>> screens = new LinkedHashMap<>();
        screens.put(DriverStage.ON_WAY_TO_PASSENGER, OnGoingTripActivity.class);
        screens.put(DriverStage.REVIEWING_TRIP, ActivityNewTrip.class);
        screens.put(DriverStage.TRIP_CHARGE, EndTripActivity.class);
        screens.put(DriverStage.WAITING, YaxiDriverMainActivity.class);
        opened();
        // The system hands the tap's PendingIntent to the receiver it names.
        Intent intent = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Instantiates the receiver named by the saved intent, so the test can call onReceive with
        // that intent once for each stage.
        BroadcastReceiver tap = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
        for (Map.Entry<DriverStage, Class<?>> stage : screens.entrySet()) {
            YaxiTripManager.setTripStage(app, stage.getKey());
            tap.onReceive(app, intent);
            // The stage name is used as the assertion message, so a failure shows which stage
            // opened the wrong screen.
            assertEquals(stage.getKey().name(), stage.getValue().getName(), opened());
        }
    }

    // ---------------------------------------------------------------- job 21

    @Test
    public void theGcmIdIsObtainedHandedToTheHelpDeskAndStored() throws Exception {
        launch();
        // Waits until a registration id is stored, then checks that the same id was logged as
        // registered under the log tag helpDeskGot reads.
        AppRun.settle(10000, () -> !Utilidades.getRegistrationId(app).isEmpty());
        String id = Utilidades.getRegistrationId(app);
        assertFalse(id.isEmpty());
        assertTrue(helpDeskGot(id));
    }

    @Test
    public void aStoredGcmIdIsReused() throws Exception {
        // An id stored before launch is handed over and left in place rather than replaced by a
        // new one.
        Utilidades.storeRegistrationId(app, "stored-id");
        launch();
        AppRun.settle(10000, () -> helpDeskGot("stored-id"));
        assertTrue(helpDeskGot("stored-id"));
        assertEquals("stored-id", Utilidades.getRegistrationId(app));
    }

    /** The trip waits at the venue and the driver enters its fence, until its dialog shows. */
    private void enterVenue(YaxiDriverMainActivity main, String trip) throws Exception {
        server.queueAtVenue(trip, VENUE);
        // Sends an enter event for the venue through the pending intent the locator registered,
        // then creates the transition service that this started, as the system would.
        LocationServices.GeofencingApi.getPendingIntent().send(app, 0,
                GeofencingEvent.fill(new Intent(), Geofence.GEOFENCE_TRANSITION_ENTER, Collections.singletonList(VENUE)));
        shadowOf(Looper.getMainLooper()).idle();
        started(GeofenceTransitionsIntentService.class);
        AppRun.settle(10000, () -> main.getSupportFragmentManager().findFragmentByTag("venue_trip") != null);
    }

    private static boolean helpDeskGot(String id) {
        // Matches only the exact message "registerDeviceToken " followed by the id.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Helpshift")) {
            if (item.msg.equals("registerDeviceToken " + id)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- jobs 6 and 17 once more

    @Test
    public void withNoServerAtStartTheStoredAvailabilityIsKept() throws Exception {
        server = AppRun.connect();
        AppRun.grantPermissions();
        driver = AppRun.verifiedDriver(server);
        // Points the app at a local port where nothing listens, so the availability call at start
        // fails.
        DriverApplication.INSTANCE.changeServer("https://localhost:1/", false);

        YaxiDriverMainActivity main = launch();
        // With the server unreachable the box ends enabled and checked and the locator starts, so
        // the stored availability is kept.
        assertTrue(box(main).isEnabled());
        assertTrue(box(main).isChecked());
        assertTrue(Preferencias.getDriverAvailable(app));
        assertNotNull(started(YaxiLocatorBackgroundService.class));
    }

    @Test
    public void theVenueDialogReleasesItsSoundWhenCancelled() throws Exception {
        // Registers media info for the app's raw sound so ShadowMediaPlayer can play it: a 3600000
        // duration and no preparation delay keep it playing while the test checks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.yaxi),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        YaxiDriverMainActivity main = launch();
        started(YaxiLocatorBackgroundService.class);
        String trip = newTrip();
        enterVenue(main, trip);
        DialogFragment venue = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("venue_trip");
        // Reads the dialog's private player so the test can see it playing, and after cancel see
        // it reach END, the state release() leaves.
        Field field = FragmentDialogVenueTrip.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(venue));
        assertTrue(player.isReallyPlaying());

        venue.getDialog().findViewById(R.id.btnCancelTrip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("venue_trip"));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        server.cancelTrip(trip); // the stand-in is shared: no other test meets this trip at the venue
    }
}
