/*
 * register makes the id locally; GCM obtains it from Google's servers.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging, a device service: register hands out a new registration
 * id when Play Services is installed. No Google server is reached.
 */
public class GoogleCloudMessaging {

	private Context mContext;

	private GoogleCloudMessaging(Context context){
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context){
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {

		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS){
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
