package com.jallalin.yaxi.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the start command share: the backend stand-in reached through the app's own
 * server setting, and the device's part (permissions, time passing on the main thread).
 */
public final class AppRun {

    /**
     * Stores the stand-in's URL as the server setting and applies it, as the hidden preferences do.
     */
    public static BackendServer connect() throws Exception {
        BackendServer server = BackendServer.shared();
        PreferenceHelper.get().save("prefs_server_name", server.baseUrl());
        DriverApplication.INSTANCE.changeServer(server.baseUrl(), false);
        return server;
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
    }

    /**
     * A driver the back office created and verified, logged in and stored as SimpleSignUpActivity
     * does.
     */
    public static YaxiDriver verifiedDriver(BackendServer server) throws Exception {
        String fare = server.createFare("taxi", "Taxi", 10, 8, 2);
        YaxiDriver driver = new YaxiDriver();
        driver.setId(server.createDriver("Ana", "Ruiz", "5550001", "AAA111", fare));
        server.verifyDriver(driver.getId());
        driver = Yaxi.getYaxi().loginDriver(driver);
        new YaxiDriverCredentialsManager(RuntimeEnvironment.getApplication()).create(driver);
        return driver;
    }

    /**
     * Lets background work and the main thread run for up to the given time, until done says so.
     */
    public static void settle(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Starts the activity that the given one started last, as the system would; null if none.
     */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }
}
