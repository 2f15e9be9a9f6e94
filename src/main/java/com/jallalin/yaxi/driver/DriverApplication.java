/*
 * Sets up the app-wide singletons once per process and points both API clients at the server URL
 * saved in preferences, falling back to the default. changeServer can be called again later to
 * retarget Yaxi and WrapperApi together and to reinitialise analytics.
 */
package com.jallalin.yaxi.driver;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.driver.api2.WrapperApi;
import com.jallalin.yaxi.driver.util.UtcDateDeserializer;
import com.jallalin.yaxi.driver.util.UtcDateSerializer;
import com.jallalin.yaxi.driver.util.helper.GoogleAnalyticsHelper;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;
import com.jallalin.yaxi.driver.util.helper.ResourceHelper;
import com.jallalin.yaxi.driver.util.log.Logger;

import java.util.Date;

public class DriverApplication extends Application {

    /**
     * The first server that the hidden preferences offer.
     */
    private static final String DEFAULT_SERVER = "https://api-production.example/";

    /**
     * Assigned in onCreate, so it is null before the Application has been created.
     */
    public static DriverApplication INSTANCE;

    private Gson mGson;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        // One Gson with both Date adapters is shared by PreferenceHelper and WrapperApi, so stored
        // and transferred dates use the same format.
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new UtcDateDeserializer())
                .registerTypeAdapter(Date.class, new UtcDateSerializer())
                .create();

        PreferenceHelper prefHelper = PreferenceHelper.init(this, mGson);
        Logger.init(prefHelper.getBoolean("hidden_pref_logging", false));
        ResourceHelper.init(this);

        String server = prefHelper.getString("prefs_server_name");
        if (TextUtils.isEmpty(server)) {
            server = DEFAULT_SERVER;
        }
        // Production is decided by an exact string match with the default, so any other saved URL,
        // even one that differs only by a trailing slash, counts as not production for analytics.
        changeServer(server, DEFAULT_SERVER.equals(server));
    }

    public void changeServer(String url, boolean isProduction) {
        GoogleAnalyticsHelper.init(this, isProduction);
        // Both clients are set to the same URL, so legacy and newer calls reach one server.
        Yaxi.baseUrl = url;
        WrapperApi.get().init(url, mGson);
    }
}
