/*
 * Exercises trip history and the driver profile under Robolectric against a BackendServer that the
 * @Before connects, with the driver verified and set available through the app's API. endedTrip()
 * walks a trip through offer, take, status update and end using the app's Yaxi client, and records
 * it in TripHistoryManager, so both server history and local history have something to list.
 * Screens are reached from the main screen's menu with fromMenu(), and the activity a screen
 * started is reached with AppRun.follow. Other tests point the app at an unreachable server or
 * drop connectivity, to check cached history and offline refusals.
 */
package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiAddress;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiUser;
import com.jallalin.yaxi.api.utils.Utils;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.api2.WrapperApi;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.ui.ActivityAccountStatement;
import com.jallalin.yaxi.driver.ui.ActivityAddBalanceInstructions;
import com.jallalin.yaxi.driver.ui.TripHistoryActivity;
import com.jallalin.yaxi.driver.ui.TripHistoryDetailActivity;
import com.jallalin.yaxi.driver.ui.TripHistoryManager;
import com.jallalin.yaxi.driver.ui.TripHistoryServerDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryProfileTest {

    private BackendServer server;
    private YaxiDriver driver;

    @Before
    public void driverOnTheStandIn() throws Exception {
        server = AppRun.connect();
        AppRun.grantPermissions();
        driver = AppRun.verifiedDriver(server);
        // Sets the driver available on the server before each test, blocking until the first
        // response arrives.
        WrapperApi.get().getYaxiApi().setAvailability(Yaxi.getUUID(), driver.getId(), true).toBlocking().first();
    }

    /**
     * A trip offered, taken, driven and charged through the app's Yaxi calls; the accepted trip
     * and its price kept in the local history as ActivityNewTrip and EndTripActivity do.
     */
    private Trip endedTrip(String street, float price) throws Exception {
        // Each call creates a new server trip, so two calls give two ended trips.
        String id = server.createTrip("Luis", "5551234", street, "12", "Centro", 19.43, -99.13, "cash");
        // Parses the contents of the offer message the way the app parses a pushed offer.
        Trip trip = Utils.parseJsonTrip(new JSONObject(server.offerTrip(id, driver.getId())).getJSONObject("contents"), false);
        assertTrue(Yaxi.getYaxi().takeTrip(driver, trip, false, false));
        // The trip enters local history as soon as it is taken; its price is written later, by
        // custom trip id, once the trip has ended.
        new TripHistoryManager(RuntimeEnvironment.getApplication()).addTrip(trip);
        Yaxi.getYaxi().updateDriverStatus(trip, 9, null, driver.getId());
        // The price is set before endDriverTrip so the server records it with the end.
        trip.setTripPrice(price);
        Yaxi.getYaxi().endDriverTrip(driver, trip, 5, "", null);
        new TripHistoryManager(RuntimeEnvironment.getApplication()).updateTripPrice(trip.getCustomTripId(), price);
        return trip;
    }

    /**
     * The main screen; Mixpanel 4.6.4 clears the flags of the ApplicationInfo it is given, which
     * under Robolectric is the package manager's own record, so the device's record is put back.
     */
    static YaxiDriverMainActivity mainScreen() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        int flags = info.flags;
        YaxiDriverMainActivity main = Robolectric.buildActivity(YaxiDriverMainActivity.class).setup().get();
        info.flags = flags;
        return main;
    }

    /**
     * The device's media scanner, which the platform asks for the camera's output file.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call with the file named by arg, as a file Uri under EXTRA_STREAM; the
            // method and the extras are ignored.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The other provider operations do nothing and return true, null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Activity fromMenu(int item) throws Exception {
        // Builds a fresh main screen, clicks the menu item and returns the screen that the click
        // started.
        YaxiDriverMainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(item);
        return AppRun.follow(main);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Activity click(ListView list, int position) throws Exception {
        // Clicks the row using the adapter's view for that position, with the position also passed
        // as the id, then follows from the list's context, which must be the activity that owns
        // the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return AppRun.follow((Activity) list.getContext());
    }

    @Test
    public void historyListsTheLocalTripAndTheEndedTripsOfTheServer() throws Exception {
        endedTrip("Av. Juárez", 85.5f);
        Trip last = endedTrip("Calle Lerma", 120f);

        Activity history = fromMenu(R.id.menu_history);
        ListView server = (ListView) history.findViewById(R.id.lvServerHistory);
        AppRun.settle(10000, () -> server.getAdapter() != null);
        // Two ended trips on the server give two rows; row 1 opens the later trip, as its detail
        // shows.
        assertEquals(2, server.getAdapter().getCount());
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        // The date column starts with today's date in dd/MM/yyyy.
        assertTrue(((TextView) server.getAdapter().getView(1, null, server).findViewById(R.id.fecha)).getText().toString().startsWith(today));

        Activity detail = click(server, 1);
        assertTrue(detail instanceof TripHistoryServerDetailActivity);
        assertEquals("Calle Lerma", ((TextView) detail.findViewById(R.id.header).findViewById(R.id.zona)).getText().toString());
        // A price of 120f is shown as $120.0.
        assertEquals("$120.0", text(detail, R.id.txtHistoryServerTotalPrice));

        // Row 0 of the local list is the trip added last, and its detail joins the street and the
        // number with a space.
        Activity local = click((ListView) history.findViewById(R.id.lvLocalHistory), 0);
        assertTrue(local instanceof TripHistoryDetailActivity);
        assertEquals("Calle Lerma 12", text(local, R.id.calle_numero));
        assertTrue(text(local, R.id.costo).endsWith("$120.0"));
        assertEquals(last.getCustomTripId(), new TripHistoryManager(history).getTrips().get(0).getCustomTripId());
    }

    @Test
    public void historyKeepsTheCachedServerListWithItsDatesWhenTheServerFails() throws Exception {
        endedTrip("Av. Juárez", 85.5f);
        ListView first = (ListView) fromMenu(R.id.menu_history).findViewById(R.id.lvServerHistory);
        // Opening the history once fills the cached server list.
        AppRun.settle(10000, () -> first.getAdapter() != null);

        DriverApplication.INSTANCE.changeServer("https://localhost:1/", false);
        Activity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        // After the switch to an unreachable server, a new history screen waits for its progress
        // view to hide and still shows the one cached row with today's date.
        AppRun.settle(10000, () -> history.findViewById(R.id.progressHistory).getVisibility() == View.GONE);
        ListView server = (ListView) history.findViewById(R.id.lvServerHistory);
        assertEquals(1, server.getAdapter().getCount());
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        assertTrue(((TextView) server.getAdapter().getView(0, null, server).findViewById(R.id.fecha)).getText().toString().startsWith(today));
    }

    @Test
    public void profileRefreshesShowsTheBalanceOpensTheStatementUploadsThePhotoAndAddsBalance() throws Exception {
        endedTrip("Av. Juárez", 100f);
        // Stores a profile locally under a different name; the screen must replace it with the
        // server's name, which proves that it refreshed.
        YaxiDriver stored = Yaxi.getYaxi().getDriverProfile(driver);
        stored.setName("Anita");
        new YaxiDriverCredentialsManager(RuntimeEnvironment.getApplication()).create(stored);

        Activity profile = fromMenu(R.id.menu_profile);
        AppRun.settle(10000, () -> profile.findViewById(R.id.progresDriverBalance).getVisibility() == View.GONE
                && text(profile, R.id.txtNombrePerfil).equals("Ana Ruiz"));
        assertEquals("Ana Ruiz", text(profile, R.id.txtNombrePerfil));
        TextView balance = (TextView) profile.findViewById(R.id.txtCurrentBalance);
        // After one ended trip of 100, the balance shows $-10.0 in red.
        assertEquals("$-10.0", balance.getText().toString());
        assertEquals(profile.getResources().getColor(R.color.holo_red_light), balance.getCurrentTextColor());

        profile.findViewById(R.id.btnAccountStatement).performClick();
        AppRun.settle(10000, () -> shadowOf(profile).peekNextStartedActivity() != null);
        Activity statement = AppRun.follow(profile);
        assertTrue(statement instanceof ActivityAccountStatement);
        // The statement page receives HTML in the html extra, which contains the YX- prefix.
        assertTrue(statement.getIntent().getStringExtra("html").contains("YX-"));

        profile.findViewById(R.id.bntContacto).performClick();
        // The contact button shows a dialog titled FAQs.
        assertEquals("FAQs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // MediaScanner is registered under the MediaStore authority before the photo badge is
        // clicked.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        profile.findViewById(R.id.quickContactBadge1).performClick();
        // Waits for the camera request, writes a few bytes to the output file the app asked for,
        // then returns RESULT_OK with no data, as a camera app would.
        AppRun.settle(2000, () -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(photo.getPath()).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        // After the upload, the screen shows the review text and the server flags the driver as
        // having an unverified image.
        AppRun.settle(10000, () -> text(profile, R.id.txtNoImage).equals(profile.getString(R.string.review)));
        assertEquals(profile.getString(R.string.review), text(profile, R.id.txtNoImage));
        assertTrue(server.driverState(driver.getId()).getAsJsonObject("driver").get("hasUnverifiedImage").getAsBoolean());

        // Add balance opens a screen that in turn starts the instructions, which contain REF
        // followed by the driver id.
        profile.findViewById(R.id.btnAddBalanceProfile).performClick();
        Activity add = AppRun.follow(profile);
        AppRun.settle(10000, () -> shadowOf(add).peekNextStartedActivity() != null);
        Activity instructions = AppRun.follow(add);
        assertTrue(instructions instanceof ActivityAddBalanceInstructions);
        assertTrue(text(instructions, R.id.balance_instructions).contains("REF" + driver.getId()));
    }

    @Test
    public void profileHidesAddBalanceAbove150AndRefusesThePagesOffline() throws Exception {
        // A payment of 150.01 gives a balance of $150.01, shown in green, with the add-balance
        // button gone.
        server.addPayment(driver.getId(), 150.01);
        Activity profile = fromMenu(R.id.menu_profile);
        AppRun.settle(10000, () -> profile.findViewById(R.id.progresDriverBalance).getVisibility() == View.GONE);
        TextView balance = (TextView) profile.findViewById(R.id.txtCurrentBalance);
        assertEquals("$150.01", balance.getText().toString());
        assertEquals(profile.getResources().getColor(R.color.holo_green_dark), balance.getCurrentTextColor());
        assertEquals(View.GONE, profile.findViewById(R.id.btnAddBalanceProfile).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the invite button shows the internet error toast and starts
        // nothing; the 500 wait on a condition that never holds lets posted work run first.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        profile.findViewById(R.id.btnInviteYaxi).performClick();
        AppRun.settle(500, () -> false);
        assertEquals(profile.getString(R.string.internet_conection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(profile).peekNextStartedActivity());
    }

    // ---------------------------------------------------------------- job 14 once more

    private static Trip pickup(String street, Trip.TripStatus status) {
        // Builds a bare local trip with a street, a passenger name, a custom id of YX- plus the
        // street, and the given status, which may be null.
        Trip trip = new Trip();
        YaxiAddress address = new YaxiAddress();
        address.setRoute(street);
        trip.setAddress(address);
        YaxiUser passenger = new YaxiUser();
        passenger.setName("Luis");
        trip.setUser(passenger);
        trip.setCustomTripId("YX-" + street);
        trip.setStatus(status);
        return trip;
    }

    private static String localDate(Activity history) {
        // Reads the date text of row 0 of the local list.
        ListView list = (ListView) history.findViewById(R.id.lvLocalHistory);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fecha)).getText().toString();
    }

    @Test
    public void theLocalHistoryShowsEachTripWithItsOwnDate() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        TripHistoryManager local = new TripHistoryManager(RuntimeEnvironment.getApplication());
        try {
            // With the shared status timestamp set to yesterday before addTrip, the stored trip is
            // dated yesterday.
            Trip.TripStatus.VIAJANDO.timestamp = yesterday;
            local.addTrip(pickup("Av. Juárez", Trip.TripStatus.VIAJANDO));
            Activity first = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
            assertTrue(localDate(first).startsWith(day.format(yesterday.getTime())));

            // as a trip saved without a status the day before leaves the status it is given
            Trip.TripStatus.TAXI_EN_CAMINO.timestamp = yesterday;
            local.addTrip(pickup("Calle Lerma", null));
            Activity second = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
            // A trip saved with a null status is listed with today's date even though
            // TAXI_EN_CAMINO carries yesterday, and the first screen's row still shows yesterday.
            assertTrue(localDate(second).startsWith(day.format(new Date())));
            assertTrue(localDate(first).startsWith(day.format(yesterday.getTime())));
        } finally {
            // The timestamps live on enum constants shared by every test, so they are put back to
            // null whatever the outcome.
            Trip.TripStatus.VIAJANDO.timestamp = null;
            Trip.TripStatus.TAXI_EN_CAMINO.timestamp = null;
        }
    }
}
