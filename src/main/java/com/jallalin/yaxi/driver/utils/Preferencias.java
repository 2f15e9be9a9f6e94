package com.jallalin.yaxi.driver.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static accessors over one private preferences file. It is opened through the application
 * context, so any Context may be passed.
 */
public class Preferencias {

	public enum RegisterProcess {
		STEP1, STEP2, STEP3, FINISH
	}

	private static final String PREFERENCES_SETTINGS = "safertaxi.driver.settings";
	private static final String PREF_KEY_SERVICE_ACTIVE = "yaxi.service.active";
	private static final String PREF_KEY_UPDATE_UUID = "yaxi.service.update_uuid";
	private static final String PREF_KEY_STEP_FINISHED = "yaxi.service.step_finished";
	private static final String PREF_KEY_PHOTO_UPLOAD_STEPS = "yaxi.service.photo_upload_setps";
	private static final String PREF_KEY_STEP_UPLOAD = "yaxi.service.step_upload";
	private static final String PREF_KEY_STEP = "step";
	private static final String PREF_KEY_APP_LAST_TIME = "yaxi.service.version.app_time";
	private static final String PREF_KEY_LAST_TIMER = "yaxi.last_timer";
	private static final String PREF_KEY_HAS_VENUE_QR = "yaxi.driver.hasvenueqr";
	private static final String PREF_KEY_NO_SHOW_TIME = "yaxi.driver.noshowTime";
	private static final String PREF_KEY_DISPLAY_NO_TIMER = "yaxi.driver.displaynoshowTimer";

	private static SharedPreferences getPreferences(Context context) {

		return context.getApplicationContext().getSharedPreferences(
				PREFERENCES_SETTINGS, Context.MODE_PRIVATE);
	}

	public static boolean getUpdateDriverUUID(Context context) {
		return getPreferences(context).getBoolean(PREF_KEY_UPDATE_UUID,
				false);
	}

	public static void setRegisterStep(Context context,
			RegisterProcess newValue) {
		// The step is stored as its ordinal. Reordering or inserting RegisterProcess constants
		// changes the meaning of values already saved.
		getPreferences(context).edit().putInt(PREF_KEY_STEP, newValue.ordinal())
				.apply();
	}

	public static RegisterProcess getRegisterStep(Context context) {

		RegisterProcess currentStep;
		int val = getPreferences(context).getInt(PREF_KEY_STEP, 0);
		try {
			// A missing key reads as 0, which is STEP1. An out-of-range value such as 7 or -1
			// throws here and also falls back to STEP1.
			currentStep = RegisterProcess.values()[val];
		} catch (Exception e) {
			currentStep = RegisterProcess.STEP1;
		}
		return currentStep;
	}

	public static void setUpdateDriverUUID(Context context) {
		getPreferences(context).edit()
				.putBoolean(PREF_KEY_UPDATE_UUID, true).apply();

	}

	public static boolean getDriverAvailable(Context context) {

		return getPreferences(context).getBoolean(PREF_KEY_SERVICE_ACTIVE, true);
	}

	public static void setDriverAvailable(Context context, boolean status) {

		getPreferences(context).edit().putBoolean(PREF_KEY_SERVICE_ACTIVE,
				status).apply();
	}

	public static long getLastTimer(Context context) {

		return getPreferences(context).getLong(PREF_KEY_LAST_TIMER, 0);
	}

	public static void setLastTimer(Context context, long timer) {

		getPreferences(context).edit().putLong(PREF_KEY_LAST_TIMER, timer)
				.apply();
	}

	public static void setFinishedRegister(Context context, boolean status) {
		getPreferences(context).edit().putBoolean(PREF_KEY_STEP_FINISHED,
				status).apply();
	}

	public static boolean getFinishedRegister(Context context) {
		return getPreferences(context).getBoolean(PREF_KEY_STEP_FINISHED, false);
	}

	/**
	 * Rewrites the whole set as a comma-terminated list and appends the new value only if it is
	 * absent. For example, {"a"} plus "b" stores "a,b," and a repeated "b" is not added again.
	 * Order follows HashSet iteration, not insertion. A value containing a comma comes back as
	 * separate entries.
	 */
	public static void setCheckedPhotoUpload(Context context, String newValue) {
		Set<String> currentValues = getCheckedPhotoUpload(context);
		StringBuilder sb = new StringBuilder();
		for (String o : currentValues) {
			sb.append(o).append(",");
		}
		if (!currentValues.contains(newValue)) {
			sb.append(newValue).append(",");
		}
		getPreferences(context).edit()
				.putString(PREF_KEY_PHOTO_UPLOAD_STEPS, sb.toString()).apply();
	}

