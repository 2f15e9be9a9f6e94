/*
 * Keeps a sticky background PubNub connection for the signed-in driver and relays it to the rest
 * of the app through package-scoped broadcasts. onCreate registers both receivers, reads the
 * driver id and subscribes to a per-driver channel and a shared presence channel. Every connection
 * callback updates mCurrenctStatus and broadcasts it as PUBNUB_STATUS_CHANGED. Messages on the
 * driver channel are re-broadcast as PUBNUB_DATA, which the service's own mReceiverPush receives,
 * and a PUBNUB_STATUS_REQUEST broadcast gets the current status sent back. onDestroy unregisters
 * both receivers and unsubscribes both channels.
 */
package com.jallalin.yaxi.driver.api;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.util.log.Logger;

public class PubnubService extends Service {

    private static final String CHANNEL_PRESENCE = "presence-drivers";
    /**
     * Joined with the driver id, so driver "42" listens on "driver_42".
     */
    private static final String CHANNEL_DRIVER = "driver_";

    public static final String PUBNUB_STATUS_REQUEST = "com.safertaxi.drivers.PUSH_STATUS_REQUEST";
    public static final String PUBNUB_STATUS_CHANGED = "com.safertaxi.drivers.PUSH_STATUS_CHANGED";
    public static final String PUBNUB_DATA = "com.safertaxi.drivers.PUSH_DATA";

    private static final IntentFilter FILTER_DATA = new IntentFilter(PUBNUB_DATA);
    private static final IntentFilter FILTER_STATUS = new IntentFilter(PUBNUB_STATUS_REQUEST);

    private YaxiPushReceiver mReceiverPush = new YaxiPushReceiver();

    private String mDriverId;
    private Pubnub mPubnub;
    /**
     * Broadcast as its ordinal, so with the order below CONNECTED is 0, CONNECTING 1 and
     * DISCONNECTED 2; reordering the constants changes what receivers read.
     */
    private PubNubStatus mCurrenctStatus = PubNubStatus.DISCONNECTED;

    public enum PubNubStatus {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mReceiverPush, FILTER_DATA);
        registerReceiver(mReceiverStatus, FILTER_STATUS);

        // The driver id names the private channel and is also set as the PubNub UUID, so presence
        // events identify this driver.
        mDriverId = new YaxiDriverCredentialsManager(getApplicationContext()).get().getId();

        mPubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");
        // Retry every 4000 ms with no practical limit, resuming the subscriptions after
        // reconnecting.
        mPubnub.setRetryInterval(4000);
        mPubnub.setMaxRetries(Integer.MAX_VALUE);
        mPubnub.setResumeOnReconnect(true);
        mPubnub.setUUID(mDriverId);
        try {
            mPubnub.subscribe(CHANNEL_DRIVER + mDriverId, mCallbackChannel);
            mPubnub.subscribe(CHANNEL_PRESENCE, mCallbackPresence);
        } catch (Exception e) {
            Crashlytics.log(e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and subscribes again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiverPush);
        unregisterReceiver(mReceiverStatus);
        if (mPubnub != null) {
            mPubnub.unsubscribe(CHANNEL_DRIVER + mDriverId);
            mPubnub.unsubscribe(CHANNEL_PRESENCE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound; other components talk to it through broadcasts.
        return null;
    }

    //PRIVATE METHODS

    private void sendStatus() {
        sendStateChangeBroadcast("status", "", mCurrenctStatus.ordinal());
    }

    private void sendStateChangeBroadcast(String type, String content, int state) {
        Intent intent = new Intent(PUBNUB_STATUS_CHANGED);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("content", content);
        intent.putExtra("state", state);
        sendBroadcast(intent);
    }

    //RECEIVERS

    private final BroadcastReceiver mReceiverStatus = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers a status request with the stored status, without querying PubNub.
            sendStateChangeBroadcast("status", "", mCurrenctStatus.ordinal());
        }
    };

    private Callback mCallbackPresence = new Callback() {
        @Override
        public void disconnectCallback(String channel, Object message) {
            mCurrenctStatus = PubNubStatus.DISCONNECTED;
            sendStatus();
        }

        @Override
        public void successCallback(String channel, Object message) {
            mCurrenctStatus = PubNubStatus.CONNECTED;
            sendStatus();
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            mCurrenctStatus = PubNubStatus.DISCONNECTED;
            sendStatus();
        }
    };
    private Callback mCallbackChannel = new Callback() {

        @Override
        public void connectCallback(String channel, Object message) {
            mCurrenctStatus = PubNubStatus.CONNECTED;
            sendStatus();
        }

        @Override
        public void disconnectCallback(String channel, Object message) {
            mCurrenctStatus = PubNubStatus.DISCONNECTED;
            sendStatus();
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            mCurrenctStatus = PubNubStatus.CONNECTING;
            sendStatus();
        }

        @Override
        public void successCallback(String channel, Object message) {
            // A received message also shows the link works, so the status is set to CONNECTED
            // before the payload is forwarded in its string form.
            try {
                mCurrenctStatus = PubNubStatus.CONNECTED;
                sendStatus();
                Intent intent = new Intent(PUBNUB_DATA);
                intent.setPackage(getPackageName());
                intent.putExtra("type", "mensaje");
                intent.putExtra("content", message.toString());
                getApplicationContext().sendBroadcast(intent);
            } catch (Exception e) {
                Logger.d("Error en el push de Pubnub: ", e);
            }
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            mCurrenctStatus = PubNubStatus.DISCONNECTED;
            sendStatus();
        }

    };
}
