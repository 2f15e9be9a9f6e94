/*
 * Shared behaviour for the driver's activities, plus two static helpers for answers from the newer
 * API. checkForError lets only a success status through and otherwise throws ApiException carrying
 * the server's message, and mapError turns a failure back into the text to show, preferring that
 * message.
 */
package com.jallalin.yaxi.driver;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.model.ApiException;
import com.jallalin.yaxi.driver.model.ApiResponse;

import java.io.IOException;

public class BaseActivity extends AppCompatActivity {

    /**
     * The driver's screens stay on and show over the lock screen.
     */
    protected void setDefaultFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    public void showLoadingDialog() {
        Dialogs.showDialog(this);
    }

    public void dismissLoadingDialog() {
        Dialogs.dismissLoadingDialog(this);
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Lets a successful answer through and turns any other into an ApiException with its message.
     */
    public static <T extends ApiResponse> T checkForError(T response) {
        // The status compares case-insensitively, so "SUCCESS" passes; a null response throws with
        // a null message, which mapError then reports as the unknown error.
        if (response == null || !"success".equalsIgnoreCase(response.status)) {
            throw new ApiException(response == null ? null : response.message);
        }
        return response;
    }

    /**
     * The text to show for an error of a request.
     */
    public static String mapError(Context context, Throwable error) {
        // An ApiException without a message falls through to the generic text; any IOException is
        // shown as a connection error.
        if (error instanceof ApiException && error.getMessage() != null) {
            return error.getMessage();
        }
        if (error instanceof IOException) {
            return context.getString(R.string.internet_conection_error);
        }
        return context.getString(R.string.unknown_error);
    }
}
