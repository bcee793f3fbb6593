/*
 * Only the package's presence decides availability here; Play Services also checks its installed
 * version and whether it is enabled.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play Services' availability check, a device service: available when the
 * package com.google.android.gms is installed, else SERVICE_MISSING with a plain error dialog.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context){
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int errorCode){
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode){
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is missing (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
