/*
 * Collects the final sign-up step: the requirements of the fare chosen earlier, which are photos,
 * documents or text answers, and then submits them. onCreate restores the driver and the fare JSON
 * from preferences and binds the requirements to a list. Tapping a photo or document opens the
 * camera, and its result triggers a background upload. Tapping a text item opens an input dialog
 * that saves into the adapter. The finish button turns every requirement into a FilledRequirement
 * and sends them through an Rx call whose success dialog moves on to SeleccionRegistroActivity.
 */
package com.jallalin.yaxi.driver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiMessage;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.adapters.RequirementAdapter;
import com.jallalin.yaxi.driver.api2.WrapperApi;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.model.ApiResponse;
import com.jallalin.yaxi.driver.model.Fare;
import com.jallalin.yaxi.driver.model.FilledRequirement;
import com.jallalin.yaxi.driver.model.Requirement;
import com.jallalin.yaxi.driver.utils.Preferencias;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ActivitySignUpStep4 extends BaseActivity {

    /**
     * Camera request codes are this base plus the list position, so onActivityResult can recover
     * which requirement the photo belongs to.
     */
    private static final int CAMERA_REQUEST_CODE_BASE = 6000;

    private Yaxi mYaxi = Yaxi.getYaxi();
    private YaxiDriver mDriver;
    /**
     * Stays null when the fare has no requirements, so every use below depends on the list having
     * been bound.
     */
    private RequirementAdapter mListAdapter;
    private Fare mSelectedFare;
    private String mErrorMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrorMessage = getString(R.string.error);

        // Without stored credentials no driver id exists to attach to requirements, so the flow
        // restarts at step 1 with the back stack cleared.
        mDriver = new YaxiDriverCredentialsManager(getApplicationContext()).get();
        if (mDriver == null) {
            Intent i = new Intent(getApplicationContext(), ActivitySignUpStep1.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            setDefaultFlags();

            setContentView(R.layout.activity_sign_up_step_4);
            getSupportActionBar().setTitle(R.string.activity_signup_4_title);
            Preferencias.setRegisterStep(getApplicationContext(), Preferencias.RegisterProcess.STEP3);

            Gson gson = new Gson();
            String fareJson = Preferencias.getString(this, "registration_fares_selection");
            // The fare is the JSON that an earlier step saved under this preference key; missing
            // or unparsable data leaves it null and shows the empty message instead of a list.
            mSelectedFare = gson.fromJson(fareJson, Fare.class);

            if (mSelectedFare == null || mSelectedFare.requirements == null || mSelectedFare.requirements.isEmpty()) {
                findView(R.id.signup_4_message).setVisibility(View.VISIBLE);
            } else {
                // Sorts ascending by order, e.g. orders 3, 1, 2 show as 1, 2, 3, and positions
                // used as camera request offsets refer to this sorted list.
                Collections.sort(mSelectedFare.requirements, (r1, r2)->r1.order - r2.order); //ordenamos
                mListAdapter = new RequirementAdapter(getApplicationContext(), mSelectedFare.requirements);
                ListView listViewRequirements = findView(R.id.signup_4_listview);
                listViewRequirements.setAdapter(mListAdapter);
                listViewRequirements.setOnItemClickListener(mListenerList);
            }

            Button finish = findView(R.id.signup_4_finish);
            finish.setOnClickListener(mListenerButton);
        }
    }

    /**
     * When the adapter is null (no requirements) submission goes straight ahead with an empty
     * list; otherwise every mandatory item must be filled first.
     */
    View.OnClickListener mListenerButton = (v)->{
        if (mListAdapter != null && !mListAdapter.isCompleted()) {
            Toast.makeText(ActivitySignUpStep4.this, R.string.mandatoy_documents_warning, Toast.LENGTH_SHORT).show();
        } else {
            Dialogs.showDialog(ActivitySignUpStep4.this);
            List<FilledRequirement> reqs = createFilledRequirements();
            // The request runs on the IO scheduler and both callbacks come back on the main
            // thread, where they can dismiss the loading dialog and show alerts.
            WrapperApi.get().getYaxiApi().sendRegistrationRequirements(reqs)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (response)->onRegistrationSuccess(response),
                            (throwable )->onRegistrationError(throwable)
                    );
        }
    };

    /**
     * Builds one entry per requirement, tagged with the driver's id and encoded id plus the fare
     * and requirement ids; returns an empty list when the fare or its requirements are null.
     */
    private List<FilledRequirement> createFilledRequirements(){
        List<FilledRequirement> frs = new LinkedList<>();

        if (mSelectedFare != null && mSelectedFare.requirements != null) {
            for (Requirement r : mSelectedFare.requirements) {
                FilledRequirement fr = new FilledRequirement();
                fr.driverId = mDriver.getId();
                fr.driverIdEnc = mDriver.getIdEnc();
                fr.fareId = mSelectedFare.id;
                fr.requirementId = r.id;

                // Photo and document entries carry the requirement's file name, while the image
                // itself was uploaded separately by AsyncTaskUploadPhoto; text entries take the
                // answer saved in the adapter, and other kinds leave value unset.
                if (Requirement.Kind.DOCUMENT == r.kind || Requirement.Kind.PHOTO == r.kind) {
                    fr.value = r.filename;
                }
                if (Requirement.Kind.TEXT == r.kind) {
                    fr.value = mListAdapter.getSavedField(r.id);
                }
                frs.add(fr);
            }
        }
        return frs;
    }


    /**
     * The response body is not inspected; the text shown comes from the driver's stored
     * registration message.
     */
    final void onRegistrationSuccess(ApiResponse response){
        Dialogs.dismissLoadingDialog(ActivitySignUpStep4.this);
        YaxiMessage message = mDriver.getRegistrationMessage();
        new AlertDialog.Builder(ActivitySignUpStep4.this)
                .setTitle(message.title)
                .setMessage(message.message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Marks registration finished before leaving, so the saved register step no
                    // longer points at this screen.
                    Preferencias.setRegisterStep(ActivitySignUpStep4.this, Preferencias.RegisterProcess.FINISH);
                    Intent i = new Intent(ActivitySignUpStep4.this, SeleccionRegistroActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    dialog.dismiss();
                })
                .create()
                .show();

    }

    /**
     * Any failure, whatever the throwable, shows the generic error string as both title and
     * message.
     */
    final void onRegistrationError(Throwable t){
        Dialogs.dismissLoadingDialog(ActivitySignUpStep4.this);
        new AlertDialog.Builder(ActivitySignUpStep4.this)
                .setTitle(mErrorMessage)
                .setMessage(mErrorMessage)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    AdapterView.OnItemClickListener mListenerList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Requirement req = mListAdapter.getItem(position);
            // Photo and document requirements are both captured with the camera; text requirements
            // use a dialog.
            if (Requirement.Kind.PHOTO == req.kind || Requirement.Kind.DOCUMENT == req.kind) {
                onPhotoClick(req, position);
            } else if (Requirement.Kind.TEXT == req.kind) {
                onStringClick(req);
            }
        }
    };

    private void onPhotoClick(Requirement req, int position) {
        try {
            // The camera writes straight to a file named by the requirement id, which is the same
            // path onActivityResult and the upload task read back.
            Uri fileUri = Uri.fromFile(new File(Utilidades.EXTERNAL_STORAGE_DIR + req.id));
            // Example: the item at position 2 uses request code 6002.
            int requestCode = CAMERA_REQUEST_CODE_BASE + position;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.camerar_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void onStringClick(Requirement req) {
        EditText field = new EditText(this);
        String value = mListAdapter.getSavedField(req.id);
        // Prefills the field with the previously saved answer, or empty text when none exists.
        if (TextUtils.isEmpty(value)) value = "";
        field.setText(value);
        new AlertDialog.Builder(this)
                .setTitle(req.name)
                .setMessage(req.hint)
                .setView(field)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d,w)->{
                    String newValue = field.getText().toString();
                    mListAdapter.putSavedField(req.id, newValue);
                    mListAdapter.notifyDataSetChanged();
                    d.dismiss();
                })
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Reverses the offset from onPhotoClick, e.g. 6002 gives position 2; cancelled or
            // failed captures are ignored.
            int position = requestCode - CAMERA_REQUEST_CODE_BASE;
            Requirement req = mListAdapter.getItem(position);

            File photoFile = new File(Utilidades.EXTERNAL_STORAGE_DIR + req.id);
            // Uploads only when the camera actually produced the file.
            if (photoFile != null && photoFile.exists()) {
                new AsyncTaskUploadPhoto().execute(req);
            }
        }
    }

    /**
     * Reads the captured photo, sends it Base64-encoded, and reports the outcome, with the loading
     * dialog shown only for slow uploads.
     */
    class AsyncTaskUploadPhoto extends AsyncTask<Requirement, Void, Boolean> {

        private final Handler h = new Handler(Looper.getMainLooper());

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // The loading dialog is posted to the main looper with a 400 ms delay. onPostExecute
            // removes it when the upload ends sooner.
            h.postDelayed(()-> Dialogs.showDialog(ActivitySignUpStep4.this), 400);
        }

        @Override
        protected Boolean doInBackground(Requirement... params) {
            boolean result = false;
            try {
                Requirement req = params[0];
                // The whole image is loaded into memory and encoded at once.
                String imageEncoded = Base64.encodeToString(Utilidades.getBytesFromFile(new File(Utilidades.EXTERNAL_STORAGE_DIR + req.id)), Base64.DEFAULT);
                result = mYaxi.SendRegisterImage(mDriver.getId(), imageEncoded, req.filename, req.bucket.value );
                // On success the requirement id is recorded in preferences as uploaded; any
                // throwable is caught so the result stays false.
                if (result) Preferencias.setCheckedPhotoUpload(getApplicationContext(), req.id);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Requests garbage collection after the large byte array and Base64 string go out
                // of use.
                System.gc();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cancels the delayed dialog if it has not shown yet; the null token removes every
            // pending post on this handler.
            h.removeCallbacksAndMessages(null);
            // Skips all UI work once the activity is finishing.
            if (ActivitySignUpStep4.this.isFinishing() || getApplicationContext() == null) {
                return;
            }
            Dialogs.dismissLoadingDialog(ActivitySignUpStep4.this);
            // Refreshes the list after the upload attempt so it redraws its rows.
            mListAdapter.notifyDataSetChanged();
            int m = result ? R.string.photo_uploaded_successfully : R.string.photo_upload_error;
            Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
