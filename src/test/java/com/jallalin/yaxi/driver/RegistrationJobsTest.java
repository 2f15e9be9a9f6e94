/*
 * Drives the driver app's registration screens end to end under Robolectric: permissions, the
 * registration choice, log in by id, the four-step sign up, the hidden preferences and the intro
 * slides. Each test seeds the backend through BackendServer and AppRun, opens the launcher with
 * launch, then presses views and dialog buttons and follows each started activity to the next
 * screen. It then checks the screen reached, the stored credentials and Preferencias. The static
 * helpers grant, unique, launch, type and clickDialog are shared with RegistrationRulesTest.
 * signUpToStep4 and takePhoto act out the device's location and camera so a sign up can reach and
 * fill its requirements list.
 */
package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.model.Requirement;
import com.jallalin.yaxi.driver.ui.ActivityPermissions;
import com.jallalin.yaxi.driver.ui.ActivityPreferences;
import com.jallalin.yaxi.driver.ui.ActivitySignUpStep1;
import com.jallalin.yaxi.driver.ui.ActivitySignUpStep4;
import com.jallalin.yaxi.driver.ui.SeleccionRegistroActivity;
import com.jallalin.yaxi.driver.ui.SimpleSignUpActivity;
import com.jallalin.yaxi.driver.ui.SlideActivity;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;
import com.jallalin.yaxi.driver.util.log.Logger;
import com.jallalin.yaxi.driver.utils.Preferencias;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 2 to 5, 18 and 19 from the launcher: permissions, registration choice, log in, sign up,
 * hidden preferences and intro slides.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    /**
     * The device's part when a screen asks for permissions: the user grants them.
     */
    static void grant(Activity activity, String... permissions) {
        // Idles first so the request posted by the preceding click exists before the shadow is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Consuming this intent means the caller's next getNextStartedActivity sees the screen
        // opened after the grant, not the system dialog.
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // A new int array is zero-filled, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission in the call is reported as granted.
        int[] results = new int[permissions.length];
        // Passing the last request code lets the activity's own handler match the answer to the
        // button that asked.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, results);
        // the system's part: its dialog closes and the screen may ask again
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        // Idles again so whatever the handler posts, such as starting a screen or finishing, has
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job2PermissionsGateOpensTheMainScreen() throws Exception {
        BackendServer server = AppRun.connect();
        AppRun.verifiedDriver(server);
        // With a verified driver but no UUID the launcher stops at ActivityPermissions; clearing
        // the UUID also lets the test see the phone grant create one.
        Yaxi.setUUID(null);
        Activity gate = launch();
        assertTrue(gate instanceof ActivityPermissions);

        // Groups are granted one at a time; the gate stays open after location and phone and
        // finishes only once storage is granted too.
        gate.findViewById(R.id.permission_location).performClick();
        grant(gate, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gate.findViewById(R.id.permission_phone).performClick();
        grant(gate, Manifest.permission.READ_PHONE_STATE);
        assertNotNull(Yaxi.getUUID());
        assertFalse(gate.isFinishing());
        gate.findViewById(R.id.permission_storage).performClick();
        grant(gate, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertTrue(gate.isFinishing());
        // The main screen is reached only after the gate finishes, and its status fragment shows
        // it was fully set up.
        YaxiDriverMainActivity main = (YaxiDriverMainActivity) AppRun.follow(gate);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_status));
    }

    /**
     * The seed comes from the clock so separate runs are unlikely to reuse numbers on a backend
     * that keeps its drivers; the modulo bounds the seed below 100000 in size.
     */
    private static int sUnique = (int) (System.nanoTime() % 100000);

    /**
     * A phone number and plates no other driver of the shared stand-in has.
     */
    static String unique(String prefix) {
        // Pre-increment, so each call in a run gets a new suffix: with a seed of 48213 the calls
        // return prefix+48214, then prefix+48215.
        return prefix + (++sUnique);
    }

    static Activity launch() throws Exception {
        // The screen returned depends on the stored permissions, UUID, credentials and register
        // flags, so callers cast it to what their setup should lead to.
        return AppRun.follow(Robolectric.buildActivity(YaxiDriverMainActivity.class).setup().get());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void clickDialog(int which) {
        // Acts only on the most recent alert dialog, so callers must press before another dialog
        // opens; which is a DialogInterface.BUTTON_* constant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idles so the button listener's effects are done before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job3RegistrationChoiceLeadsToEachWay() throws Exception {
        // With no UUID and no stored driver the launcher ends at the registration choice.
        Yaxi.setUUID(null);
        SeleccionRegistroActivity choice = (SeleccionRegistroActivity) launch();

        // The new-driver button opens step one at once, while the registered-driver button first
        // asks for phone state and only then opens the log in screen.
        choice.findViewById(R.id.nuevo_piloto).performClick();
        assertEquals(ActivitySignUpStep1.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
        choice.findViewById(R.id.piloto_registrado).performClick();
        grant(choice, Manifest.permission.READ_PHONE_STATE);
        assertNotNull(Yaxi.getUUID());
        assertTrue(AppRun.follow(choice) instanceof SimpleSignUpActivity);
    }

    @Test
    public void job4AVerifiedDriverLogsInByItsId() throws Exception {
        BackendServer server = AppRun.connect();
        AppRun.grantPermissions();
        // The driver gets a fresh fare and unique phone and plates, and is verified before the app
        // opens so the log in by id is accepted.
        String id = server.createDriver("Luis", "Soto", unique("555"), unique("LS"), server.createFare("taxi", "Taxi", 10, 8, 2));
        server.verifyDriver(id);
        SeleccionRegistroActivity choice = (SeleccionRegistroActivity) launch();
        choice.findViewById(R.id.piloto_registrado).performClick();
        SimpleSignUpActivity signUp = (SimpleSignUpActivity) AppRun.follow(choice);

        // The spaces around the id check that the typed code is trimmed before the lookup.
        type(signUp, R.id.codigo, " " + id + " ");
        signUp.findViewById(R.id.activar).performClick();
        // The lookup runs against the backend, so the test waits until the screen starts its next
        // activity.
        AppRun.settle(10000, () -> shadowOf(signUp).peekNextStartedActivity() != null);

        assertEquals(id, new YaxiDriverCredentialsManager(signUp).get().getId());
        YaxiDriverMainActivity main = (YaxiDriverMainActivity) AppRun.follow(signUp);
        // After a first log in the main screen sends the driver on to the intro slides.
        assertEquals(SlideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job5ANewDriverSignsUpAndOnceVerifiedLogsIn() throws Exception {
        BackendServer server = AppRun.connect();
        // Unique because signUpToStep4 picks the fare by its name among every fare the backend
        // offers.
        String fareName = unique("Ejecutivo ");
        String fare = server.createFare("vip", fareName, 20, 10, 3);
        // Three requirements of three kinds; the list shows them in this order, so positions 0, 1
        // and 2 are license, unit and card; photo and document both go through the camera, text
        // through a dialog.
        String license = server.addRequirement(fare, "Licencia", "photo", true);
        String unit = server.addRequirement(fare, "Número de unidad", "text", true);
        String card = server.addRequirement(fare, "Tarjeta de circulación", "document", false);
        String phone = unique("556");
        ActivitySignUpStep4 step4 = signUpToStep4(fareName, phone);
        ListView list = (ListView) step4.findViewById(R.id.signup_4_listview);
        assertEquals(license, ((Requirement) list.getItemAtPosition(0)).id);
        assertEquals(card, ((Requirement) list.getItemAtPosition(2)).id);
        takePhoto(step4, list, 0);
        takePhoto(step4, list, 2);
        // Clicking the text requirement opens an alert whose view is an EditText; the value is
        // kept on the positive button.
        list.performItemClick(null, 1, 1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("U-12");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        step4.findViewById(R.id.signup_4_finish).performClick();
        // ProgressDialog extends AlertDialog, so the wait skips the loading dialog shown while
        // sending and stops at the result alert.
        AppRun.settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Preferencias.RegisterProcess.FINISH, Preferencias.getRegisterStep(step4));
        String id = new YaxiDriverCredentialsManager(step4).get().getId();
        JsonObject state = server.driverState(id);
        assertFalse(state.getAsJsonObject("driver").get("isVerified").getAsBoolean());
        // The stored day fare description starts with the fare name followed by a colon.
        assertEquals(fareName, state.getAsJsonObject("driver").getAsJsonObject("fares").get("dayFareDesc").getAsString().split(":")[0]);
        assertEquals("U-12", state.getAsJsonObject("requirements").get(unit).getAsString());
        // Each uploaded photo is listed under a file name ending in an underscore, the requirement
        // id and .jpg.
        assertTrue(state.get("images").getAsString().contains("_" + license + ".jpg"));
        assertTrue(state.get("images").getAsString().contains("_" + card + ".jpg"));

        // Once verified, following step4 leads back to the registration choice, whose log in
        // screen comes prefilled with the stored id.
        server.verifyDriver(id);
        Activity again = AppRun.follow(step4);
        again.findViewById(R.id.piloto_registrado).performClick();
        Activity login = AppRun.follow(again);
        assertEquals(id, ((EditText) login.findViewById(R.id.codigo)).getText().toString());
        login.findViewById(R.id.activar).performClick();
        AppRun.settle(10000, () -> shadowOf(login).peekNextStartedActivity() != null);
        // Log in refreshes the stored driver, so it now reads as verified.
        assertTrue(new YaxiDriverCredentialsManager(login).get().isVerified());
        assertEquals(YaxiDriverMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** Steps 1 to 3 of a new driver's sign up, up to the requirements of the fare named. */
    private static ActivitySignUpStep4 signUpToStep4(String fareName, String phone) throws Exception {
        Activity choice = launch();

        // The new-driver path starts at step one because nothing has been stored for the register
        // step yet.
        choice.findViewById(R.id.nuevo_piloto).performClick();
        Activity step1 = AppRun.follow(choice);
        type(step1, R.id.nombre, "Eva");
        type(step1, R.id.apellidos, "Paz");
        // The phone is unique so the backend takes it as a new driver.
        type(step1, R.id.telefono, phone);
        step1.findViewById(R.id.siguiente).performClick();
        // Step one's next asks for phone state before it opens step two.
        grant(step1, Manifest.permission.READ_PHONE_STATE);

        Activity step2 = AppRun.follow(step1);
        type(step2, R.id.modelo, "Aveo");
        type(step2, R.id.placas, unique("EP"));
        // A RUT and verifier pair that step two accepts; RegistrationRulesTest shows the refused
        // pairs.
        type(step2, R.id.mRutNumber, "11111111");
        type(step2, R.id.mRutNumberVericator, "1");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.43);
        here.setLongitude(-99.13);
        here.setTime(System.currentTimeMillis());
        // Step two needs a last known GPS location and shows error_no_location without one.
        shadowOf((LocationManager) step2.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        step2.findViewById(R.id.finalizar).performClick();
        grant(step2, Manifest.permission.ACCESS_FINE_LOCATION);
        // Step two sends the driver to the backend, so the test waits until it opens step three.
        AppRun.settle(10000, () -> shadowOf(step2).peekNextStartedActivity() != null);

        Activity step3 = AppRun.follow(step2);
        Spinner fares = (Spinner) step3.findViewById(R.id.signup_3_fares);
        // Every item is compared with the fare name; with no match the spinner keeps its default
        // fare.
        for (int i = 0; i < fares.getCount(); i++) {
            if (fareName.equals(fares.getItemAtPosition(i))) fares.setSelection(i);
        }
        step3.findViewById(R.id.signup_3_next).performClick();

        return (ActivitySignUpStep4) AppRun.follow(step3);
    }

    /**
     * The camera's part: it writes the photo where it was asked to and answers OK; then the upload
     * runs.
     */
    static void takePhoto(ActivitySignUpStep4 step4, ListView list, int position) throws Exception {
        // Read before the click so its id can be looked for once the upload is recorded.
        Requirement req = (Requirement) list.getItemAtPosition(position);
        list.performItemClick(null, position, position);
        // The item click starts a camera intent whose EXTRA_OUTPUT Uri names the file the step
        // reads back.
        Intent camera = shadowOf(step4).getNextStartedActivity();
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The folder of that path may not exist yet in the test file system.
        photo.getParentFile().mkdirs();
        // Writes a small file at that path so the step finds a photo when the result arrives.
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        // Delivers RESULT_OK for the camera intent to the activity's result handler, which starts
        // the upload.
        shadowOf(step4).receiveResult(camera, Activity.RESULT_OK, null);
        // The upload is done once Preferencias lists the requirement id among the checked uploads.
        AppRun.settle(10000, () -> Preferencias.getCheckedPhotoUpload(step4).contains(req.id));
        assertTrue(Preferencias.getCheckedPhotoUpload(step4).contains(req.id));
    }

    @Test
    public void job18HiddenPreferencesGateTheServerAndLoggingSettings() throws Exception {
        Activity choice = launch();
        // Ten clicks do not open the hidden preferences; the eleventh does.
        for (int i = 0; i < 10; i++) {
            choice.findViewById(R.id.hidden_preferences).performClick();
        }
        assertNull(shadowOf(choice).peekNextStartedActivity());
        choice.findViewById(R.id.hidden_preferences).performClick();
        ActivityPreferences prefs = (ActivityPreferences) AppRun.follow(choice);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("1234");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.isFinishing());

        // A new instance is built because the first one finished; the accepted code keeps this one
        // open.
        prefs = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("PASSWORD_PLACEHOLDER");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.isFinishing());
        ListView list = prefs.getListView();
        // Item 0 is the server setting; choosing entry 1 of its list changes Yaxi.baseUrl and
        // stores the same value under prefs_server_name.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("https://api-sandbox.example/", Yaxi.baseUrl);
        assertEquals(Yaxi.baseUrl, PreferenceHelper.get().getString("prefs_server_name"));
        AppRun.connect();

        // Item 1 toggles logging, so the test reads the current state first and expects the
        // opposite both in Logger and in hidden_pref_logging.
        boolean logging = Logger.isEnabled();
        list.performItemClick(null, 1, 1);
        assertEquals(!logging, Logger.isEnabled());
        assertEquals(!logging, PreferenceHelper.get().getBoolean("hidden_pref_logging", logging));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void job19IntroSlidesPlayTheirClipsThenOpenTheMainScreen() throws Exception {
        BackendServer server = AppRun.connect();
        AppRun.grantPermissions();
        AppRun.verifiedDriver(server);
        // A finished registration with a verified driver makes the launcher open the intro slides;
        // the slides later clear this flag.
        Preferencias.setFinishedRegister(RuntimeEnvironment.getApplication(), true);
        for (int clip : new int[]{R.raw.record_slide1, R.raw.record_slide2, R.raw.record_slide3}) {
            // Each clip is registered by its android.resource Uri with a 3000 ms duration and no
            // preparation delay, so the media player can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.jallalin.yaxi.driver/" + clip),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        SlideActivity slides = (SlideActivity) launch();
        Button next = (Button) slides.findViewById(R.id.btnNextSlide);
        // For each slide the first press starts its clip, shows tutorial_running and keeps the
        // screen; after 3500 ms, past the 3000 ms clip, the second press moves on, and after the
        // third slide the screen finishes.
        for (int slide = 0; slide < 3; slide++) {
            next.performClick();
            assertEquals(slides.getString(R.string.tutorial_running), ShadowToast.getTextOfLatestToast());
            assertFalse(slides.isFinishing());
            ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
            next.performClick();
            // Resets toasts so the next slide's check sees only its own toast.
            ShadowToast.reset();
        }
        assertTrue(slides.isFinishing());
        YaxiDriverMainActivity main = (YaxiDriverMainActivity) AppRun.follow(slides);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_status));
        assertFalse(Preferencias.getFinishedRegister(main));
    }

    @Test
    public void job2GrantingBothLocationsAtOnceOpensTheMainScreenOnce() throws Exception {
        BackendServer server = AppRun.connect();
        AppRun.verifiedDriver(server);
        // Phone and storage are granted beforehand, so one grant of both location permissions
        // completes the gate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity gate = launch();
        assertTrue(gate instanceof ActivityPermissions);

        gate.findViewById(R.id.permission_location).performClick();
        grant(gate, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(gate.isFinishing());
        assertEquals(YaxiDriverMainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        // A second null start shows the main screen opened once and not once per location
        // permission.
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void job5APhotoUploadedBeforeTheLoadingDialogIsDueLeavesNoDialog() throws Exception {
        BackendServer server = AppRun.connect();
        String fareName = unique("Sitio ");
        String license = server.addRequirement(server.createFare("sitio", fareName, 20, 10, 3), "Licencia", "photo", true);
        ActivitySignUpStep4 step4 = signUpToStep4(fareName, unique("557"));
        ListView list = (ListView) step4.findViewById(R.id.signup_4_listview);
        assertEquals(license, ((Requirement) list.getItemAtPosition(0)).id);

        // With a single photo requirement the upload ends early; a further second on the looper
        // shows that a loading dialog due after it never appears.
        takePhoto(step4, list, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof ProgressDialog && latest.isShowing());
    }
}
