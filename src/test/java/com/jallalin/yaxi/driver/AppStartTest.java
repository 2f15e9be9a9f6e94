/*
 * Two launcher tests. With nothing stored, the main activity sends the user to the registration
 * choice. With a logged-in verified driver who is blocked on the server, the status and driver
 * info fragments are in place right after setup, while the block fragment appears only after
 * background work and main-thread tasks have run.
 */
package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.fragments.FragmentDriverInfo;
import com.jallalin.yaxi.driver.fragments.FragmentStandardBlock;
import com.jallalin.yaxi.driver.ui.AppStatusFragment;
import com.jallalin.yaxi.driver.ui.SeleccionRegistroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoDriverTheLauncherOpensTheRegistrationChoice() {
        // No driver is connected or stored in this test, so the launcher finds no credentials.
        YaxiDriverMainActivity main = Robolectric.buildActivity(YaxiDriverMainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SeleccionRegistroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aVerifiedDriverGetsTheMainScreenWithTheLaunchingInfoApplied() throws Exception {
        BackendServer server = AppRun.connect();
        AppRun.grantPermissions();
        YaxiDriver driver = AppRun.verifiedDriver(server);
        // The block is set on the server before launch, so the main screen picks it up while it
        // starts.
        server.blockDriver(driver.getId(), "standard", "Bloqueo", "Documentos vencidos", 30);

        YaxiDriverMainActivity main = Robolectric.buildActivity(YaxiDriverMainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_status) instanceof AppStatusFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_driver_info) instanceof FragmentDriverInfo);
        // Polls for up to five seconds, idling the main looper each round, because the block
        // fragment is added only after background work completes.
        AppRun.settle(5000, () -> main.getSupportFragmentManager().findFragmentById(R.id.main_block) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_block) instanceof FragmentStandardBlock);
    }
}
