/*
 * Checks the rules and error paths of the same registration screens: where the new-driver button
 * resumes, the recheck of stored credentials, a log in from another installed package's migration
 * data, refused ids, the field checks of steps one and two and the no-fare and missing-requirement
 * ends of steps three and four. It reuses launch, type, unique and clickDialog from
 * RegistrationJobsTest and adds next and dialogTitle. Most tests build a single screen directly
 * with Robolectric after seeding Preferencias or YaxiDriverCredentialsManager with the state that
 * screen reads.
 */
package com.jallalin.yaxi.driver;

import static com.jallalin.yaxi.driver.RegistrationJobsTest.clickDialog;
import static com.jallalin.yaxi.driver.RegistrationJobsTest.launch;
import static com.jallalin.yaxi.driver.RegistrationJobsTest.type;
import static com.jallalin.yaxi.driver.RegistrationJobsTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;

import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiMessage;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.ui.ActivitySignUpStep1;
import com.jallalin.yaxi.driver.ui.ActivitySignUpStep2;
import com.jallalin.yaxi.driver.ui.ActivitySignUpStep3;
import com.jallalin.yaxi.driver.ui.ActivitySignUpStep4;
import com.jallalin.yaxi.driver.ui.SeleccionRegistroActivity;
import com.jallalin.yaxi.driver.ui.SimpleSignUpActivity;
import com.jallalin.yaxi.driver.utils.Preferencias;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The rules and error paths of the registration jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

    /**
     * The application context shared by Preferencias and the credentials manager in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String next(Activity activity) {
        // Consumes the start; when nothing was started getNextStartedActivity gives null and this
        // fails, so tests expecting no start call it directly.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static CharSequence dialogTitle() {
        // Alerts built from server answers carry the server's message as their title, which
        // several checks compare.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void newDriverResumesAtTheStoredRegisterStep() throws Exception {
        Activity choice = launch();
        View newDriver = choice.findViewById(R.id.nuevo_piloto);
        // The step is set after launch because the button reads it on each click: STEP2 still
        // opens step one, STEP3 opens step three, and FINISH starts nothing and shows the
        // registration_completed dialog.
        Preferencias.setRegisterStep(app, Preferencias.RegisterProcess.STEP2);
        newDriver.performClick();
        assertEquals(ActivitySignUpStep1.class.getName(), next(choice));
        Preferencias.setRegisterStep(app, Preferencias.RegisterProcess.STEP3);
        newDriver.performClick();
        assertEquals(ActivitySignUpStep3.class.getName(), next(choice));
        Preferencias.setRegisterStep(app, Preferencias.RegisterProcess.FINISH);
        newDriver.performClick();
        assertNull(shadowOf(choice).getNextStartedActivity());
        assertEquals(choice.getString(R.string.registration_completed), dialogTitle());
    }

    @Test
    public void storedCredentialsAreRecheckedUntilTheDriverIsVerified() throws Exception {
        BackendServer server = AppRun.connect();
        AppRun.grantPermissions();
        YaxiDriver driver = new YaxiDriver();
        // The driver has no fare and is not verified, yet its credentials are stored as if signed
        // up.
        driver.setId(server.createDriver("Rita", "Mora", unique("557"), unique("RM"), null));
        new YaxiDriverCredentialsManager(app).create(driver);
        Activity choice = launch();
        // The condition is never true, so the check after it runs only once settle has used its
        // time; no dialog appears for an unverified driver.
        AppRun.settle(3000, () -> false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After verification a relaunch shows an alert; confirming it stores the driver as
        // verified, marks the registration finished and opens the main screen.
        server.verifyDriver(driver.getId());
        choice = launch();
        AppRun.settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new YaxiDriverCredentialsManager(app).get().isVerified());
        assertTrue(Preferencias.getFinishedRegister(app));
        assertEquals(YaxiDriverMainActivity.class.getName(), next(choice));
    }

    @Test
    public void theOtherPackagesMigrationDataLogsTheDriverIn() throws Exception {
        BackendServer server = AppRun.connect();
        String id = server.createDriver("Tomás", "Gil", unique("558"), unique("TG"), null);
        // Links the backend driver to the id the other package stores under passenger_id.
        server.setMigrationId(id, "S-" + id);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.safertaxi.driver";
        other.applicationInfo = new ApplicationInfo();
        // The other package's data folder lies under this app's cache so createPackageContext can
        // open its migration_pref preferences.
        other.applicationInfo.dataDir = new File(app.getCacheDir(), other.packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).getSharedPreferences("migration_pref", Context.MODE_PRIVATE).edit()
                .putString("email", "tomas@example.com").putString("passenger_id", "S-" + id).commit();

        // With no local credentials the launcher logs the driver in from that data and goes
        // straight to the main screen, storing it verified and without saferId.
        Activity choice = launch();
        AppRun.settle(10000, () -> shadowOf(choice).peekNextStartedActivity() != null);
        assertEquals(YaxiDriverMainActivity.class.getName(), next(choice));
        YaxiDriver stored = new YaxiDriverCredentialsManager(app).get();
        assertEquals(id, stored.getId());
        assertTrue(stored.isVerified());
        assertNull(stored.saferId);
    }

    @Test
    public void logInRefusesAnEmptyIdAndShowsTheServersWordOtherwise() throws Exception {
        BackendServer server = AppRun.connect();
        SimpleSignUpActivity signUp = Robolectric.buildActivity(SimpleSignUpActivity.class).setup().get();
        EditText code = (EditText) signUp.findViewById(R.id.codigo);
        View enter = signUp.findViewById(R.id.activar);
        // A blank code sets incorrect_number on the field without asking the backend.
        type(signUp, R.id.codigo, "  ");
        enter.performClick();
        assertEquals(signUp.getString(R.string.incorrect_number), code.getError().toString());

        type(signUp, R.id.codigo, "no-such-driver");
        enter.performClick();
        // An unknown id brings the backend's not-found title in an alert.
        AppRun.settle(10000, () -> "Conductor no encontrado".equals(dialogTitle()));
        assertEquals("Conductor no encontrado", dialogTitle());

        // An unverified driver gets the review title, and no credentials are stored nor a screen
        // started.
        type(signUp, R.id.codigo, server.createDriver("Iván", "Ros", unique("559"), unique("IR"), null));
        enter.performClick();
        AppRun.settle(10000, () -> "Cuenta en revisión".equals(dialogTitle()));
        assertEquals("Cuenta en revisión", dialogTitle());
        assertNull(new YaxiDriverCredentialsManager(app).get());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void stepOneRefusesEmptyFieldsAndKeepsTheDataInTheStoredDriver() {
        // Phone state is granted beforehand so the valid click opens step two without a permission
        // prompt.
        AppRun.grantPermissions();
        Activity step1 = Robolectric.buildActivity(ActivitySignUpStep1.class).setup().get();
        type(step1, R.id.apellidos, "Paz");
        type(step1, R.id.telefono, "5551000");
        step1.findViewById(R.id.siguiente).performClick();
        // A missing name sets mandatory_data on that field and stores no driver.
        assertEquals(step1.getString(R.string.mandatory_data), ((EditText) step1.findViewById(R.id.nombre)).getError().toString());
        assertNull(new YaxiDriverCredentialsManager(app).get());

        type(step1, R.id.nombre, " Eva ");
        step1.findViewById(R.id.siguiente).performClick();
        assertEquals(ActivitySignUpStep2.class.getName(), next(step1));
        // A new step one shows the stored, trimmed name and phone, so step one kept them in the
        // stored driver.
        step1 = Robolectric.buildActivity(ActivitySignUpStep1.class).setup().get();
        assertEquals("Eva", ((EditText) step1.findViewById(R.id.nombre)).getText().toString());
        assertEquals("5551000", ((EditText) step1.findViewById(R.id.telefono)).getText().toString());
    }

    @Test
    public void stepTwoChecksTheRutAndNeedsALocation() {
        AppRun.grantPermissions();
        // Step two writes its fields into the stored driver, so one must exist before it opens.
        new YaxiDriverCredentialsManager(app).create(new YaxiDriver());
        Activity step2 = Robolectric.buildActivity(ActivitySignUpStep2.class).setup().get();
        assertEquals(View.VISIBLE, step2.findViewById(R.id.mRutHolder).getVisibility());
        View done = step2.findViewById(R.id.finalizar);
        type(step2, R.id.modelo, "Aveo");
        type(step2, R.id.placas, "AB123");
        type(step2, R.id.mRutNumber, "12345678");
        // An empty verifier sets mandatory_data on its field before any RUT check.
        done.performClick();
        assertEquals(step2.getString(R.string.mandatory_data), ((EditText) step2.findViewById(R.id.mRutNumberVericator)).getError().toString());

        // For number 12345678 both k and 4 are refused with the error_rut toast.
        type(step2, R.id.mRutNumberVericator, "k");
        done.performClick();
        assertEquals(step2.getString(R.string.error_rut), ShadowToast.getTextOfLatestToast());
        type(step2, R.id.mRutNumberVericator, "4");
        done.performClick();
        assertEquals(step2.getString(R.string.error_rut), ShadowToast.getTextOfLatestToast());

        // Number 10000013 with k passes, and the next check fails on the missing location; the RUT
        // is still stored as number and verifier joined, 10000013k, and no dialog opens.
        type(step2, R.id.mRutNumber, "10000013");
        type(step2, R.id.mRutNumberVericator, "k");
        done.performClick();
        assertEquals(step2.getString(R.string.error_no_location), ShadowToast.getTextOfLatestToast());
        assertEquals("10000013k", new YaxiDriverCredentialsManager(app).get().mRut);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withNoFareTheRequirementsAreSkippedAndTheRegistrationFinishes() throws Exception {
        AppRun.connect();
        YaxiDriver driver = new YaxiDriver();
        // The registration message becomes the title of the alert step four shows at the end.
        driver.setRegistrationMessage(new YaxiMessage("Registro recibido", "Te avisaremos"));
        new YaxiDriverCredentialsManager(app).create(driver);
        // An empty fares list hides the spinner, yet next still leads to step four, which then
        // shows its message.
        Preferencias.putString(app, "registration_fares", "[]");
        Activity step3 = Robolectric.buildActivity(ActivitySignUpStep3.class).setup().get();
        assertEquals(View.GONE, step3.findViewById(R.id.signup_3_fares).getVisibility());
        step3.findViewById(R.id.signup_3_next).performClick();

        Activity step4 = AppRun.follow(step3);
        assertEquals(View.VISIBLE, step4.findViewById(R.id.signup_4_message).getVisibility());
        step4.findViewById(R.id.signup_4_finish).performClick();
        AppRun.settle(10000, () -> "Registro recibido".equals(dialogTitle()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Preferencias.RegisterProcess.FINISH, Preferencias.getRegisterStep(app));
        // Confirming the final alert sets FINISH and returns to the registration choice.
        assertEquals(SeleccionRegistroActivity.class.getName(), next(step4));
    }

    @Test
    public void aMissingMandatoryRequirementStopsTheRegistration() {
        new YaxiDriverCredentialsManager(app).create(new YaxiDriver());
        // A selected fare with a single mandatory text requirement that is left empty.
        Preferencias.putString(app, "registration_fares_selection", "{\"id\":\"1\",\"description\":\"Taxi\",\"requirements\":"
                + "[{\"id\":\"7\",\"name\":\"Unidad\",\"kind\":\"text\",\"mandatory\":true,\"order\":0}]}");
        Activity step4 = Robolectric.buildActivity(ActivitySignUpStep4.class).setup().get();
        step4.findViewById(R.id.signup_4_finish).performClick();
        // Finishing with it empty shows the mandatoy_documents_warning toast and sends nothing, so
        // no alert opens.
        assertEquals(step4.getString(R.string.mandatoy_documents_warning), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
