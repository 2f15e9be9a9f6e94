/*
 * Signs legacy form requests by running YaxiRequestInterceptor on a throwaway OkHttp request and
 * reading the signed body back, so both clients share one signing rule. It also offers an
 * epoch-seconds timestamp, a SHA-1 hex helper and a device id that the launcher stores as Yaxi's
 * uuid.
 */
package com.jallalin.yaxi.api.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.jallalin.yaxi.driver.api2.YaxiRequestInterceptor;
import com.squareup.okhttp.Connection;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

import okio.Buffer;

/**
 * Firma de las requests: la misma regla que YaxiRequestInterceptor (params ordenados, timestamp,
 * api key, SHA-1), aplicada por el propio interceptor.
 */
public class SecurityUtils {

    /**
     * Adds the interceptor's "timestamp" pair to params and returns the "signature" pair.
     */
    public static NameValuePair getSignature(String url, List<NameValuePair> params) {
        try {
            // Encodes params as a form body in list order, with null values as empty; e.g. [a=1,
            // b=x y] becomes "a=1&b=x+y".
            StringBuilder body = new StringBuilder();
            for (NameValuePair p : params) {
                if (body.length() > 0) body.append("&");
                body.append(p.getName()).append("=")
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
            // A one-element array lets the anonymous Chain pass the request it receives back out
            // of the callback.
            final Request[] signed = new Request[1];
            final Request request = new Request.Builder().url(url)
                    .header("Needs-signature", "form")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body.toString()))
                    .build();
            // The Chain never reaches the network: proceed only captures the rewritten request and
            // answers with a 200 response that has no body, and connection is null.
            new YaxiRequestInterceptor().intercept(new Interceptor.Chain() {
                @Override
                public Request request() {
                    return request;
                }

                @Override
                public Response proceed(Request r) {
                    signed[0] = r;
                    return new Response.Builder().request(r).protocol(Protocol.HTTP_1_1).code(200).build();
                }

                @Override
                public Connection connection() {
                    return null;
                }
            });
            // The timestamp is URL-decoded and appended to params, so the request sent carries the
            // same timestamp that was signed; params must therefore be mutable. The signature is
            // returned still URL-encoded, as it appeared in the body.
            Buffer buffer = new Buffer();
            signed[0].body().writeTo(buffer);
            String signature = null;
            for (String pair : buffer.readUtf8().split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("timestamp"))
                    params.add(new BasicNameValuePair("timestamp", URLDecoder.decode(kv[1], "UTF-8")));
                if (kv[0].equals("signature")) signature = kv[1];
            }
            return new BasicNameValuePair("signature", signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Seconds since the epoch.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Lower-case hex of the SHA-1 digest.
     */
    public static String toSHA1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            // %02x turns each byte into two hex digits, e.g. -1 becomes "ff", so the 20-byte
            // digest always gives 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ANDROID_ID, or a random id kept in the app's preferences when the device has none.
     */
    public static String id(Context context) {
        // ANDROID_ID comes first; the fallback UUID is generated once and kept in a private
        // preferences file, so it stays the same across launches while the app's data stays.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) return id;
        SharedPreferences sp = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        id = sp.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("id", id).apply();
        }
        return id;
    }
}
