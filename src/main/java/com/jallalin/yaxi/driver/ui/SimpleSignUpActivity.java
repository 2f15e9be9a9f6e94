/*
 * Collects a driver identifier and checks it against the service. For a verified driver, it stores
 * the returned credentials and opens the main screen. onCreate loads any stored driver and
 * prefills the field only when the saved registration step is FINISH. A click checks the network
 * and the input, writes the trimmed text into the shared driver object and starts CheckDriverTask.
 * The task's background call sets either its result or its message field, and onPostExecute picks
 * one of four outcomes from them: a server message dialog, an unverified-account dialog, the
 * saved-login path or a connection-error toast.
 */
package com.jallalin.yaxi.driver.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiMessage;
import com.jallalin.yaxi.api.exceptions.YaxiMessageException;
import com.jallalin.yaxi.api.net.NetClient;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.YaxiDriverMainActivity;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.utils.Preferencias;

public class SimpleSignUpActivity extends BaseActivity implements View.OnClickListener {

	private EditText number;

	/**
	 * Driver object sent to the login call: the stored credentials when present, otherwise a fresh
	 * object created in onCreate.
	 */
	private YaxiDriver driver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultFlags();
		setContentView(R.layout.activity_simple_sign_up);
		number = (EditText) findViewById(R.id.codigo);
		Button aceptar = (Button) findViewById(R.id.activar);
		aceptar.setOnClickListener(this);
		driver = new YaxiDriverCredentialsManager(getApplicationContext()).get();

		if (Preferencias.getRegisterStep(getApplicationContext()) == Preferencias.RegisterProcess.FINISH) {
			number.setText(driver != null ? driver.getId() : "");
		}

		// Guarantees onClick always has an object to set the id on when no credentials were
		// stored.
		if (driver == null) {
			driver = new YaxiDriver();
		}
	}

	@Override
	public void onClick(View view) {
		if (!NetClient.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), getString(R.string.internet_conection_error), Toast.LENGTH_SHORT).show();
		} else if (number.getText().toString().trim().length() == 0) {
			// Whitespace-only input counts as empty: "   " trims to length 0, so only the field
			// error is shown and no request starts.
			number.setError(getString(R.string.incorrect_number));
		} else {
			// The id is written into the shared field, which the task's background thread reads
			// when it logs in.
			driver.setId(number.getText().toString().trim());
			new CheckDriverTask().execute();
		}
	}

	private class CheckDriverTask extends AsyncTask<String, Void, YaxiDriver> {
		/**
		 * Set only when the service throws YaxiMessageException; onPostExecute checks it before
		 * looking at the result.
		 */
		private YaxiMessage message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}

		@Override
		protected YaxiDriver doInBackground(String... params) {
			YaxiDriver response = null;
			try {
				response = Yaxi.getYaxi().loginDriver(driver);
			} catch (YaxiMessageException ex) {
				ex.printStackTrace();
				message = ex.getYaxiMessage();
			} catch (Exception ex) {
				// Any other exception leaves both response and message null, which onPostExecute
				// reports with the connection-error toast.
				ex.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(YaxiDriver success) {
			// No dialogs or navigation once the activity is closing, because they need a live
			// window.
			if (isFinishing()) {
				return;
			}

			dismissLoadingDialog();

			if (message != null) {
				new AlertDialog.Builder(SimpleSignUpActivity.this).setTitle(message.title).setMessage(message.message)
						.setPositiveButton(getString(android.R.string.ok), null).create().show();
			} else if (success != null) {
				// A missing registration message falls back to default strings for both the text
				// and the title.
				String message = success.getRegistrationMessage() == null ? getString(R.string.default_registration_message) : success.getRegistrationMessage().message;
				String title = success.getRegistrationMessage() == null ? getString(R.string.unverified_account) : success.getRegistrationMessage().title;
				if (!success.isVerified()) {
					new AlertDialog.Builder(SimpleSignUpActivity.this).setTitle(title).setMessage(message)
							.setPositiveButton(getString(android.R.string.ok), null).create().show();
				} else {
					// Only a verified driver is persisted and flagged as registered, and the new
					// driver UUID flag is set before the main screen opens.
					new YaxiDriverCredentialsManager(getApplicationContext()).create(success);
					Preferencias.setFinishedRegister(getApplicationContext(), true);
					Preferencias.setUpdateDriverUUID(getApplicationContext());
					 Intent intent = new Intent(getApplicationContext(), YaxiDriverMainActivity.class);
					 intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					 startActivity(intent);
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.internet_conection_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
