/*
 * Holds one process-wide Retrofit client for YaxiApi. Callers take the shared instance from get(),
 * call init once with the base URL and a Gson, and then read getYaxiApi(), which returns null
 * until init has run. Requests go over HTTP/1.1 through OkHttp with 30-second connect and read
 * timeouts. Network interceptors first sign each request and then log it with full bodies.
 * Responses are converted by the given Gson and exposed as RxJava Observables.
 */
package com.jallalin.yaxi.driver.api2;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;
import com.jallalin.yaxi.driver.util.log.Logger;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

public class WrapperApi {

    private static final long OKHTTP_CONNECTION_TIMEOUT = 30000; // 30 secs
    private static final long OKHTTP_READ_TIMEOUT = 30000;

    private static WrapperApi SINGLETON = new WrapperApi();

    private YaxiApi mYaxiApi;

    private WrapperApi() {
    }

    public static WrapperApi get() {
        return SINGLETON;
    }

    public WrapperApi init(String apiBaseUrl, Gson gson) {
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(OKHTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(OKHTTP_READ_TIMEOUT, TimeUnit.MILLISECONDS);
        // Signing is added before the logger, so it is the outer network interceptor and the
        // logger sees the already signed request.
        okHttpClient.networkInterceptors().add(new YaxiRequestInterceptor());
        okHttpClient.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));

        HttpLoggingInterceptor logger = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Logger.d(message);
            }
        });
        logger.setLevel(HttpLoggingInterceptor.Level.BODY);
        okHttpClient.networkInterceptors().add(logger);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();

        // A second init builds a fresh proxy and replaces this one; callers that kept the earlier
        // proxy go on using it.
        mYaxiApi = retrofit.create(YaxiApi.class);
        return this;
    }

    public YaxiApi getYaxiApi() {
        return mYaxiApi;
    }

}
