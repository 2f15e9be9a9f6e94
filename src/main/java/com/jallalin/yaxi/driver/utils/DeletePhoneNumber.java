package com.jallalin.yaxi.driver.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.jallalin.yaxi.driver.util.log.Logger;

public class DeletePhoneNumber {

	private static Context context;

	/**
	 * Deletes every call-log row whose number exactly matches, on a background task. Null or empty
	 * input does nothing. The context is held in a static field, so each call replaces the one a
	 * pending task will use.
	 */
	public static void delete(Context contexts, String number) {
		if (number == null || number.length() == 0) {
			return;
		}
		DeletePhoneNumber.context = contexts;
		new DeleteNumberAsync().execute(number);
	}

	private static void deleteNumber(String phoneNumber) {
		try {

			Logger.d("Borrando del registro:" + phoneNumber);
			// This runs on the AsyncTask thread, so the four-second pause does not block the
			// caller.
			Thread.sleep(4000);
			// Query for number to delete.
			String[] strNumberOne = new String[] { phoneNumber };
			Cursor mysearch = context.getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null, "number = ? ",
							strNumberOne, "");
			// If more than one call was recorded delete rows
			// for each call.
			boolean bol = mysearch.moveToFirst();
			if (bol) {
				do {
					// Get the _id of the row to delete
					int idOfRowToDelete = mysearch.getInt(mysearch
							.getColumnIndex("_id"));
					// Use the _id number of the row to delete
					// the correct row
					context.getContentResolver().delete(
							CallLog.Calls.CONTENT_URI, "_id= ? ",
							new String[] { String.valueOf(idOfRowToDelete) });
				} while (mysearch.moveToNext());
			}
			mysearch.close();
		} catch (Exception ex) {
			// Any failure here, including a null cursor, is only logged and never reaches the
			// caller.
			Logger.d("Exception, unable to remove # from call log", ex);
		}

	}

	private static class DeleteNumberAsync extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// The result is always null; onPostExecute ignores it.
			deleteNumber(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

}
