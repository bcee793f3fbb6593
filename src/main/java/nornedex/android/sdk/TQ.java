/*
 * Keeps the SDK's configuration and lifecycle in one lazily created shared instance. init stores
 * the host, key, sender id and device id in static fields. setActivity supplies the context that
 * start needs. start then turns on analytics, location retrieval, push registration and the
 * geotrigger service, each behind its own check. stop undoes only the analytics and location
 * parts, and the started flag keeps repeated start or stop calls from acting twice.
 */
package nornedex.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.OpenUDID.OpenUDID_manager;

import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.analytics.TQLocationInfo;
import nornedex.android.sdk.push.TQPush;

/**
 *  This class handles the whole AndroidSDK conection.
 *  Through this class it's possible start, stop and restart the
 *  communication between AndroidSDK and the server.
 *
 *  @see TQ
 */
public class TQ {

	private final String TAG = TQ.class.getSimpleName();
	/**
	 * Request code passed to the Play Services error dialog, so the activity can tell that
	 * dialog's result apart from others.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000; 
	
	private static String sAppKey;
	
	private static String sAppHost;
	
	private static String sPlatform;
	
	private static String sUdid;
	
	private static String sSenderId;
	
	private Activity mActivity;
	
	/**
	 * Set to true by start and back to false by stop, so a second start without a stop does
	 * nothing.
	 */
	private boolean mStarted;
	
	// ##############################
	// ########  Singleton  #########
	// ##############################
	
	private static TQ sShared = null;
	
	
	public static TQ shared(){
		
		// The first call creates the instance, and every later call returns that same object.
		if(sShared == null){
			sShared = new TQ();
		}
		
		return sShared;
	}
	
	
	// ##################################
	// ########  Constructor  ###########
	// ##################################
	
	TQ(){
		this.setStarted(false);
		this.setActivity(null);
	}
	
	
	//
	// ### ACCESSORS ###
	//
	
	/**
	 * @returns sAppKey - returns the APP Key 
	 */
	public String getAppKey(){
		return sAppKey;
	}
	
	public String getAppHost(){
		return sAppHost;
	}
	
	public String getUdid(){
		return sUdid;
	}
	
	public String getPlatform(){
		return sPlatform;
	}
	
	public Context getContext(){
		return mActivity;
	}
	
	
	// ##############################
	// ########  Methods  ###########
	// ##############################
	
	
	public void init(String appHost, String appKey, String senderId){
		
		// Any null argument logs an error and returns early, so values stored by an earlier
		// successful init stay in place.
		if(appHost == null){
			Log.e( TAG, "TQ not initiated. Missing appHost parameter." );
			return;
		}
		if(appKey == null){
			Log.e( TAG, "TQ not initiated. Missing appKey parameter." );
			return;
		}
		if(senderId == null){
			Log.e( TAG, "TQ not initiated. Missing senderId parameter." );
			return;
		}
		
		// save as static Strings
		sAppKey = appKey;
		sAppHost = appHost;
		sPlatform = "android";
        sSenderId = senderId;
       	// These fields are static, so the values are shared by every TQ instance, not just the
       	// shared one.
       	sUdid = TQDeviceInfo.getUDID();
	}
	
	public void setActivity(Activity activity){

		mActivity = activity;
		
		if(activity != null){
			// generate uuid for the device if it's not set yet
			OpenUDID_manager.sync(mActivity);
		}
	}
	
	public boolean hasActivity(){
		if(mActivity == null){
			return false;
		} else {
			return true;
		}
	}
	
	public void start(){

		// Does nothing until setActivity has stored a non-null activity, and also does nothing
		// while already started.
		if( this.hasActivity() && !this.isStarted() ){
			this.setStarted(true);
			
			TQAnalytics.shared().start();
			
			if(TQLocationInfo.shared().isLocationEnabled()){
			    TQLocationInfo.shared().startRetrievingLocation();
			}
			
			// This check may show a dialog and returns false, in which case push registration and
			// the geotrigger service are both skipped.
			if(this.isGooglePlayServicesAvailable(mActivity)){
				TQPush gcmManager = new TQPush(mActivity, sSenderId);
				
				gcmManager.registerIfNeeded();
				
				// The geotrigger service is gated by TQDeviceInfo's location flag, which is a
				// different check from the TQLocationInfo one above.
				if(TQDeviceInfo.isLocationEnabled(getContext())){
					TQGeotrigger.shared().startGeotriggerService();
				}
			}
		}
	}
	
	public void stop(){
		// Only analytics and location updates are stopped here; push and the geotrigger service
		// keep running.
		if( this.isStarted() ) {
			this.setStarted(false);
			TQAnalytics.shared().stop();
			if(TQLocationInfo.shared().isLocationEnabled()){
			    TQLocationInfo.shared().stopUpdatingLocation();
			}
		}
	}
	
	
	// ##############################
	// ########  HELPERS  ###########
	// ##############################
	
	
	public void setStarted( boolean started ){
		mStarted = started;
	}
	
	public boolean isStarted(){
		return mStarted;
	}

	// Shows the Play Services error dialog when the problem can be resolved by the user
	public boolean isGooglePlayServicesAvailable(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Any result other than SUCCESS returns false, whether or not the user can fix the
		// problem.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}
	
	public void setTrackingState(Activity activity, boolean state){
		// The flag is stored before the geotrigger service is started or stopped.
		TQDeviceInfo.setLocationEnabled(activity, state);
		if(state)
			TQGeotrigger.shared().startGeotriggerService();
		else
			TQGeotrigger.shared().stopGeotriggerService();
	}
	
}
