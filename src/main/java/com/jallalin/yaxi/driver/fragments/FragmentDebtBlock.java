/*
 * Shows a driver's debt and lets them request the invoice by e-mail. newInstance stores a
 * BlockUser in the arguments; onCreateView binds the views, reads it back and formats the amount
 * into the message. A tap on the send button checks the typed address, opens a loading dialog and
 * starts AsyncTaskSendDebtInvoice, whose onPostExecute dismisses that dialog and reports success
 * in an alert or failure in a toast. mSubscriptions is unsubscribed and cleared in onPause.
 */
package com.jallalin.yaxi.driver.fragments;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.BlockUser;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.model.ApiResponse;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.util.Locale;

import rx.subscriptions.CompositeSubscription;

public class FragmentDebtBlock extends Fragment {

    @Bind(R.id.debt_block_amount)
    TextView mAmount;

    @Bind(R.id.debt_block_email)
    TextView mEmail;

    @Bind(R.id.debt_block_send)
    Button mButton;

    /**
     * Created with the fragment and set to null in the first onPause, so any later use has to
     * check for null.
     */
    CompositeSubscription mSubscriptions = new CompositeSubscription();

    private BlockUser mBlockUser;

    /**
     * The BlockUser goes into the arguments under "block", so onCreateView can read it back even
     * after the system recreates the fragment.
     */
    public static FragmentDebtBlock newInstance(BlockUser blockUser){
        FragmentDebtBlock fragment = new FragmentDebtBlock();
        Bundle args = new Bundle();
        args.putParcelable("block", blockUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_debt_block, container, false);
        ButterKnife.bind(this, root);
        // Needs the fragment to have been built through newInstance; otherwise getArguments() is
        // null here.
        mBlockUser = getArguments().getParcelable("block");
        // driver_debt is used as a format pattern taking the currency symbol and then the debt
        // amount, formatted with the device locale.
        String debtMessage = String.format(Locale.getDefault(), getString(R.string.driver_debt),
                getString(R.string.general_currency_symbol),
                mBlockUser.getDebtAmount());
        mAmount.setText(debtMessage);

        mButton.setOnClickListener((view) -> sendEmailInvoice());

        return root;
    }

    /**
     * Once a CompositeSubscription is unsubscribed, RxJava unsubscribes anything added to it right
     * away. That is why it is dropped here.
     */
    @Override
    public void onPause() {
        if (mSubscriptions != null){
            mSubscriptions.unsubscribe();
            mSubscriptions = null;
        }
        super.onPause();
    }

    private void sendEmailInvoice(){
        String email = mEmail.getText().toString();
        // An invalid address only shows a toast; no request is made and no loading dialog is
        // opened.
        if (!Utilidades.isValidEmail(email)){
            Toast.makeText(getActivity(), R.string.debt_block_email_invalid, Toast.LENGTH_SHORT).show();
        } else {
            Dialogs.showDialog(getActivity());
            // The address and printable URL are sent once, through Yaxi.getYaxi() on a background
            // task. That task reports the outcome.
            new AsyncTaskSendDebtInvoice(email).execute(mBlockUser);
        }
    }


    void onSuccess(ApiResponse response) {
        Dialogs.dismissLoadingDialog(getActivity());
        String message = getString(R.string.debt_block_email_success);
        new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(message + " " + mEmail.getText().toString())
                .create()
                .show();
    }

    void onError(Throwable throwable) {
        Dialogs.dismissLoadingDialog(getActivity());
        Toast.makeText(getActivity(), R.string.debt_block_email_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the e-mail request off the main thread and yields whatever sendDebtToEmail returns, or
     * false when the call throws.
     */
    private class AsyncTaskSendDebtInvoice extends AsyncTask<BlockUser, Void, Boolean> {

        /**
         * Holds the address captured when the button was pressed, so the confirmation shows that
         * value even if the text field changes while the request runs.
         */
        private String mEmail;

        public AsyncTaskSendDebtInvoice(String email){
            super();
            this.mEmail = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(BlockUser... params) {
            Boolean result;
            try { // Send the invoice to the given e-mail
                // params[0] is the BlockUser passed to execute; its printable URL is what gets
                // sent with the address.
                result = Yaxi.getYaxi().sendDebtToEmail(mEmail, params[0].getPrintable_url());
            }catch (Exception ex) {
                ex.printStackTrace();
                // Any exception, such as a failed network call, becomes false so onPostExecute
                // shows the error toast.
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean results){
            super.onPostExecute(results);

            // The task can finish after the user has left; getString and the dialogs need an
            // attached fragment and a live activity, so the result is dropped in that case.
            if (getActivity() == null
                    || getActivity().isFinishing()
                    || isDetached()
                    || !isAdded()){
                return;
            }

            Dialogs.dismissLoadingDialog(getActivity());

            if (results){
                String message = getString(R.string.debt_block_email_success);
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.ok, null)
                        .setMessage(message + " " + mEmail)
                        .create()
                        .show();
            } else {
                Toast.makeText(getActivity(), R.string.debt_block_email_error, Toast.LENGTH_SHORT).show();

            }
        }
    }
}
