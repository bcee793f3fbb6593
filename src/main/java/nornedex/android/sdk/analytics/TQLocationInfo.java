/*
 * A lazily created singleton. Once started, it asks LocationManager for updates from every enabled
 * provider and turns each fix into an entry in the shared geo event queue. It reads its context
 * through TQ and its location flag through TQDeviceInfo. stopUpdatingLocation unregisters from
 * whichever LocationManager the last start obtained.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import nornedex.android.sdk.TQ;

/**
 * Listens to the enabled location providers while started and puts each fix into the geo event
 * queue.
 */
public class TQLocationInfo implements LocationListener {

	private static final String TAG = TQLocationInfo.class.getSimpleName();

	private static TQLocationInfo sShared = null;

	/**
	 * Every instance writes the same static list, so this field needs no sharing of its own.
	 */
	private SAGeoEventQueue mGeoEventQueue = new SAGeoEventQueue();

	private LocationManager mLocationManager;

	public static TQLocationInfo shared(){

		if(sShared == null){
			sShared = new TQLocationInfo();
		}
		return sShared;
	}

	public boolean isLocationEnabled(){
		return TQDeviceInfo.isLocationEnabled(TQ.shared().getContext());
	}

	public void startRetrievingLocation(){

		Context context = TQ.shared().getContext();
		if(context == null){
			Log.e( TAG, "Location not retrieved. Missing activity." );
			return;
		}

		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// getProviders(true) lists only enabled providers, so one that is disabled at start
			// gets no request even if it is enabled later.
			for(String provider : mLocationManager.getProviders(true)){
				// Zero minimum time and zero distance ask for every fix the provider produces.
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
			}
		} catch (SecurityException e) {
			// Without location permission, requestLocationUpdates throws; providers registered
			// before the throw stay registered.
			Log.e( TAG, "Location not retrieved. Missing location permission." );
		}
	}

	public void stopUpdatingLocation(){

		// Null until a start found a context, so stopping before starting does nothing.
		if(mLocationManager != null){
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mGeoEventQueue.addLocation(location);
	}

	// Abstract before Android 11, so they stay for older devices.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }
}
