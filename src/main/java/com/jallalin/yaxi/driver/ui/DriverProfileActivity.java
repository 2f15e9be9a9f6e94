/*
 * Shows the signed-in driver's profile (name, phone, car, photo and balance), first from the
 * stored credentials and then refreshed from the Yaxi service. onCreate wires the buttons and
 * starts two background tasks. One replaces the stored driver with the server copy; the other
 * fetches the balance. Their onPostExecute methods touch the views only while the activity is not
 * finishing. A photo is taken by asking for camera and then storage permission, pointing the
 * camera at a fixed file, and uploading that file from onActivityResult. The statement and invite
 * buttons share one HTML-fetching task, while the contact button opens Helpshift FAQs with driver
 * metadata.
 */
package com.jallalin.yaxi.driver.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.Helpshift;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.YaxiCar;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.exceptions.YaxiServiceException;
import com.jallalin.yaxi.api.net.NetClient;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.Constant;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.util.log.Logger;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DriverProfileActivity extends BaseActivity implements View.OnClickListener {
    private TextView txtNombre, txtPhone, txtCar;
    /**
     * Ties the camera launch in setupStorage to its result in onActivityResult; both must use the
     * same value.
     */
    private static final int UPLOAD_PICTURE_REQUEST_CODE = 1;
    private ImageView contactBadge;
    private TextView txtNoImage;
    /**
     * Photo file the camera writes to; set in setupStorage, read by the upload task, and cleared
     * once the upload finishes while the activity is alive.
     */
    private File currentFile;
    /**
     * Driver shown on screen; starts as the stored copy and is replaced by the server copy when
     * GetDriverInfo succeeds, so later uploads and requests use the newest data.
     */
    private YaxiDriver yaxiDriver;
    private getDriverBalance getBalance;
    private View addBalance;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDefaultFlags and the action bar setup run before setContentView here.
        setDefaultFlags();
        getSupportActionBar().setTitle(R.string.profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_driver_profile);

        txtNombre = (TextView) findViewById(R.id.txtNombrePerfil);
        txtPhone = (TextView) findViewById(R.id.txtPhoneNumberProfile);
        txtCar = (TextView) findViewById(R.id.txtAutoDriver);
        contactBadge = (ImageView) findViewById(R.id.quickContactBadge1);

        YaxiDriverCredentialsManager yaxiDriverCredentialsManager = new YaxiDriverCredentialsManager(this);
        // The stored driver drives every later step: the photo state, the first fill of the fields
        // and the parameter of the balance task.
        yaxiDriver = yaxiDriverCredentialsManager.get();
        addBalance = findViewById(R.id.btnAddBalanceProfile);
        addBalance.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), ActivityAddBalance.class)));

        txtNoImage = (TextView) findViewById(R.id.txtNoImage);

        findViewById(R.id.bntContacto).setOnClickListener(this);
        findViewById(R.id.btnAccountStatement).setOnClickListener(this);
        findViewById(R.id.btnInviteYaxi).setOnClickListener(this);

        //Si es la primera vez que ingresa al perfil no tendra imagen
        if (!yaxiDriver.getHasImage()) {
            txtNoImage.setVisibility(View.VISIBLE);
            // A photo already sent but not yet approved shows the review text and leaves the badge
            // without a click listener, so no second upload can start; only a driver with neither
            // kind of image can tap the badge to take one.
            if (yaxiDriver.getHasUnverifiedImage())
                txtNoImage.setText(R.string.review);
            else
                contactBadge.setOnClickListener(this);
        } else {
            loadDriverPicture(yaxiDriver.getPhotoURL());
            txtNoImage.setVisibility(View.GONE);
        }

        // Fields are filled from the stored copy right away and filled again by GetDriverInfo if
        // the server answers.
        fillDriverDetails(yaxiDriver);
        //Llamar si existe alguna actualizacion en los datos
        new GetDriverInfo().execute();
        if (getBalance == null) {
            getBalance = new getDriverBalance();
            getBalance.execute(yaxiDriver);
        }
    }

    /**
     * Non-null while a statement or invite request is running; getHtmlAccountInvite checks it so
     * repeated taps start no second request.
     */
    private getDriverAcountStatement acountStatement = null;


    private void loadDriverPicture(String photoURL) {
        // A null or empty URL shows the placeholder directly; a URL that fails to load also ends
        // on the same placeholder through Picasso's error image.
        if (TextUtils.isEmpty(photoURL))
            contactBadge.setImageResource(R.drawable.ic_contact_picture);
        else
            Picasso.with(getApplicationContext()).load(photoURL).error(R.drawable.ic_contact_picture).into(contactBadge);
    }

    /**
     * Fill all the fields with input information
     */
    private void fillDriverDetails(YaxiDriver yaxiDriver) {
        // The space is appended only after a non-null first name, e.g. name "Ana" with a null last
        // name gives "Ana ", and both null give "".
        String name = yaxiDriver.getName() == null ? "" : yaxiDriver.getName() + " ";
        name += yaxiDriver.getLastName() == null ? "" : yaxiDriver.getLastName();
        txtNombre.setText(name);
        txtNombre.setSelected(true);
        txtPhone.setText(yaxiDriver.getPhoneNumber() == null ? "" : yaxiDriver.getPhoneNumber());
        YaxiCar car = yaxiDriver.getCar();

        // Without a car the car field keeps whatever text the layout gives it; with one, a missing
        // model or plate becomes "", e.g. model "Aveo" and null plates give "Aveo ".
        if (car != null)
            txtCar.setText(getSafeString(car.getModel()) + " " + getSafeString(car.getPlates()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private String getSafeString(String data) {
        return data == null ? "" : data;
    }

    /**
     * Obtiene el Html para Estado de Cuenta o Invitacion de Conductores
     *
     * @param isAccountStatement true = Estado de Cuenta, false = Invitacion de conductores
     */
    private void getHtmlAccountInvite(boolean isAccountStatement) {
        // acountStatement is cleared in its onPostExecute only when the activity is not finishing.
        if (acountStatement == null) {
            acountStatement = new getDriverAcountStatement();
            acountStatement.execute(isAccountStatement);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bntContacto:
                showHelpShift();
                break;
            case R.id.btnInviteYaxi:
            // Both buttons take the same path; the pressed id decides whether the statement or the
            // invite HTML is requested.
            case R.id.btnAccountStatement:
                if (!NetClient.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.internet_conection_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                getHtmlAccountInvite(v.getId() == R.id.btnAccountStatement);
                break;
            case R.id.quickContactBadge1://Take picture with the camera
                setupCamera();
                break;
            default:
                break;
        }
    }

    private void showHelpShift() {
        final HashMap<String, String> hsMetaData = new HashMap<>();
        // The same map is handed to Helpshift both as the metadata callback's result and as the
        // FAQ screen's argument.
        hsMetaData.put("driver_id", yaxiDriver.getId());
        hsMetaData.put("telephone", yaxiDriver.getPhoneNumber());
        hsMetaData.put("IMEI", Utilidades.getImeiNumber(getApplicationContext()));
        Helpshift.setMetadataCallback(() -> hsMetaData);
        Helpshift.showFAQs(DriverProfileActivity.this, hsMetaData);
    }

    //region Image
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture for this request code triggers an upload, and only if the
        // camera actually wrote the file; a cancelled capture for this code falls through to
        // super.
        if (requestCode == UPLOAD_PICTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (currentFile != null && currentFile.exists()) {
                new AsyncTaskUploadImage().execute();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Upload the picture to the servers
     */
    private class AsyncTaskUploadImage extends AsyncTask<YaxiDriver, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            alert();
        }

        @Override
        protected Boolean doInBackground(YaxiDriver... params) {
            try {
                // The whole file is read into memory and Base64-encoded before sending.
                String s = Base64.encodeToString(Utilidades.getBytesFromFile(currentFile), Base64.DEFAULT);
                // The uploaded name comes from the driver's encoded id plus ".jpg".
                String name = String.format("%s.jpg", yaxiDriver.getIdEnc());
                return Yaxi.getYaxi().SendRegisterImage(yaxiDriver.getId(), s, name, Constant.AWS_S3_BUCKET_PHOTOS);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                System.gc();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            // Cancels the delayed dialog from alert() so it never appears after an upload that
            // ended within 400 ms.
            alertHandler.removeCallbacksAndMessages(null);
            if (!isFinishing() && getApplicationContext() != null) {
                currentFile = null;
                Dialogs.dismissLoadingDialog(DriverProfileActivity.this);
                if (response) {
                    Toast.makeText(getApplicationContext(), R.string.photo_uploaded_successfully, Toast.LENGTH_SHORT).show();
                    txtNoImage.setText(R.string.review);
                    contactBadge.setOnClickListener(null);
                    // Saving the driver with the unverified flag makes the next onCreate show the
                    // review text and keep the badge inert.
                    yaxiDriver.setHasUnverifiedImage(true);
                    YaxiDriverCredentialsManager yaxiDriverCredentialsManager = new YaxiDriverCredentialsManager(getApplicationContext());
                    yaxiDriverCredentialsManager.create(yaxiDriver);
                } else
                    Toast.makeText(getApplicationContext(), R.string.photo_upload_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Get the info of the driver to update
     */
    private class GetDriverInfo extends AsyncTask<Void, Void, YaxiDriver> {
        @Override
        protected YaxiDriver doInBackground(Void... params) {
            // Stays null on any exception, which onPostExecute treats as "keep the stored data".
            YaxiDriver response = null;
            try {
                response = Yaxi.getYaxi().getDriverProfile(yaxiDriver);
            } catch (YaxiServiceException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(YaxiDriver refreshedDriver) {
            if (!isFinishing()) {
                if (getApplicationContext() != null) {
                    if (refreshedDriver != null) {
                        // The refreshed driver is saved so the next screen to read the credentials
                        // sees it.
                        new YaxiDriverCredentialsManager(DriverProfileActivity.this).create(refreshedDriver);
                        fillDriverDetails(refreshedDriver);
                        // The picture reload checks the old yaxiDriver's image flag, so this test
                        // must run before yaxiDriver is replaced on the next line.
                        if (!TextUtils.isEmpty(refreshedDriver.getPhotoURL()) && yaxiDriver.getHasImage())
                            loadDriverPicture(refreshedDriver.getPhotoURL());
                        yaxiDriver = refreshedDriver;
                    }
                }
            }
        }
    }

    /**
     * Bound to the main looper so the delayed dialog is shown on the UI thread.
     */
    private final Handler alertHandler = new Handler(Looper.getMainLooper());

    private void alert() {
        // The loading dialog appears 400 ms after the task starts, posted on the main thread,
        // unless the upload has ended by then.
        alertHandler.postDelayed(() -> Dialogs.showDialog(DriverProfileActivity.this), 400);
    }

    private void setupCamera() {
        // Camera permission is asked first; only when granted is storage permission asked, and a
        // denial at either step ends the flow silently.
        RxPermissions.getInstance(this)
                .request(Manifest.permission.CAMERA)
                .subscribe(granted -> {
                    if (granted)
                        setupStorage();
                });
    }

    private void setupStorage() {
        RxPermissions.getInstance(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        File dir = new File(Utilidades.EXTERNAL_STORAGE_DIR);
                        // mkdir creates only the last directory level, not missing parents.
                        if (!dir.exists())
                            dir.mkdir();
                        // The same file name is reused on every capture, so a new photo overwrites
                        // the previous one.
                        currentFile = new File(dir, "profilePic.png");
                        Uri fileUri = Uri.fromFile(currentFile);
                        // The camera writes the full image to fileUri; the result comes back in
                        // onActivityResult under UPLOAD_PICTURE_REQUEST_CODE.
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, fileUri), UPLOAD_PICTURE_REQUEST_CODE);
                    }
                });
    }
    //endregion Image

    /**
     * Get the current balance of the driver
     */
    private class getDriverBalance extends AsyncTask<YaxiDriver, Void, String> {
        @Override
        protected String doInBackground(YaxiDriver... params) {
            //Sacar el driver que mandamos
            YaxiDriver yaxiDriver = params[0];
            // With no driver the task returns "No Id Driver" instead of calling the service.
            if (yaxiDriver == null)
                return "No Id Driver";
            try {
                return Yaxi.getYaxi().getDriverBalance(yaxiDriver.getId());
            } catch (YaxiServiceException e) {
                Logger.d("Error al obtener el balance o no tiene internet", e);
            } catch (Exception e) {
                Logger.d("Error desconocido: ", e);
            }
            // Service and other errors both fall back to the localized balance error text.
            return DriverProfileActivity.this.getString(R.string.balance_error);
        }

        @Override
        protected void onPostExecute(String result) {
            if (getApplicationContext() != null && !isFinishing()) {
                TextView txtSaldo = (TextView) findViewById(R.id.txtCurrentBalance);
                // A non-numeric result, such as the error text, throws in parseDouble and is
                // swallowed, so the label keeps its layout text and only the spinner is hidden.
                try {
                    double value = Double.parseDouble(result);
                    // Rounds to two decimals, e.g. 123.456 gives round(12345.6)=12346, then
                    // 12346/100f=123.46; 10.5 prints as "10.5", without a trailing zero.
                    float floatValue = Math.round(value * 100d) / 100f;
                    txtSaldo.setText(getString(R.string.general_currency_symbol) + String.valueOf(floatValue));
                    // The add-balance button hides only above 150, e.g. 150.0 keeps it visible and
                    // 150.01 hides it.
                    addBalance.setVisibility(value > 150d ? View.GONE : View.VISIBLE);
                    // Zero counts as non-negative and is shown in green; only negative balances
                    // are red.
                    if (value < 0) {
                        txtSaldo.setTextColor(getResources().getColor(R.color.holo_red_light));
                    } else {
                        txtSaldo.setTextColor(getResources().getColor(R.color.holo_green_dark));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                txtSaldo.setSelected(true);
                // The progress view is hidden whether or not the parse succeeded.
                findViewById(R.id.progresDriverBalance).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Get the Html Account Statement for the driver
     */
    private class getDriverAcountStatement extends AsyncTask<Boolean, Void, String> {
        /**
         * Kept from doInBackground so onPostExecute can pick the matching title.
         */
        private boolean isAccountStatement;

        @Override
        protected String doInBackground(Boolean... params) {
            String html = null;
            // The "Z" pattern adds the numeric zone offset, e.g. "+0000", to both ends of the
            // range.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
            Calendar cal = Calendar.getInstance();
            // The statement covers the last four days, from this moment four days ago up to now.
            cal.add(Calendar.DAY_OF_MONTH, -4);
            isAccountStatement = params[0];
            try {
                html = isAccountStatement ?
                        Yaxi.getYaxi().getDriverAccountStatement(yaxiDriver.getId(), dateFormat.format(cal.getTime()), dateFormat.format(Calendar.getInstance().getTime()))
                        : Yaxi.getYaxi().getDriverInvitePromo(yaxiDriver.getId());
            } catch (Exception e) {
                e.printStackTrace();
                html = null;
            }
            return html;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isFinishing() && getApplicationContext() != null) {
                // Clearing the guard lets the next tap start a new request.
                acountStatement = null;
                dismissLoadingDialog();
                // Any answer that is null or lacks the text "html" is shown as a connection error
                // toast.
                if (result != null && result.contains("html"))
                    startActivity(new Intent(getApplicationContext(), ActivityAccountStatement.class)
                            .putExtra("html", result)
                            .putExtra("title", getString(isAccountStatement ? R.string.account_statement_title : R.string.invite_drivers_title)));
                else
                    Toast.makeText(getApplicationContext(), R.string.internet_conection_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is dismissed in onPostExecute only when the activity is not
            // finishing.
            showLoadingDialog();
        }
    }
}
