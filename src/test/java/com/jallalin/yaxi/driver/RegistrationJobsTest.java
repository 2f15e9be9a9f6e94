package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.ui.ActivityPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 2 to 5 from the launcher: permissions, registration choice, log in and sign up.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    /**
     * The device's part when a screen asks for permissions: the user grants them.
     */
    static void grant(Activity activity, String... permissions) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, results);
        // as the system's dispatch does, so that the screen may ask again
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job2PermissionsGateOpensTheMainScreen() throws Exception {
        BackendServer server = AppRun.connect();
        AppRun.verifiedDriver(server);
        Yaxi.setUUID(null);
        Activity gate = AppRun.follow(Robolectric.buildActivity(YaxiDriverMainActivity.class).setup().get());
        assertTrue(gate instanceof ActivityPermissions);

        gate.findViewById(R.id.permission_location).performClick();
        grant(gate, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gate.findViewById(R.id.permission_phone).performClick();
        grant(gate, Manifest.permission.READ_PHONE_STATE);
        assertNotNull(Yaxi.getUUID());
        assertFalse(gate.isFinishing());
        gate.findViewById(R.id.permission_storage).performClick();
        grant(gate, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertTrue(gate.isFinishing());
        YaxiDriverMainActivity main = (YaxiDriverMainActivity) AppRun.follow(gate);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_status));
    }
}
