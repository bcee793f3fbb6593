package nornedex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nornedex.android.sdk.analytics.SAGeoEventQueue;
import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.common.TQConnectionQueue;
import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

/**
 * Builds analytics payloads and hands them to TQConnectionQueue. It is a singleton whose state
 * lives as long as the process.
 */
public class TQAnalytics {

	private final String TAG = TQAnalytics.class.getSimpleName();

	private static TQAnalytics sShared = null;
	private String mController = "i";
	private SAGeoEventQueue mGeoEventQueue;
	private boolean mIsVisible;
	
	public static TQAnalytics shared(){
		
		if(sShared == null){
			sShared = new TQAnalytics();
		}
		return sShared;
	}
	
	
	/**
	 * The first shared() call creates the timer. It first fires after 30*1000 = 30000 ms and then
	 * every 30000 ms. No reference to it is kept, so it is never cancelled.
	 */
	private TQAnalytics(){

		mGeoEventQueue = new SAGeoEventQueue();
		
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer's background thread, not the main thread.
				onTimer();
			}
		}, 30*1000, 30*1000);
		mIsVisible = false;
	}
	

	public void start(){
		mIsVisible = true;
		// Every start() sends a full device update, not only the first.
		updateDevice();
	}


	public void stop(){
		mIsVisible = false;
	}
	
	
	// ##############################
	// ######  Queue methods  #######
	// ##############################
	
	
	// init the device user 
	private void updateDevice(){
		HashMap<Object, Object> m = new HashMap<Object, Object>();
		
		// getContext returns the activity held by TQ. updateSettings can reach here when no
		// activity is set, in which case it is null.
		m.put("metrics", TQDeviceInfo.getMetrics(TQ.shared().getContext()));
		m.put("settings", TQDeviceInfo.getSettings( TQ.shared().getContext() ));
		m.put("sdk_version", TQVersion.Version);
		m.put("device_id", TQ.shared().getUdid() );
		// Seconds since the epoch, truncated. For example, 12345678 ms becomes 12345.678 and is
		// sent as 12345.
		m.put("timestamp", (long)(System.currentTimeMillis()/1000.0));
		
		TQConnectionQueue.shared().addToQueue("devices", "update-device", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(m));
	}
	
	// add to queue geoEvent queue
	private void addGeoEventToConnectionQueue(){
		
		if(mGeoEventQueue.size() > 0){

			String data = "data=" + mGeoEventQueue.events();
			TQConnectionQueue.shared().addToQueue(mController, "geo_events", data, TQConnectionQueue.RequestMethod.GET);
		}
		
	}
	
	
	// ##############################
	// ####  Analytics methods  #####
	// ##############################
	
	/**
	 * Adds custom data to the servers for a more complex analysis of the device.
	 *
	 * @param customData - custom data as a dictionary 
	 */
	public void addCustomData( Map<String, Object> customData ){
	  addCustomData(customData, new ArrayList<String>());
	}
	
	
	/**
	 * Adds custom data to the servers for a more complex analysis of the device except the keys specified.
	 *
	 * @param customData - custom data as a dictionary 
	 * @param keysToIgnore - list of keys to ignore
	 */
	public void addCustomData( Map<String, Object> customData, List<String> keysToIgnore ){
		
		// A null customData is dropped. A null keysToIgnore is sent as an empty list, so "ignore"
		// is always an array.
		if(customData == null){
			Log.e( TAG, "CustomData not added. Missing customData parameter." );
			return;
		}

		HashMap<Object, Object> m = new HashMap<Object, Object>();
		HashMap<Object, Object> meta = new HashMap<Object, Object>();
		
		if(keysToIgnore != null) {
			meta.put("ignore", keysToIgnore);
		} else {
			meta.put("ignore", new ArrayList<String>());
		}
		
		m.put("custom", customData);
		m.put("meta", meta);
		m.put("device_id", TQ.shared().getUdid() );
		m.put("timestamp", (long)(System.currentTimeMillis() / 1000.0));
		
		TQConnectionQueue.shared().addToQueue("devices", "custom-data", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(m));
		
	}
	
	
	/**
	 * Adds one event to the servers for a more complete analysis based on events.
	 *
	 * @param event - a string containing the name of the event
	 * @param segmentation - a dictionary defining the segmentation of the event
	 * @param count - the number of ocurrences to add to the event
	 */
	public void recordEvent( String event, Map<String, String> segmentation, int count ){
	
		HashMap<Object, Object> m = new HashMap<Object, Object>();

		if(event == null){
			Log.e( TAG, "Event not added. Missing event parameter." );
			return;
		}
		
		if(segmentation == null){
			Log.e( TAG, "Event not added. Missing segmentation parameter." );
			return;
		}
		
		m.put("device_id", TQ.shared().getUdid() );
		m.put("event_name", event );
		// count is sent as given. Zero and negative values are not rejected.
		m.put("count", count );
		m.put("segmentation", segmentation);
		m.put("timestamp", (long)(System.currentTimeMillis() / 1000.0) );

		TQConnectionQueue.shared().addToQueue("events", "events", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(m) );
	}
	
	public void recordSocial( String facebookId, String gender, Integer birthdayTimestamp ){
		
		try {
			HashMap<Object, Object> m = new HashMap<Object, Object>();
			
			m.put("facebookId", facebookId);
			m.put("gender", gender);
			// birthdayTimestamp must not be null. The NullPointerException from toString is not
			// caught below.
			m.put("birthdayTimestamp", birthdayTimestamp.toString());
			
			String result = new Gson().toJson(m);
			// The whole JSON is URL-encoded because it travels in a GET query as data=...
			result = URLEncoder.encode(result, "UTF-8");

			String data = "data=" + result;
			TQConnectionQueue.shared().addToQueue( mController, "social", data, TQConnectionQueue.RequestMethod.GET );       
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch is not reached in practice.
			e.printStackTrace();
		}
	}
	
	public void updateSettings(){
		updateDevice();
	}
	
	
	public void updateSettings(Context context, boolean locationEnabled, boolean pushEnabled){
		// Both flags are saved before updateDevice, so the update is built after the new values
		// are stored.
		TQDeviceInfo.setLocationEnabled(context, locationEnabled);
		TQDeviceInfo.setPushEnabled(context, pushEnabled);
		updateDevice();
	}
	
	
	// ##############################
	// #######  PUSH methods  #######
	// ##############################
	
	public void openedPushStatus(Intent intent, Context context){

		// Only intents that carry fromPush=true count as opened. A missing pid then logs in
		// updateStatus and is dropped.
		if(intent.getBooleanExtra("fromPush", false)) {
			updateStatus(intent.getStringExtra("pid"), "open", context);
			
		}
	}

	/**
	 * Use this method to notify TQAnalytics of the status of a given pid.
	 *
	 * @param pid - Unique message id
	 * @param status - Status of the message. Possible values include 
	 								deliver - open - custom+your-custom-status (e.g. custom+confirm)
	 * @param context - activity or service context calling the method
	 */
	public void updateStatus(String pid, String status, Context context){

		if(pid == null){
			Log.e( TAG, "Status not updated. Missing pid parameter." );
			return;
		}
		if(status == null){
			Log.e( TAG, "Status not updated. Missing status parameter." );
			return;
		}

		sendStatus(pid, status, false, context);
		
	}

	/**
	 * This method is used when the user interacts with the push notification. 
	 * 		Use this method to notify the server that the user has interacted with the push notification.
	 *
	 * @param pid - Unique message id
	 * @param buttonChosen - Indicates the option chosen by the user 
	 * @param context - activity or service context calling the method
	 */
	public void sendActionChosen(String pid, String buttonChosen, Context context){
		
		if(pid == null){
			Log.e( TAG, "Action not sent. Missing pid parameter." );
			return;
		}
		if(buttonChosen == null){
			Log.e( TAG, "Action not sent. Missing buttonChosen parameter." );
			return;
		}
		
		sendStatus(pid, buttonChosen, true, context);
	}
	
	
	/**
	 * Dropped when the pid is not in the local inbox or the status was already recorded. The
	 * status is recorded only after queueing, so each pid/status pair is queued at most once.
	 * action tells a button choice from a plain status.
	 */
	private void sendStatus(String pid, String status, Boolean action, Context context){
		
		TQInbox inbox = new TQInbox( context );
		TQInboxMessage msg = inbox.getInboxMessage(pid);
		HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
		
		if( msg == null ){
			return;
		}

		if( msg.isCustomStatusSent(status) ){
			return;
		}
		
		hashMap.put("device_id", TQ.shared().getUdid());
		hashMap.put("timestamp", (long)(System.currentTimeMillis() / 1000.0));
		hashMap.put("push_id", pid);
		
		hashMap.put("status", status);
		hashMap.put("action", action ? "true" : "false");

		TQConnectionQueue.shared().addToQueue("push", "update-push-status", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson( hashMap ));

		inbox.addCustomStatus(pid, status);
	}
	
	
	// ##############################
	// #######  Timer method  #######
	// ##############################
	
	private void onTimer(){
		
		// Ticks while not visible do nothing, so geo events are only queued between start() and
		// stop().
		if(!mIsVisible){
			return;
		}
		addGeoEventToConnectionQueue();
	}

}
