/*
 * Signs outgoing requests that carry a Needs-signature header. intercept reads the parameters from
 * the URL query or the body and decodes them into a map. It adds a timestamp, re-encodes the pairs
 * sorted by name, and hashes that string with the API key appended using SHA-1. The signed string
 * then replaces the query or the body, and the marker header is removed. Requests without the
 * header pass through untouched.
 */
package com.jallalin.yaxi.driver.api2;

import android.text.TextUtils;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.jallalin.yaxi.api.net.SecurityUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okio.Buffer;

public class YaxiRequestInterceptor implements Interceptor {
    /**
     * Used only inside the hashed string; it is never sent as a parameter.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    private static final String NEEDS_SIGNATURE = "Needs-signature";

    // header values
    private static final String SIGNATURE_QUERY = "query";
    private static final String SIGNATURE_BODY = "form";

    // body encoding
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String needsSignature = originalRequest.header(NEEDS_SIGNATURE);

        if (TextUtils.isEmpty(needsSignature)) {
            return chain.proceed(originalRequest);
        } else {
            // remove header
            Headers headers = originalRequest.headers();
            Headers newHeaders = headers.newBuilder().removeAll(NEEDS_SIGNATURE).build();

            // request info
            String proto = originalRequest.url().getProtocol();
            String host = originalRequest.url().getAuthority();
            String path = originalRequest.url().getPath();
            // If the header value matches neither mode, params stays empty and only the timestamp
            // is signed. Neither update branch then runs, so the URL and body go out unchanged.
            String params = "";

            if (SIGNATURE_QUERY.equals(needsSignature)) {
                params = originalRequest.url().getQuery();
            }
            if (SIGNATURE_BODY.equals(needsSignature)) {
                params = readBody(originalRequest.body());
            }

            // build new signature
            Map<String, String> paramsMap = parseParams(params);
            paramsMap.put("timestamp", SecurityUtils.getTimestamp());
            String newParams = writeNewParams(paramsMap);
            // Only the hashed copy turns + into %20, because URLEncoder writes spaces as +. A
            // value "a b" is therefore sent as a+b but signed as a%20b.
            String toBeSigned = newParams.replace("+", "%20") + "&apikey=" + API_KEY;
            String signature = "&signature=" + SecurityUtils.toSHA1(toBeSigned.getBytes());
            String signedParams = newParams + signature;
            String newUrl = proto + "://" + host + path;

            // create and fill request
            Request.Builder builder = originalRequest.newBuilder();
            builder.headers(newHeaders);

            // update
            if (SIGNATURE_QUERY.equals(needsSignature)) {
                builder.url(newUrl + "?" + signedParams);
            }
            if (SIGNATURE_BODY.equals(needsSignature)) {
                RequestBody newBody = RequestBody.create(MediaType.parse("utf-8"), signedParams);
                builder.url(newUrl);
                builder.post(newBody);
                // Content-Length must follow the new body, which is longer than the old one once
                // the timestamp and signature are added.
                builder.header("Content-Length", String.valueOf(newBody.contentLength()));
            }
            return chain.proceed(builder.build());
        }
    }

    /**
     * Copies the body into a buffer and decodes it with the charset from its content type, falling
     * back to UTF-8.
     */
    private String readBody(RequestBody requestBody) throws IOException {
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);

        Charset charset = UTF8;
        MediaType contentType = requestBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(UTF8);
        }
        return buffer.readString(charset);
    }

    /**
     * Sorting the names gives the same string for the same parameters in any map order. For
     * example, {b=2, a="x y"} becomes a=x+y&b=2.
     */
    private String writeNewParams(Map<String, String> queryParams) {
        List<String> paramNames = new LinkedList<>(queryParams.keySet());
        Collections.sort(paramNames, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paramNames.size(); i++) {
            String paramName = paramNames.get(i);
            String paramValue = queryParams.get(paramName);
            paramValue = URLEncoder.encode(paramValue);
            sb.append(paramName).append("=").append(paramValue);
            if (i + 1 < paramNames.size()) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    /**
     * Pieces without exactly one = are dropped, so a=1=2 and a bare flag vanish. A repeated name
     * keeps its last value, and "a=" keeps an empty value. Names stay encoded while values are
     * decoded.
     */
    private Map<String, String> parseParams(String params) throws IOException {
        Map<String, String> tuples = new HashMap<>();

        String[] strings = params.split("&");
        for (int i = 0; i < strings.length; i++) {
            String string = strings[i];
            String[] values = string.split("=", -1);
            if (values.length == 2) {
                tuples.put(values[0], URLDecoder.decode(values[1], "utf-8"));
            }
        }

        return tuples;
    }

}
