/*
 * Registers with GCM once per install. registerIfNeeded checks for a saved registration id and, if
 * there is none, registers on a new thread. It saves the id in TQDeviceInfo's preferences and asks
 * TQAnalytics for a device update carrying it.
 */
package nornedex.android.sdk.push;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import nornedex.android.sdk.TQAnalytics;
import nornedex.android.sdk.analytics.TQDeviceInfo;

/**
 * Registers the device for push once, keeps the registration id and sends it to the server.
 */
public class TQPush {

	private final String TAG = TQPush.class.getSimpleName();

	private Activity mActivity;

	private String mSenderId;

	public TQPush(Activity activity, String senderId){
		mActivity = activity;
		mSenderId = senderId;
	}

	/**
	 * Registers off the main thread when no registration id is kept yet. The id then goes out in
	 * a device update.
	 */
	public void registerIfNeeded(){

		final SharedPreferences prefs = TQDeviceInfo.getPrefs(mActivity);
		// Any saved id skips registration, so restarting the SDK never registers again.
		if(prefs.getString(TQDeviceInfo.REGISTRATION_ID, null) != null){
			return;
		}

		// register blocks, so it runs on its own thread instead of the caller's.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String registrationId = GoogleCloudMessaging.getInstance(mActivity).register(mSenderId);
					// The id is committed before updateSettings so that the update's settings
					// include it.
					prefs.edit().putString(TQDeviceInfo.REGISTRATION_ID, registrationId).commit();
					TQAnalytics.shared().updateSettings();
				} catch (IOException e) {
					// On failure nothing is saved, so the next call tries again.
					Log.e( TAG, "Push not registered: " + e.getMessage() );
				}
			}
		}).start();
	}
}
