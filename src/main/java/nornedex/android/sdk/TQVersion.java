package nornedex.android.sdk;

/**
 * Class used to define which is the version of AndroidSDK 
 *
 */
public class TQVersion {

	/**
	 * Sent as sdk_version in every device update.
	 */
	public static final String Version = "3.0.4";
}
