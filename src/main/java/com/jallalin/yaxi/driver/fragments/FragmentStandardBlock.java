/*
 * Displays a driver block notice built from a BlockUser and, for fare blocks, lets the driver
 * accept or reject it. newInstance packs the block, driver and flag into arguments, onCreate
 * unpacks them into fields, and onCreateView fills the layout. Each button carries its callback
 * URL as its view tag. Accepting first passes through a confirmation dialog. ExecuteBlockTask then
 * sends the answer off the main thread while a loading dialog is shown.
 */
package com.jallalin.yaxi.driver.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.BlockUser;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.util.log.Logger;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FragmentStandardBlock extends Fragment implements View.OnClickListener {

    /**
     * Filled in onCreate from the arguments, so they are set before onCreateView runs and before
     * any click arrives.
     */
    private BlockUser blockUser;
    private boolean isFareBlock;
    private YaxiDriver yaxiDriver;

    /**
     * The argument keys used here must match the ones read back in onCreate.
     */
    public static FragmentStandardBlock newInstance(BlockUser blockUser, YaxiDriver driver, boolean isFareBlock) {
        Bundle bundle = new Bundle();
        FragmentStandardBlock fragmentStandardBlock = new FragmentStandardBlock();
        bundle.putParcelable("block", blockUser);
        bundle.putBoolean("isFareBlock", isFareBlock);
        bundle.putParcelable("driver", driver);
        fragmentStandardBlock.setArguments(bundle);
        return fragmentStandardBlock;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blockUser = getArguments().getParcelable("block");
        yaxiDriver = getArguments().getParcelable("driver");
        isFareBlock = getArguments().getBoolean("isFareBlock");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_standar_block, container, false);
        DateTime unblock = blockUser.getInitBlock();
        TextView txtBlockMessage = (TextView) view.findViewById(R.id.txtBlockMessage);
        TextView txtBlockHour = (TextView) view.findViewById(R.id.txtBlockTime);
        TextView txtBlockTitle = (TextView) view.findViewById(R.id.txtBlockTitle);

        if (!TextUtils.isEmpty(blockUser.getBlockTitle())) {
            txtBlockTitle.setVisibility(View.VISIBLE);
            txtBlockTitle.setText(blockUser.getBlockTitle());
        }

        Button btnAcceptBlock = (Button) view.findViewById(R.id.btnBlockYes);
        Button btnRejectBlock = (Button) view.findViewById(R.id.btnBlockNo);
        // Both buttons stay hidden unless this is a fare block, so the accept and reject flow
        // below is only reachable for fare blocks.
        btnRejectBlock.setVisibility(isFareBlock ? View.VISIBLE : View.GONE);
        btnAcceptBlock.setVisibility(isFareBlock ? View.VISIBLE : View.GONE);
        // A null text from the block falls back to the platform's OK or Cancel label; an empty
        // string is shown as it is.
        btnAcceptBlock.setText(blockUser.getAcceptButtonText() == null ? getString(android.R.string.ok) : blockUser.getAcceptButtonText());
        btnRejectBlock.setText(blockUser.getRejectButtonText() == null ? getString(android.R.string.cancel) : blockUser.getRejectButtonText());
        // The tag carries the callback URL to onClick, which hands it to ExecuteBlockTask.
        btnAcceptBlock.setTag(blockUser.getAcceptButtonUrl());
        btnRejectBlock.setTag(blockUser.getRejectButtonUrl());
        txtBlockMessage.setText(blockUser.getBlockMessage());
        // Prints the block's start time after the label, with the full day name, the two-digit day
        // of month and 12-hour time, for example "Monday 05, 03:30 PM".
        txtBlockHour.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.driver_blocked_until), DateTimeFormat.forPattern("EEEE dd, hh:mm a").print(unblock)));
        btnAcceptBlock.setOnClickListener(this);
        btnRejectBlock.setOnClickListener(this);
        return view;
    }

    /**
     * Parameters are the callback URL and the accept flag as text; the result is whether the API
     * call reported success.
     */
    private class ExecuteBlockTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // With no parameters nothing is sent. Any exception thrown during the call is also
                // reported as false rather than propagated.
                if (strings == null || strings.length == 0) {
                    Logger.d("los parámetros de ExecuteBlock es 0");
                    return false;
                } else {

                    String url = strings[0];
                    // Boolean.valueOf gives true only for the text "true", ignoring case; both
                    // callers pass String.valueOf of a boolean.
                    boolean isAccepted = Boolean.valueOf(strings[1]);
                    Logger.d("ejecutando: " + url);
                    return Yaxi.getYaxi().setDriverBlockResponse(url, yaxiDriver.getId(), isAccepted);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }


        @Override
        protected void onPreExecute() {
            Dialogs.showDialog(getActivity());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The task can finish after the fragment is gone, so the dialog and toast are only
            // touched while the activity is alive and the fragment is still added.
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && isAdded()) {
                Dialogs.dismissLoadingDialog(getActivity());
                Toast.makeText(getActivity().getApplicationContext(), success ? "Envio exitoso" : "Error al enviar la información", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBlockYes:
                // Accepting is confirmed first, while rejecting sends false straight away.
                showBlockWarning((String) v.getTag());
                break;
            case R.id.btnBlockNo:
                new ExecuteBlockTask().execute((String) v.getTag(), String.valueOf(false));
                break;
        }
    }

    /**
     * The confirmation text includes the driver's name. Only the positive button sends the
     * acceptance with true; cancel just closes the dialog.
     */
    private void showBlockWarning(final String callbackUrl) {
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format("Yo %s acepto seguir en Yaxi con tarifa de sitio", yaxiDriver.getName()))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ExecuteBlockTask().execute(callbackUrl, String.valueOf(true));
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create()
                .show();
    }
}
