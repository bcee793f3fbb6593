package nornedex.android.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.HashMap;

import nornedex.android.sdk.common.TQConnectionQueue;

/**
 * Singleton that holds one TQGeoTriggerManager and forwards start, stop, pause and resume to it.
 */
public class TQGeotrigger{

	// ##############################
	// ########  Singleton  #########
	// ##############################
	
	private static TQGeotrigger sShared = null;
	
	public static TQGeotrigger shared(){

		if(sShared == null){
			sShared = new TQGeotrigger();
		}

		return sShared;
	}

	
	// ##################################
	// ########  Constructor  ###########
	// ##################################
	
	TQGeotrigger(){  }
	
	
	// ##############################
	// ######### Properties #########
	// ##############################
	
	TQGeoTriggerManager mManager;
	
	
	// ##############################
	// ###### Public methods ########
	// ##############################
	
	/**
	 * Sets the geotrigger manager and starts its configuration.
	*/
	public void setManager(Activity activity, TQGeoTriggerManager manager){
		// Replaces any earlier manager and configures the new one. manager must not be null,
		// because configure calls it directly.
		this.mManager = manager;
		
		this.configure( activity );
	}


	// ##############################
	// ###### Private methods #######
	// ##############################
   
	
	private void configure(Activity activity){

		mManager.configure(activity, new TQGeoTriggerConfigureHandler(){

			@Override
			public void onFinish() {
				// mManager is read when configuration finishes, so if setManager ran again
				// meanwhile, the newer manager's ID is uploaded.
				uploadDeviceId(mManager.getDeviceId());
			}
		});
	}
	
	
	/**
	 * This method uploads the geotrigger device id to the servers together with the device's udid.
	 */
	private void uploadDeviceId(final String deviceId){
		
		AsyncTask<Void, Void, Void> registerTask = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {

				// A null device ID uploads nothing, as the interface contract requires.
				if(deviceId != null){

					HashMap<Object, Object> m = new HashMap<Object, Object>();
					m.put("geo_tracking_esri", deviceId);
					m.put("device_id", TQ.shared().getUdid());
					m.put("timestamp", (long)(System.currentTimeMillis()/1000.0) );

					TQConnectionQueue.shared().addToQueue("devices", "geo-tracking-esri", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(m));
				}
				return null;
			}
		};

		if(deviceId != null){
			// Queueing runs off the calling thread. No task is started when there is no ID to
			// send.
			registerTask.execute(null, null, null);
		}
	}
	

    // ##############################
	// #####  Public methods  #######
    // ##############################

	/**
	 * This method should only be called if tracking is enabled.
	 * This method should only be called after the configure() method has completed.
	 */
	public void startGeotriggerService(){
		// mManager is null until setManager, so calling this first throws NullPointerException.
		// TQ.start and TQ.setTrackingState both call it.
		mManager.start();
	}

	/**
	 * This method should only be called after the configure() method has completed.
	 */
	public void stopGeotriggerService(){
		mManager.stop();
	}
	
	public void pauseGeotriggerService(){
		mManager.pause();
	}
	
	public void resumeGeotriggerService(){
		mManager.resume();
	}
}
