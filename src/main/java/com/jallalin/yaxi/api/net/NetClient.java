/*
 * Sends form-encoded HTTP requests and turns the JSON answers into JSONObject values; it also
 * fetches images and checks connectivity. Every request overload ends in the six-argument request,
 * which may append a signature pair, fills in default headers and calls execute. execute opens an
 * HTTPS connection over a TLSv1.2 context and puts GET parameters in the query string and PUT or
 * POST parameters in the body. It stores answers that are not JSON under a raw key. requestToken
 * takes a separate path through executeHtpp, which uses a plain HttpURLConnection and sends no
 * signature or default headers. The public static fields are process-wide and are read on each
 * request, so assigning them affects all later calls.
 */
package com.jallalin.yaxi.api.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente para realizar requests por medio de https hacia Yaxi.
 * Soporta los metodos GET, POST y PUT
 */
public class NetClient {

    /**
     * Sent as the app_version header on GET and as app_ver on PUT and POST; setting it to null
     * drops the header.
     */
    public static String APP_VER_CODE = "77";
    /**
     * When non-null, used as a header name with the value "True" on every call that goes through
     * the six-argument request.
     */
    public static String APP_HEADER = null;
    /**
     * Sent as battery_left only once some caller assigns a non-null value.
     */
    public static String BATTERY_LEFT;


    /**
     * Used for both the connect and the read timeout, and only when a caller passes timeout true;
     * otherwise no timeout is set here.
     */
    private static final int TIMEOUT = 45000; // TIMEOUT expresado en milisegundos
    /**
     * Computed once at class load, so a later change of the default locale is not seen; es_MX
     * becomes es-MX.
     */
    private static final String LOCALE_HEADER = Locale.getDefault().toString().replace("_", "-");

    /**
     * Realiza una request
     *
     * @param url         Url de la request
     * @param params      Parametro para ingresar a la request
     * @param metod       Metodo de la request (GET o POST)
     * @param requireAuth true para firmar la request
     * @return Retorna un JSONObjet con la respuesta o null si un error ocurrio
     */
    public static JSONObject request(String url, List<NameValuePair> params, String metod, boolean requireAuth) {
        // Passes null headers, which the six-argument request replaces with a fresh map, and
        // timeout false by way of the headers overload.
        return NetClient.request(url, params, metod, requireAuth, null);
    }

    public static JSONObject request(String url, List<NameValuePair> params, String metod, boolean requireAuth, boolean timeout) {
        // Lets a caller ask for the 45-second timeouts without supplying headers.
        return NetClient.request(url, params, metod, requireAuth, null, timeout);
    }

    /**
     * Any exception, including a malformed URL or a null params list, is logged as a warning and
     * shows up only as a null result.
     */
    public static JSONObject requestToken(String url, List<NameValuePair> params, String metod) {

        JSONObject jsonV = null;
        try {
            jsonV = executeHtpp(url, params, metod, null);
        } catch (Exception e) {
            Log.w("Netclient", e.getMessage());
        }

        return jsonV;
    }


