/*
 * Builds the two maps a device update carries. Metrics come from Build, the locale, and the app's
 * display and package info. Settings come from the TQDeviceInfo SharedPreferences file, which also
 * holds the push registration id. The setters write those preferences with commit, and getSettings
 * reads them back for the next update.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import org.OpenUDID.OpenUDID_manager;

import java.util.HashMap;
import java.util.Locale;

/**
 * Device facts and the saved settings sent in every device update. A null context gives the
 * defaults and saves nothing.
 */
public class TQDeviceInfo {

	private static final String TAG = TQDeviceInfo.class.getSimpleName();

	/**
	 * Public so that TQPush writes the id under the same key getSettings reads.
	 */
	public static final String REGISTRATION_ID = "registration_id";
	private static final String LOCATION_ENABLED = "location_enabled";
	private static final String PUSH_ENABLED = "push_enabled";

	public static String getUDID(){
		// Gives whatever OpenUDID_manager holds, which in the shown code is null until its sync
		// has run.
		return OpenUDID_manager.getOpenUDID();
	}

	public static HashMap<String, Object> getMetrics(Context context){

		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("os", "Android");
		m.put("os_version", Build.VERSION.RELEASE);
		m.put("device", Build.MODEL);
		m.put("locale", Locale.getDefault().toString());

		// Without a context the map holds only os, os_version, device and locale.
		if(context != null){
			DisplayMetrics display = context.getResources().getDisplayMetrics();
			m.put("resolution", display.widthPixels + "x" + display.heightPixels);
			try {
				m.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e( TAG, "App version not found." );
			}
		}
		return m;
	}

	public static HashMap<String, Object> getSettings(Context context){

		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put(LOCATION_ENABLED, isLocationEnabled(context));
		// Push counts as enabled until false is saved, and also when there is no context;
		// location, by contrast, defaults to false.
		m.put(PUSH_ENABLED, context == null || getPrefs(context).getBoolean(PUSH_ENABLED, true));

		// The id is left out, not sent as null, until TQPush has saved one.
		String registrationId = context == null ? null : getPrefs(context).getString(REGISTRATION_ID, null);
		if(registrationId != null){
			m.put(REGISTRATION_ID, registrationId);
		}
		return m;
	}

	public static SharedPreferences getPrefs(Context context){
		// One private file named TQDeviceInfo holds the location and push flags as well as the
		// registration id.
		return context.getSharedPreferences("TQDeviceInfo", Context.MODE_PRIVATE);
	}

	public static boolean isLocationEnabled(Context context){
		return context != null && getPrefs(context).getBoolean(LOCATION_ENABLED, false);
	}

	public static void setLocationEnabled(Context context, boolean enabled){
		save(context, LOCATION_ENABLED, enabled);
	}

	public static void setPushEnabled(Context context, boolean enabled){
		save(context, PUSH_ENABLED, enabled);
	}

	private static void save(Context context, String key, boolean value){

		if(context == null){
			Log.e( TAG, key + " not saved. Missing context parameter." );
			return;
		}
		// commit returns only after the write, so a getSettings right after it sees the new value.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}
}
