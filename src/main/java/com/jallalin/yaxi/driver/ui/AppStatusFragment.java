/*
 * Shows the driver's availability checkbox and a network status icon, and keeps them in step with
 * the server and the device. Toggling the box calls `changeDriverAvailability`, which sends the
 * value to the API on an io thread and delivers `onSuccess` or `onError` on the main thread. Both
 * end in `updateDriverAvailability`, which stores the value, sets the notification, starts or
 * stops the location service and resets the box. Two broadcast receivers, registered in `onResume`
 * and unregistered in `onPause`, update the icon and the error text. The driver is loaded once in
 * `onCreate`, and its id is sent with every availability request.
 */
package com.jallalin.yaxi.driver.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.net.NetClient;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.api.PubnubService;
import com.jallalin.yaxi.driver.api.YaxiLocatorBackgroundService;
import com.jallalin.yaxi.driver.api2.WrapperApi;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.asynctask.AsyncTaskSubscriptionCancel;
import com.jallalin.yaxi.driver.model.ApiException;
import com.jallalin.yaxi.driver.model.ApiResponse;
import com.jallalin.yaxi.driver.utils.Preferencias;
import com.jallalin.yaxi.driver.utils.UtilRx;
import com.jallalin.yaxi.driver.utils.Utilidades;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AppStatusFragment extends Fragment
{
    private YaxiDriver mDriver;
    /**
     * Broadcasts with this action carry the push channel state, which `mReceiverPushEvent` reads.
     */
    private final IntentFilter FILTER_NETWORK_PUBNUB = new IntentFilter("com.safertaxi.drivers.PUSH_STATUS_CHANGED");
    private final IntentFilter FILTER_NETWORK_SYSTEM = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private CompositeSubscription mSubscription = new CompositeSubscription();
    /**
     * Holds only the latest availability request, because `changeDriverAvailability` unsubscribes
     * the previous one before starting another.
     */
    private Subscription subscriptionAvailability;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance keeps `mDriver` and the pending request across configuration
        // changes, while the views are rebuilt in `onCreateView`.
        setRetainInstance(true);
        YaxiDriverCredentialsManager manager = new YaxiDriverCredentialsManager(getActivity());
        mDriver = manager.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_app_status, container, false);
        ButterKnife.bind(this, root);
        // Set before any state is applied, so that `checkStatusWithoutListener` has a listener to
        // detach and restore.
        mStatusDriver.setOnCheckedChangeListener(mCheckBoxListener);
        // The icon starts as connected until a receiver reports otherwise.
        updateNetworkStatus(PubnubService.PubNubStatus.CONNECTED);
        if (Yaxi.baseUrl.contains("sandbox"))
            mStatusSandbox.setVisibility(View.VISIBLE);

        // The stored value is shown without firing the listener, so no dialog appears, and it is
        // then sent to the server on every view creation.
        boolean isActive = Preferencias.getDriverAvailable(getActivity());
        checkStatusWithoutListener(isActive);
        changeDriverAvailability(isActive);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().registerReceiver(mReceiverPushEvent, FILTER_NETWORK_PUBNUB);
        getActivity().registerReceiver(mReceiverConnectivity, FILTER_NETWORK_SYSTEM);
        // Sent after both receivers are registered, so a status broadcast that answers it can
        // reach `mReceiverPushEvent`.
        getActivity().sendBroadcast(new Intent("com.safertaxi.drivers.PUSH_STATUS_REQUEST"));
    }

    @Override
    public void onPause()
    {
        getActivity().unregisterReceiver(mReceiverPushEvent);
        getActivity().unregisterReceiver(mReceiverConnectivity);
        // The subscriptions are cancelled through an `AsyncTask`, off the main thread.
        new AsyncTaskSubscriptionCancel().execute(mSubscription);
        super.onPause();
    }

    @Bind(R.id.status_driver)
    CheckBox mStatusDriver;

    @Bind(R.id.status_network)
    TextView mStatusNetwork;

    @Bind(R.id.status_error)
    TextView mStatusError;

    @Bind(R.id.status_sandbox)
    TextView mStatusSandbox;

    /**
     * Checking sends true at once. Unchecking first asks for confirmation, while the box already
     * shows unchecked.
     */
    CompoundButton.OnCheckedChangeListener mCheckBoxListener = (buttonView, isChecked) ->
    {
        if (isChecked)
            changeDriverAvailability(true);
        else
        {
            new AlertDialog.Builder(getActivity()).setCancelable(false)
                    .setTitle(R.string.disable_driver_title)
                    .setMessage(R.string.disable_driver_message)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                    {
                        // Cancel puts the box back to checked without firing the listener, so no
                        // request is sent.
                        checkStatusWithoutListener(true);
                        dialog.dismiss();
                    })
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> changeDriverAvailability(false)).create().show();
        }
    };

    private final BroadcastReceiver mReceiverPushEvent = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                String type = extras.getString("type");
                // -1 marks a missing state. Any other value is used as an index into
                // `PubNubStatus.values()`, so 0 maps to the first constant.
                int status = extras.getInt("state", -1);
                if (type != null && type.equalsIgnoreCase("status") && status != -1)
                    updateNetworkStatus(PubnubService.PubNubStatus.values()[status]);
            }
        }
    };

    private final BroadcastReceiver mReceiverConnectivity = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every connectivity broadcast rechecks the network. A live connection clears the
            // error text and shows connected, and no connection shows the error and disconnected.
            if (NetClient.isNetworkAvailable(getActivity()))
            {
                mStatusError.setText("");
                updateNetworkStatus(PubnubService.PubNubStatus.CONNECTED);
            }
            else
            {
                mStatusError.setText(R.string.internet_conection_error);
                updateNetworkStatus(PubnubService.PubNubStatus.DISCONNECTED);
            }
        }
    };

    /**
     * The box is disabled until `onSuccess` or `onError` re-enables it in
     * `updateDriverAvailability`. Every response passes through `BaseActivity.checkForError`
     * before it is delivered.
     */
    private void changeDriverAvailability(boolean available)
    {
        mStatusDriver.setText(R.string.updating_driver_status);
        mStatusDriver.setEnabled(false);
        mStatusError.setText("");

        UtilRx.unsubscribe(subscriptionAvailability);
        subscriptionAvailability = WrapperApi.get().getYaxiApi().
                setAvailability(Yaxi.getUUID(), mDriver.getId(), available)
                .map(BaseActivity::checkForError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuccess, this::onError);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The request is dropped only here, when the retained fragment is finally destroyed.
        UtilRx.unsubscribe(subscriptionAvailability);
    }

    final void onSuccess(ApiResponse response)
    {
        // The reply can arrive after the activity has gone or is finishing. In that case nothing
        // is stored or shown.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // The request sent the value the box was showing, so on success that value becomes the
        // confirmed state.
        boolean newValue = mStatusDriver.isChecked();
        updateDriverAvailability(newValue, "");
    }

    final void onError(Throwable error)
    {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        final String errorMessage =
                BaseActivity.mapError(getActivity(), error);

        // A refusal leaves the box opposite to what was asked. A request that got no answer
        // restores the stored value, which is what the box held before the request.
        updateDriverAvailability(error instanceof ApiException ? !mStatusDriver.isChecked()
                : Preferencias.getDriverAvailable(getActivity()), errorMessage);
        // Show error toast
        Toast.makeText(getActivity(), R.string.error_changing_status, Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies a final availability and keeps the stored value, the notification, the location
     * service and the checkbox in agreement.
     */
    private void updateDriverAvailability(boolean available, String errorMessage)
    {
        Preferencias.setDriverAvailable(getActivity(), available);
        // The ongoing notification is turned on exactly when the driver is not available.
        Utilidades.setOngoingNotification(getActivity(), !available);
        final Intent startLocatorServiceIntent = new Intent(getActivity(),
                YaxiLocatorBackgroundService.class);

        if (available)
        {
            // Start location service
            getActivity().startService(startLocatorServiceIntent);
        }
        else
        {
            // Stop location service
            getActivity().stopService(startLocatorServiceIntent);
        }

        mStatusDriver.setEnabled(true);
        // The error text is cleared when available and shown when not. So a failure that leaves
        // the driver available shows only the toast from `onError`.
        if (available)
        {
            mStatusDriver.setText(R.string.driver_enabled);
            mStatusError.setText("");
        }
        else
        {
            mStatusDriver.setText(R.string.driver_disabled);
            mStatusError.setText(errorMessage);
        }

        // The box is set last and without the listener, so this update cannot start another
        // request.
        checkStatusWithoutListener(available);
    }

    /**
     * Detaching the listener around `setChecked` stops a programmatic change from sending a
     * request or opening the dialog.
     */
    private void checkStatusWithoutListener(boolean active)
    {
        mStatusDriver.setOnCheckedChangeListener(null);
        mStatusDriver.setChecked(active);
        mStatusDriver.setOnCheckedChangeListener(mCheckBoxListener);
    }

    private void updateNetworkStatus(PubnubService.PubNubStatus status)
    {
        // 0 means no icon. The switch has no default, so any other status leaves the icon as it
        // was.
        int image = 0;
        switch (status)
        {
            case CONNECTED:
                image = R.drawable.ic_status_active;
                break;
            case DISCONNECTED:
                image = R.drawable.ic_status_inactive;
                break;
            case CONNECTING:
                image = R.drawable.ic_status_activating;
                break;
        }
        if (image != 0)
            mStatusNetwork.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
    }
}
