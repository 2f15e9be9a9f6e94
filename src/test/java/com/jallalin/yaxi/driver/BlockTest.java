/*
 * Tests the block screens against the shared server with a verified driver logged in before each
 * test. launch opens the main screen and waits until the block info has been stored. push mimics a
 * PubNub message by broadcasting it the way the service does, and the tests that push create
 * PubnubService first. The cases are a debt block with its invoice email, a standard block that
 * lasts until its end is pushed, a rejected new fare that leads to add-balance and its
 * instructions, and a driver kept whole through a Parcel.
 */
package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.jallalin.yaxi.api.entities.BlockUser;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiMessage;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.api.PubnubService;
import com.jallalin.yaxi.driver.apphelpers.BlockUserManager;
import com.jallalin.yaxi.driver.fragments.FragmentDebtBlock;
import com.jallalin.yaxi.driver.fragments.FragmentFareBlock;
import com.jallalin.yaxi.driver.fragments.FragmentStandardBlock;
import com.jallalin.yaxi.driver.ui.ActivityAddBalance;
import com.jallalin.yaxi.driver.ui.ActivityAddBalanceInstructions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlockTest {

    private BackendServer server;
    /**
     * Logged in and stored by AppRun.verifiedDriver before each test.
     */
    private YaxiDriver driver;

    @Before
    public void driverOnTheStandIn() throws Exception {
        server = AppRun.connect();
        AppRun.grantPermissions();
        driver = AppRun.verifiedDriver(server);
    }

    /**
     * The block fragment's container; null means no block is shown.
     */
    private static Fragment block(Activity main) {
        return ((YaxiDriverMainActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_block);
    }

    /**
     * The main screen once its launching info is stored (flags put back as in HistoryProfileTest).
     */
    private static ActivityController<YaxiDriverMainActivity> launch() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Flags read before setup are written back after it, so no change the launch makes to them
        // carries into a later launch in the same test.
        int flags = info.flags;
        ActivityController<YaxiDriverMainActivity> main = Robolectric.buildActivity(YaxiDriverMainActivity.class).setup();
        info.flags = flags;
        // Waits up to ten seconds until the main screen has stored its block info, which is when
        // the screen counts as started.
        AppRun.settle(10000, () -> new BlockUserManager(main.get()).get() != null);
        return main;
    }

    /**
     * The PubNub cloud's part: the message reaches the service's channel, which broadcasts it.
     */
    private static void push(String message) throws Exception {
        // The content is the message text that blockDriver or endBlock returned from the server.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PubnubService.PUBNUB_DATA)
                .putExtra("type", "mensaje").putExtra("content", message));
        // The condition is always false, so this runs the full second, giving the receiver and the
        // main thread time to act.
        AppRun.settle(1000, () -> false);
    }

    /**
     * Validation and sending happen on the click, not as the text is set.
     */
    private static void type(Fragment fragment, String email) {
        ((TextView) fragment.getView().findViewById(R.id.debt_block_email)).setText(email);
        fragment.getView().findViewById(R.id.debt_block_send).performClick();
    }

    @Test
    public void aDebtBlockShowsTheDebtAndSendsItsInvoiceToAValidAddress() throws Exception {
        // A payment of -50 leaves a debt that the screen shows as $50.00.
        server.addPayment(driver.getId(), -50);
        server.blockDriver(driver.getId(), "new_debt_block", "Adeudo", "Tienes un adeudo", 60);
        Activity main = launch().get();
        Fragment debt = block(main);
        assertTrue(debt instanceof FragmentDebtBlock);
        assertEquals("Tienes una deuda de $50.00", ((TextView) debt.getView().findViewById(R.id.debt_block_amount)).getText().toString());

        // This first address has no top-level domain; it gets the invalid-address toast and
        // nothing is sent, as the email count of one below confirms.
        type(debt, "ana@correo");
        assertEquals(main.getString(R.string.debt_block_email_invalid), ShadowToast.getTextOfLatestToast());
        type(debt, "ana@correo.mx");
        // ProgressDialog is a kind of AlertDialog, so the loading dialog is excluded and the wait
        // ends only at the result dialog.
        AppRun.settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // An extra second, so a duplicate send or a second dialog would have appeared before the
        // counts are checked.
        AppRun.settle(1000, () -> false);
        assertEquals(1, server.sentEmails().size());
        assertTrue(server.sentEmails().get(0).startsWith("ana@correo.mx " + server.baseUrl() + "driver/debt/"));
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
    }

    @Test
    public void aStandardBlockPushedStaysAcrossAResumeUntilItsEndIsPushed() throws Exception {
        // Created before launch so the service is running when the messages are pushed.
        Robolectric.buildService(PubnubService.class).create();
        ActivityController<YaxiDriverMainActivity> main = launch();
        // No block exists on the server yet, so the screen starts without one.
        assertNull(block(main.get()));

        push(server.blockDriver(driver.getId(), "standard", "Bloqueo", "Documentos vencidos", 30));
        assertTrue(block(main.get()) instanceof FragmentStandardBlock);
        assertEquals(View.GONE, block(main.get()).getView().findViewById(R.id.btnBlockYes).getVisibility());
        // The pause and resume reload the screen's state, and the block must still be there
        // afterwards.
        main.pause().resume();
        AppRun.settle(500, () -> false);
        assertTrue(block(main.get()) instanceof FragmentStandardBlock);

        // Pushing the end message removes the block fragment without a relaunch.
        push(server.endBlock(driver.getId()));
        assertNull(block(main.get()));
    }

    @Test
    public void aRejectedNewFareLeavesTheFareBlockThatLeadsToAddBalanceThenItsInstructions() throws Exception {
        Robolectric.buildService(PubnubService.class).create();
        Activity main = launch().get();
        push(server.blockDriver(driver.getId(), "new_fare", "Nueva tarifa", "Acepta la tarifa de sitio", 60));
        Fragment fare = block(main);
        // A new-fare block is first shown as a standard block with yes and no buttons.
        assertTrue(fare instanceof FragmentStandardBlock);
        // Refusing reports to the server; the wait ends once the driver state has the
        // block_accepted key, whose value must be false.
        fare.getView().findViewById(R.id.btnBlockNo).performClick();
        AppRun.settle(10000, () -> server.driverState(driver.getId()).has("block_accepted"));
        assertEquals(false, server.driverState(driver.getId()).get("block_accepted").getAsBoolean());

        // A second launch reads the rejection and shows the fare block in its place.
        Activity next = launch().get();
        AppRun.settle(10000, () -> block(next) instanceof FragmentFareBlock);
        assertTrue(block(next) instanceof FragmentFareBlock);
        block(next).getView().findViewById(R.id.btnFareBlockBalance).performClick();
        // Starts the screen the click asked for; its task saves bank_info and then finishes it.
        Activity add = AppRun.follow(next);
        assertTrue(add instanceof ActivityAddBalance);
        AppRun.settle(10000, () -> add.isFinishing());
        // With bank_info now saved, the same button opens the instructions directly.
        block(next).getView().findViewById(R.id.btnFareBlockBalance).performClick();
        assertEquals(ActivityAddBalanceInstructions.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The driver the main screen hands a block screen keeps, through a Parcel (as the fragment's
     * arguments travel when its state is saved), what sign-up and migration set on it.
     */
    @Test
    public void theDriverHandedToABlockScreenKeepsItsDataThroughAParcel() {
        // Values a sign-up or migration would set, so a field the Parcel drops shows up as a
        // failed assertion.
        driver.mRut = "123456785";
        driver.saferId = "S-77";
        driver.isMigratedDriver = true;
        driver.getCar().isCarOwner = false;
        Bundle data = new Bundle();
        data.putString("step", "requirements");
        driver.setRegistrationMessage(new YaxiMessage("Registro", "Faltan documentos", data));

        Parcel parcel = Parcel.obtain();
        // Writes the block fragment's arguments Bundle as it would be written when state is saved.
        parcel.writeBundle(FragmentStandardBlock.newInstance(new BlockUser(true), driver, false).getArguments());
        parcel.setDataPosition(0);
        // YaxiDriver's class loader is needed to rebuild its Parcelable from the Bundle.
        YaxiDriver handed = parcel.readBundle(YaxiDriver.class.getClassLoader()).getParcelable("driver");
        parcel.recycle();

        assertEquals("123456785", handed.mRut);
        assertEquals("S-77", handed.saferId);
        assertTrue(handed.isMigratedDriver);
        assertFalse(handed.getCar().isCarOwner);
        // Never set, so it must still be null after the round trip.
        assertNull(handed.getCar().getInsurance_end());
        // The message's nested Bundle must survive with its "step" value.
        assertEquals("requirements", handed.getRegistrationMessage().data.getString("step"));
    }
}