	public static Set<String> getCheckedPhotoUpload(Context context) {
		String value = getPreferences(context).getString(
				PREF_KEY_PHOTO_UPLOAD_STEPS, "");
		Set<String> hs;
		if (TextUtils.isEmpty(value)) {
			hs = new HashSet<String>();
		} else {
			// split drops trailing empty strings, so the final comma adds no empty entry: "a,b,"
			// gives {"a","b"}.
			String[] values = value.split(",");
			hs = new HashSet<String>(Arrays.asList(values));
		}
		return hs;
	}

	public static void setUploadPhotos(Context context, boolean status) {
		getPreferences(context).edit()
				.putBoolean(PREF_KEY_STEP_UPLOAD, status).apply();
	}

	public static void setLastAppTime(Context context, long millis) {
		getPreferences(context).edit()
				.putLong(PREF_KEY_APP_LAST_TIME, millis).apply();
	}

	public static long getLastAppTime(Context context) {
		return getPreferences(context).getLong(PREF_KEY_APP_LAST_TIME, 0);

	}

	public static void setHasVenueQR(Context context, boolean venueQR) {
		getPreferences(context).edit()
				.putBoolean(PREF_KEY_HAS_VENUE_QR, venueQR).apply();
	}

	public static boolean getHasVenueQR(Context context) {
		return getPreferences(context).getBoolean(PREF_KEY_HAS_VENUE_QR, false);
	}

	public static void setNoShowTimeInMillis(Context context, long timeInMillis) {
		getPreferences(context).edit()
				.putLong(PREF_KEY_NO_SHOW_TIME, timeInMillis).apply();
	}

	public static long getNoShowTimeInMillis(Context context) {
		return getPreferences(context).getLong(PREF_KEY_NO_SHOW_TIME, 0);
	}

	/**
	 * Metodo que indica si se debe o no mostrar el contador de no show por
	 * default esta en true, es decir mostralo por default
	 * 
	 * @param context
	 * @param displayNoShowTimer
	 */
	public static void setDisplayNoShowTimer(Context context,
			boolean displayNoShowTimer) {
		getPreferences(context).edit()
				.putBoolean(PREF_KEY_DISPLAY_NO_TIMER, displayNoShowTimer)
				.apply();
	}

	public static boolean getDisplayNoShowTimer(Context context) {
		return getPreferences(context).getBoolean(PREF_KEY_DISPLAY_NO_TIMER,
				true);
	}

	public static void putString(Context context, String name, String value) {
		getPreferences(context).edit().putString(name, value).apply();
	}

	/**
	 * Returns null when the key has never been written.
	 */
	public static String getString(Context context, String name) {
		return getPreferences(context).getString(name, null);
	}
	
	/**
	 * Reads the other package's migration_pref file through a package context. Returns null if
	 * that package is not installed or holds no passenger_id.
	 */
	public static String getMigrationId(Context context) {
		String passengerId = null;
		final String ORIGINAL_APP_PACK = "com.safertaxi.driver";
		try {
			Context con = context.createPackageContext(ORIGINAL_APP_PACK,
					Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences p = con.getSharedPreferences("migration_pref",
					Context.MODE_WORLD_READABLE);
			passengerId = p.getString("passenger_id", null);
		} catch (PackageManager.NameNotFoundException e) {

		}
		return passengerId;
	}

	/**
	 * Same lookup as getMigrationId, reading the email key instead. Returns null in the same
	 * cases.
	 */
	public static String getMigrationEmail(Context context) {
		String email = null;
		final String ORIGINAL_APP_PACK = "com.safertaxi.driver";
		try {
			Context con = context.createPackageContext(ORIGINAL_APP_PACK,
					Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences p = con.getSharedPreferences("migration_pref",
					Context.MODE_WORLD_READABLE);
			email = p.getString("email", null);
		} catch (PackageManager.NameNotFoundException e) {

		}
		return email;
	}

}
