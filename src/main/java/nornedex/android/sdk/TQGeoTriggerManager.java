package nornedex.android.sdk;

import android.app.Activity;

/**
 * Implemented by the app to plug in a geotrigger provider. TQGeotrigger forwards its service calls
 * to the single manager it holds.
 */
public interface TQGeoTriggerManager {

	/*This method will be called by TQGeotrigger.shared().setManager(Activity activity, TQGeoTriggerManager manager)
	and will start whatever configuration is necessary for the manager to operate properly. When 
	the configuration is complete, it shall call configureHandler.onFinish().
	*/
	public void configure(Activity activity, TQGeoTriggerConfigureHandler configureHandler);

	/*	This method is called when the user chooses to turn on location tracking.
	*/
	public void start();
	
	/*	This method is called when the user chooses to turn off location tracking.
	*/
	public void stop();
	

	/**
	 * Forwarded from TQGeotrigger.pauseGeotriggerService and resumeGeotriggerService. No caller is
	 * tied to the activity lifecycle.
	 */
	public void pause();
	
	public void resume();
	

	/*This method is called after the configuration of the geotrigger manager
	returns successfully in the method configure. A null value will cause the
	device ID to never be sent to your server, so only return null on device
	ID retrieval failure.
	*/
	public String getDeviceId();
}
