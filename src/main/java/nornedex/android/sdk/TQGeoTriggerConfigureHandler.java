/*
 * Callback a geotrigger manager uses to signal that its configure step is done.
 */
package nornedex.android.sdk;

/**
 * Handed to TQGeoTriggerManager.configure. The manager calls onFinish when its configuration is
 * complete.
 */
public interface TQGeoTriggerConfigureHandler {

	public void onFinish();
}
