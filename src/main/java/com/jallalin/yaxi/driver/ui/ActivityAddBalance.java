/*
 * Shows a loading dialog and starts a background task with the stored driver's id. The task
 * fetches the payment reference and hands the result to onPostExecute on the main thread, which
 * closes the dialog. A failure shows a toast; a success saves the reference and opens the
 * instructions. The screen then finishes in both cases, so it serves only as a loading step.
 */
package com.jallalin.yaxi.driver.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.ModelBankInfo;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;

/**
 * Gets the driver's payment reference from the server, keeps it as "bank_info" and shows the
 * instructions.
 */
public class ActivityAddBalance extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_balance);
        showLoadingDialog();
        // The stored driver's id is the task's only parameter, read back as params[0].
        new PaymentReferenceTask().execute(new YaxiDriverCredentialsManager(this).get().getId());
    }

    private class PaymentReferenceTask extends AsyncTask<String, Void, ModelBankInfo> {

        @Override
        protected ModelBankInfo doInBackground(String... params) {
            try {
                return Yaxi.getYaxi().getDriverPaymentReference(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, network or server, becomes null, which onPostExecute reports as a
                // connection error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ModelBankInfo bankInfo) {
            // The task can finish after the screen was closed; in that case nothing is saved or
            // shown.
            if (isFinishing()) {
                return;
            }
            dismissLoadingDialog();
            if (bankInfo == null) {
                Toast.makeText(getApplicationContext(), R.string.internet_conection_error, Toast.LENGTH_SHORT).show();
            } else {
                // Saved before the next screen starts, because that screen reads it back from
                // preferences under the same key rather than from an intent extra.
                PreferenceHelper.get().saveObject("bank_info", bankInfo);
                startActivity(new Intent(getApplicationContext(), ActivityAddBalanceInstructions.class));
            }
            // Reached on both branches, so a failed load also closes the screen after its toast.
            finish();
        }
    }
}