    /**
     * A 200 answer yields a JSONObject read from its body; a 301, 302 or 303 answer one read from
     * the Location target. An error status returns null.
     */
    private static JSONObject executeHtpp(String base, List<NameValuePair> params, String method, Map<String, String> headers) throws IOException {
        JSONObject jsonObjet = null;

        URL url = new URL(base);
        // Opening does not connect yet; the connection is made when the body is written.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Accept-Language", LOCALE_HEADER);
        con.setInstanceFollowRedirects(true);
        // Must be set before getOutputStream, which is always called below, even when params is
        // empty.
        con.setDoOutput(true);

        // Each pair is written UTF-8 URL-encoded as "name=value&", so the body always ends with
        // "&". params must not be null, and an empty list sends an empty body.
        StringBuilder postDataBuilder = new StringBuilder();
        for (NameValuePair param : params) {
            postDataBuilder.append(String.format("%s=%s&", URLEncoder.encode(param.getName(), "UTF-8"), URLEncoder.encode(param.getValue(), "UTF-8")));
        }


        // The writer uses the default charset, but the URL-encoded body holds only ASCII
        // characters, so the bytes are the same under any common charset.
        OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
        out.write(postDataBuilder.toString());
        // Closing the writer completes the body, so this must happen before getResponseCode reads
        // the answer.
        out.close();


        try {

            boolean redirect = false;
            try {
                // getResponseCode sends the request and returns the status without throwing on 4xx
                // or 5xx.
                int status = con.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {

                    // get redirect url from "location" header field
                    String newUrl = con.getHeaderField("Location");

                    // get the cookie if need, for login
                    String cookies = con.getHeaderField("Set-Cookie");

                    // open the new connnection again
                    con.disconnect();
                    // The new connection is a default GET with no body, so the original parameters
                    // are not sent again and only the cookie and the added headers carry over.
                    // Because con is reassigned, the finally block disconnects this second
                    // connection, and the first is closed just above.
                    con = (HttpURLConnection) new URL(newUrl).openConnection();
                    con.setRequestProperty("Cookie", cookies);
                    con.addRequestProperty("Accept-Language", LOCALE_HEADER);
                    con.addRequestProperty("User-Agent", "Mozilla");
                    con.addRequestProperty("Referer", "google.com");

                    System.out.println("Redirect to URL : " + newUrl);
                }
                // A status of 400 or more makes getInputStream throw IOException, which is caught
                // below and leaves jsonObjet null.
                InputStream in = new BufferedInputStream(con.getInputStream());

                // An empty body gives "", and new JSONObject("") then throws, so the result is
                // null.
                String parseString = streamToString(in);

                in.close();
                jsonObjet = new JSONObject(parseString);
                return jsonObjet;

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Netclient", "error execute http: " + e.getMessage());
            }

        } finally {
            con.disconnect();
        }


        return jsonObjet;
    }

    /**
     * Same as the six-argument form with timeout false, so no connect or read timeout is set.
     */
    public static JSONObject request(String url, List<NameValuePair> params, String metod, boolean requireAuth, Map<String, String> headers) {
        return request(url, params, metod, requireAuth, headers, false);
    }

    /**
     * Realiza una request
     *
     * @param url         Url de la request
     * @param params      Parametro para ingresar a la request
     * @param method      Metodo de la request (GET o POST)
     * @param requireAuth true para firmar la request
     * @return Retorna un JSONObjet con la respuesta o null si un error ocurrio
     */
    public static JSONObject request(final String url,
                                     List<NameValuePair> params, final String method, final boolean requireAuth, Map<String, String> headers, boolean timeout) {
        JSONObject jsonV = null;
        if (requireAuth) {
            // Adds the signature pair to the caller's own list, so params must be modifiable, and
            // a list reused for another signed call already holds the earlier pair.
            params.add(SecurityUtils.getSignature(url, params));
        }

        // A map supplied by the caller is changed in place: client_os is added unless present, and
        // the APP_HEADER entry overwrites any key of the same name.
        if (headers == null) headers = new HashMap<>();
        if (!headers.containsKey("client_os"))
            headers.put("client_os", "Android");
        if (APP_HEADER != null)
            headers.put(APP_HEADER, "True");


        // Every failure, whether I/O, JSON, TLS setup or anything else, is logged with the method
        // and URL and reaches the caller only as a null return.
        try {
            jsonV = execute(url, params, method, headers, timeout);
            if (jsonV != null) {
                return jsonV;
            }

        } catch (IOException e) {
            Log.e("yaxi", "IOException en NetClient al ejecutar " + method +
                    " para la request: " + url + ", Error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e("yaxi", "JSONException en NetClient al ejecutar " + method +
                    " para la request: " + url + ", Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("yaxi", "Exception en NetClient al ejecutar " + method +
                    " para la request: " + url + ", Error: " + e.getMessage());
            e.printStackTrace();
        }

        return jsonV;
    }

