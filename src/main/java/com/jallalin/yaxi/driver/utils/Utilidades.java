package com.jallalin.yaxi.driver.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Fares;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiCar;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.YaxiDriverMainActivity;
import com.jallalin.yaxi.driver.broadcast.BroadcastReceiverNotification;
import com.jallalin.yaxi.driver.customclass.TripStep;
import com.jallalin.yaxi.driver.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilidades {

	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Compares the fully qualified class name. Returns false when ActivityManager is unavailable.
	 */
	public static boolean isMyServiceRunning(Context context,
			String serviceClassName) {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return isRunning;
		}
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClassName.equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * The pattern is compiled on every call. A null email throws NullPointerException from
	 * matcher.
	 */
	public static boolean isValidEmail(String email) {
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * The argument is passed to getPackageInfo as a package name.
	 */
	public static boolean isAppInstalled(Context context, String uri) {
		PackageManager pm = context.getPackageManager();
		boolean appInstalled = true;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	/**
	 * Valida si una cuenta bancaria clabe es valida para el calculo del digito
	 * verificador
	 * 
	 * @param clabe
	 *            numero de cuenta de banco
	 * @return true si es valida la clabe, false en caso contrario
	 */
	public static boolean validateClabe(String clabe) {
		boolean valid = false;
		// Length is checked on the trimmed string, but the digits below are read from the
		// untrimmed one. Any non-digit character throws, which is caught and yields false.
		if (clabe != null && clabe.trim().length() == 18) {
			try {
				int checkDigit = Integer.valueOf(String.valueOf(clabe.charAt(clabe
						.length() - 1)));
				String digits = clabe.substring(0, clabe.length() - 1);
				String factores = "37137137137137137";
				int suma = 0;
				for (int i = 0; i < factores.length(); i++) {
					int tupA = Integer.valueOf(String.valueOf(digits.charAt(i)));
					int tupB = Integer.valueOf(String.valueOf(factores.charAt(i)));
					// Weights 3,7,1 repeat over the first 17 digits, and each product is reduced
					// mod 10 before summing. Example: digit 9 with weight 7 adds 63 % 10 = 3.
					suma += tupA * tupB % 10;
				}
				// The outer mod keeps the result a single digit. A sum of 123 gives 7; a sum of
				// 120 gives 0 rather than 10.
				int res = (10 - (suma % 10)) % 10;
				if (res == checkDigit) {
					valid = true;
				}
			} catch (Exception e) {
				// invalid characters make the clabe invalid
			}
		}
		return valid;
	}

	/**
	 * Children are visited before removeAllViews, because after removal getChildCount is zero.
	 * Errors are swallowed as well as exceptions.
	 */
	public static void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	public static boolean isICS() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	public static String getImeiNumber(Context context) {
		TelephonyManager mngr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to "Desconocido" when no device id is returned.
		return mngr.getDeviceId() == null ? "Desconocido" : mngr.getDeviceId();
	}


	public static String getSafeString(String text) {
		return text == null ? "" : text;
	}

	/**
	 * The current time in UTC, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getUtcTimeStamp() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/**
	 * Returns a JSON array of {appName, packageName, enabled}. An app whose entry fails to build
	 * is left out.
	 */
	public static String getInstalledApps(Context ctx) {
		PackageManager packageManager = ctx.getPackageManager();
		List<ApplicationInfo> apps = packageManager
				.getInstalledApplications(PackageManager.GET_META_DATA);
		JSONArray appList = new JSONArray();
		for (ApplicationInfo app : apps) {
			if (((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1)
					|| ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1)) {
				continue;
			}
			try {
				JSONObject js = new JSONObject();
				js.put("appName", packageManager.getApplicationLabel(app));
				js.put("packageName", app.packageName);
				js.put("enabled", app.enabled);
				appList.put(js);
			} catch (Exception e) {
				// ignore
			}

			Logger.d(app.name);
		}

		return appList.toString();
	}

	/**
	 * Evaluated once, when the class loads. The trailing slash lets callers append file names
	 * directly.
	 */
	public static final String EXTERNAL_STORAGE_DIR = new File(
			Environment.getExternalStorageDirectory(), "SaferTaxi")
			.getAbsolutePath() + "/";

	@SuppressLint("InlinedApi")
	public static void launchMainIntent(Context context) {
		Intent intent = new Intent(context, YaxiDriverMainActivity.class);
		// NEW_TASK is required when starting an activity from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		if (isHC()) {
			// CLEAR_TASK exists only from Honeycomb, hence the version check.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		context.startActivity(intent);
	}

	public static boolean isHC() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isJB() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Passing true cancels every notification of this app, not just this one. Otherwise it posts
	 * ongoing notification id 0. Request code 100 with FLAG_UPDATE_CURRENT means repeat calls
	 * reuse one PendingIntent.
	 */
	public static void setOngoingNotification(Context context,
			boolean cancelNotification) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			if (cancelNotification) {
				manager.cancelAll();
			} else {
				PendingIntent pIntent = PendingIntent.getBroadcast(
						context,
						100,
						new Intent(context, BroadcastReceiverNotification.class)
								.setAction("com.jallalin.yaxi.driver.SHOW_NOTIFICATION"),
						PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						context)
						.setContentTitle(
								context.getString(R.string.yaxi_notification_title))
						.setContentText(
								context.getString(R.string.yaxi_notification_text))
						.setSmallIcon(R.drawable.ic_notification_ongoing)
						.setContentIntent(pIntent).setOngoing(true);
				manager.notify(0, builder.build());
			}
		}
	}

	public static JSONArray getJsonFromTripSteps(ArrayList<TripStep> trips)
			throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < trips.size(); i++) {
			TripStep step = trips.get(i);
			JSONObject js = new JSONObject();
			js.put("status_timestamp", step.getTimeStamp());
			js.put("status_tripid", step.getTripId());
			js.put("status_id", step.getTripStatus());
			js.put("status_trip_lat", step.getLat());
			js.put("status_trip_lng", step.getLng());
			list.put(js);
		}

		return list;
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager tMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		return mPhoneNumber == null ? "Desconocido" : mPhoneNumber;
	}

	/**
	 * The day description applies only strictly between the init hour and end hour of today. The
	 * minute is set to zero, but seconds stay as now. With init "6" and end "22", 12:00 is day,
	 * while 05:30 and 22:10 are night. If end is not after init, the result is always night. Hours
	 * must parse as integers from 0 to 23, or an exception is thrown.
	 */
	public static String getFareBasedOnTime(Fares fare, boolean useBackSpace) {
		DateTime dInitTime = DateTime.now()
				.withHourOfDay(Integer.valueOf(fare.getDayFareInitTime()))
				.withMinuteOfHour(0);
		DateTime dEndTime = DateTime.now()
				.withHourOfDay(Integer.valueOf(fare.getDayFareEndTime()))
				.withMinuteOfHour(0);
		DateTime now = new DateTime();
		return now.isAfter(dInitTime)
				&& now.isBefore(dEndTime) ? fare.getType()
				+ (useBackSpace ? "\n" : " ") + fare.getDayFareDesc() : fare
				.getType()
				+ (useBackSpace ? "\n" : " ")
				+ fare.getNightFareDesc();
	}

	/**
	 * The whole file goes into one array sized by an int cast, so only files under 2 GiB fit.
	 * Reads repeat until the array is full or read returns -1.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		long length = file.length();

		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		try {
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
		} catch (IOException e) {
			is.close();
			throw e;
		}

		// A file that shrank during reading ends early and is reported as an IOException.
		if (offset < bytes.length) {
			is.close();
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		is.close();
		return bytes;
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		// Must equal the version written by storeRegistrationId; changing only one discards every
		// stored id. A missing key reads as Integer.MIN_VALUE, so it never matches.
		if (registeredVersion != 419) {
			return "";
		}
		return registrationId;
	}

	private static SharedPreferences getGCMPreferences(Context context) {

		return context.getSharedPreferences(
				YaxiDriverMainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getGCMPreferences(context);
		prefs.edit().putString("registration_id", regId)
				.putInt("appVersion", 419)
				.apply();
	}

	/**
	 * If the call cannot start, for example because no dialer exists or a permission is missing, a
	 * toast is shown instead of an exception.
	 */
	public static void callPassenger(Context context, String passengerNumber) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + passengerNumber));
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
		} catch (Exception e) {
			Toast.makeText(context,
					context.getString(R.string.error_calling_passenger),
					Toast.LENGTH_SHORT).show();
		}
	}

	public static MixpanelAPI setupMixPanel(Context context, YaxiDriver driver,
			String appVer) {
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(context,
				"YOUR_MIXPANEL_TOKEN");
		mixpanel.identify(driver.getId());
		mixpanel.getPeople().identify(driver.getId());
		JSONObject js = new JSONObject();
		try {
			js.put("OS", "Android");
			js.put("driverID", driver.getId());
			js.put(
					"phone",
					getSafeString(driver.getPhoneNumber()).length() == 0 ? Utilidades
							.getPhoneNumber(context) : getSafeString(driver
							.getPhoneNumber()));
			js.put("imei", Utilidades.getImeiNumber(context));
			js.put("name",
					getSafeString(driver.getName()) + " "
							+ getSafeString(driver.getLastName()));
			js.put("Android App Version", appVer);
			js.put("Android Manufacturer", Build.MANUFACTURER);
			js.put("Android Device Model", Build.DEVICE);
			YaxiCar car = driver.getCar();
			if (car != null) {
				js.put("car_plates", getSafeString(car.getPlates()));
				js.put("modelo", getSafeString(car.getModel()));
				js.put("car_year", getSafeString(car.getYear()));
				js.put("unidad", getSafeString(car.getUnitNumber()));
				js.put("sitio", getSafeString(car.getSite()));
				js.put("unidad", getSafeString(car.getUnitNumber()));
			}
			js.put("UUID", Yaxi.getUUID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mixpanel.getPeople().set(js);
		return mixpanel;
	}

	public static HashMap<String, String> getHelpShiftTripMetaData(
			Context context, YaxiDriver driver, Trip currentTrip) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("driver_id", driver.getId());
		data.put("telephone", driver.getPhoneNumber());
		data.put("IMEI", Utilidades.getImeiNumber(context));
		data.put("current_trip", currentTrip.getTripId());
		data.put("trip_origin", currentTrip.getAddress().getRoute());
		// Destination fields are added only when a destination exists.
		if (currentTrip.getDestination() != null) {
			data.put("trip_destination",
					currentTrip.getDestination().getFormattedAddress() + " "
							+ currentTrip.getDestination().getFormattedNeighborhood());
			data.put("trip_price", currentTrip.getDestination().driverPrice);
		}
		return data;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each use works on its own copy. Both use the device
	 * time zone.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static final DateFormat FORMAT2 = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

	/**
	 * Parses as local time, then adds the zone-plus-DST offset taken now. Example in UTC-3:
	 * "12:00" parses to instant 15:00 UTC; adding -3 h gives 12:00 UTC, which is 09:00 local.
	 * Returns null on parse failure.
	 */
	public static Date parseUtcToLocal(String utcDate) {
		Date convertedDate = null;
		long utcOffset = getTimeZoneOffsetToUtc();
		try {
			// parse to utc without timezoffset and then take it back to local
			// time
			convertedDate = new Date((((DateFormat) FORMAT.clone()).parse(utcDate).getTime())
					+ utcOffset);

		} catch (ParseException e) {
			Logger.d(e.getMessage());
		}
		return convertedDate;
	}

	/**
	 * Expects a literal T and milliseconds, for example "2020-01-01T08:30:00.000". It is read as
	 * device-local time with no conversion. Returns null on parse failure.
	 */
	public static Date parse(String utcDate) {
		Date convertedDate = null;
		try {
			convertedDate = new Date(((DateFormat) FORMAT2.clone()).parse(utcDate).getTime());
		} catch (ParseException e) {
			Logger.d(e.getMessage());
		}
		return convertedDate;
	}

	/**
	 * Inverse of parseUtcToLocal. In UTC-3, local 09:00 is instant 12:00 UTC; subtracting -3 h
	 * gives 15:00 UTC, which formats in the local zone as "12:00".
	 */
	public static String formatLocalToUtc(Date localDate) {
		long utcOffset = getTimeZoneOffsetToUtc();

		long utcTime = localDate.getTime() - utcOffset;
		final Date date = new Date(utcTime);
		return ((DateFormat) FORMAT.clone()).format(date);
	}

	/**
	 * Zone offset plus DST offset in milliseconds. UTC-3 without DST gives -10,800,000.
	 */
	private static long getTimeZoneOffsetToUtc() {
		Calendar mCalendar = Calendar.getInstance();
		// Get the local time zone offset from hr to milliseconds
		long mGMTOffset = mCalendar.get(Calendar.ZONE_OFFSET);
		// daylight savings offset to milliseconds
		long mDST = mCalendar.get(Calendar.DST_OFFSET);
		long utcOffset = mGMTOffset + mDST;
		return utcOffset;
	}
}
