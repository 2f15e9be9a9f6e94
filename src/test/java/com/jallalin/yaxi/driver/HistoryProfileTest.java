package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.utils.Utils;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.api2.WrapperApi;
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

import java.text.SimpleDateFormat;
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
        WrapperApi.get().getYaxiApi().setAvailability(Yaxi.getUUID(), driver.getId(), true).toBlocking().first();
    }

    /**
     * A trip offered, taken, driven and charged through the app's Yaxi calls; the accepted trip
     * and its price kept in the local history as ActivityNewTrip and EndTripActivity do.
     */
    private Trip endedTrip(String street, float price) throws Exception {
        String id = server.createTrip("Luis", "5551234", street, "12", "Centro", 19.43, -99.13, "cash");
        Trip trip = Utils.parseJsonTrip(new JSONObject(server.offerTrip(id, driver.getId())).getJSONObject("contents"), false);
        assertTrue(Yaxi.getYaxi().takeTrip(driver, trip, false, false));
        new TripHistoryManager(RuntimeEnvironment.getApplication()).addTrip(trip);
        Yaxi.getYaxi().updateDriverStatus(trip, 9, null, driver.getId());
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

    private Activity fromMenu(int item) throws Exception {
        YaxiDriverMainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(item);
        return AppRun.follow(main);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Activity click(ListView list, int position) throws Exception {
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
        assertEquals(2, server.getAdapter().getCount());
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        assertTrue(((TextView) server.getAdapter().getView(1, null, server).findViewById(R.id.fecha)).getText().toString().startsWith(today));

        Activity detail = click(server, 1);
        assertTrue(detail instanceof TripHistoryServerDetailActivity);
        assertEquals("Calle Lerma", ((TextView) detail.findViewById(R.id.header).findViewById(R.id.zona)).getText().toString());
        assertEquals("$120.0", text(detail, R.id.txtHistoryServerTotalPrice));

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
        AppRun.settle(10000, () -> first.getAdapter() != null);

        DriverApplication.INSTANCE.changeServer("https://localhost:1/", false);
        Activity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        AppRun.settle(10000, () -> history.findViewById(R.id.progressHistory).getVisibility() == View.GONE);
        ListView server = (ListView) history.findViewById(R.id.lvServerHistory);
        assertEquals(1, server.getAdapter().getCount());
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        assertTrue(((TextView) server.getAdapter().getView(0, null, server).findViewById(R.id.fecha)).getText().toString().startsWith(today));
    }
}