    private static JSONObject execute(String base, List<NameValuePair> params, String method, Map<String, String> headers, boolean timeout) throws IOException, JSONException,
            NoSuchAlgorithmException, KeyManagementException {


        JSONObject jsonObjet;
        HttpsURLConnection urlConnection = null;
        // A new context is built on each call and throws NoSuchAlgorithmException if TLSv1.2 is
        // unavailable. Initialising it with null key and trust managers uses the platform
        // defaults.
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        sc.init(null, null, new SecureRandom());

        // Any method other than GET, PUT or POST leaves urlConnection null, so getInputStream
        // below throws a NullPointerException, which request logs and turns into null.
        if (method.equals("GET")) {

            URL url = new URL(base + "?" + getQuery(params));
            // An http URL fails this cast with ClassCastException, which request also turns into
            // null.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());

            if (APP_VER_CODE != null)
                urlConnection.setRequestProperty("app_version", APP_VER_CODE);

            if (BATTERY_LEFT != null)
                urlConnection.setRequestProperty("battery_left", BATTERY_LEFT);

            // Timeout de conexion y lectura
            if (timeout) {
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setReadTimeout(TIMEOUT);
            }

            // These are applied after the fixed headers, so a map entry named app_version or
            // battery_left replaces that value.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

        } else if (method.equals("PUT") || method.equals("POST")) {
            URL url = new URL(base);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
            // Caching is turned off only for PUT and POST; GET keeps the connection's default.
            urlConnection.setUseCaches(false);

            if (APP_VER_CODE != null)
                urlConnection.setRequestProperty("app_ver", APP_VER_CODE);

            if (BATTERY_LEFT != null)
                urlConnection.setRequestProperty("battery_left", BATTERY_LEFT);

            // Timeout de conexion y lectura
            if (timeout) {
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setReadTimeout(TIMEOUT);
            }

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Both calls must come before getOutputStream, which connects; after that the request
            // method can no longer be changed.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(method);

            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            // The body uses the same encoding as the GET query, with no trailing "&".
            out.write(getQuery(params));
            out.close();

        }
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            String parseString = streamToString(in);

            // The empty object lets the catch below keep text that is not JSON: a body of OK
            // becomes {"raw":"OK"}, and an empty body becomes {"raw":""}.
            jsonObjet = new JSONObject();
            try {
                jsonObjet = new JSONObject(parseString);
            } catch (Exception e) {
                if (parseString == null)
                    throw new JSONException("String cannot be converted to JSONObject");
                jsonObjet.put("raw", parseString);
            }
            in.close();
        } finally {
            // Runs even when reading or parsing throws, so the connection is released before the
            // exception reaches request.
            urlConnection.disconnect();
        }

        return jsonObjet;
    }

    private static String streamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream; an empty stream has no token and gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Joins the pairs as name=value with "&" between them and none at the end, URL-encoding both
     * sides as UTF-8; a null value leaves name= with nothing after it. Example: (city, San José)
     * and (page, null) give city=San+Jos%C3%A9&page=.
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            if (pair.getValue() != null) {
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } else {
                result.append("");
            }

        }

        return result.toString();
    }

    /**
     * Returns null on any failure, because every exception is swallowed; BitmapFactory also
     * returns null for bytes it cannot decode.
     */
    public static Bitmap getImage(String file, String cacheDir) {

        Bitmap bm = null;
        HttpURLConnection http = null;
        try {
            URL url = new URL(file);
            http = (HttpURLConnection) url.openConnection();
            http.setUseCaches(true);

            // Replaces the process-wide default response cache on every call, and that cache stays
            // in place for later connections anywhere in the process.
            ResponseCache.setDefault(new ImageResponseCache(cacheDir));

            bm = BitmapFactory.decodeStream((InputStream) http.getContent());

        } catch (Exception e) {
        } finally {
            if (http != null)
                http.disconnect();
        }

        return bm;
    }

    /* We check if Network connection is available or not */
    public static boolean isNetworkAvailable(Context ctx) {

        // if context if null, returns false
        if (ctx == null)
            return false;

        // Gives false when the service lookup yields no ConnectivityManager.
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // getActiveNetworkInfo returns null when there is no active network; isConnected then
            // filters out a network that is still connecting.
            NetworkInfo ni = connectivity.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }
}
