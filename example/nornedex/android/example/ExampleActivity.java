/*
 * Wires the SDK into an activity's lifecycle. onCreate points TQ at this activity, configures it
 * with the host from tq.host, installs a geotrigger manager that finishes configuring at once, and
 * starts the SDK. It then sends an event, custom data and the launch intent's push status. onStop
 * stops the SDK again.
 */
package nornedex.android.example;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collections;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQAnalytics;
import nornedex.android.sdk.TQGeoTriggerConfigureHandler;
import nornedex.android.sdk.TQGeoTriggerManager;
import nornedex.android.sdk.TQGeotrigger;

/**
 * An app's screen that uses the SDK. The server's address comes from the system property
 * tq.host.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TQ.shared().setActivity(this);
		TQ.shared().init(System.getProperty("tq.host"), "example-key", "example-sender");
		TQGeotrigger.shared().setManager(this, new ExampleGeoTriggerManager());
		TQ.shared().start();

		TQAnalytics.shared().recordEvent("example_opened", Collections.singletonMap("screen", "main"), 1);
		TQAnalytics.shared().addCustomData(Collections.<String, Object>singletonMap("plan", "free"));
		// getIntent carries fromPush and pid when a TQPushReceiver notification opened the app,
		// which is how ExampleRun's second launch reports an open.
		TQAnalytics.shared().openedPushStatus(getIntent(), this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TQ.shared().stop();
	}

	/** A geotrigger provider that is ready at once, with a fixed device id. */
	static class ExampleGeoTriggerManager implements TQGeoTriggerManager {

		public void configure(Activity activity, TQGeoTriggerConfigureHandler configureHandler) {
			// Calling onFinish inside configure reports configuration as done before configure
			// returns.
			configureHandler.onFinish();
		}

		public void start() { }

		public void stop() { }

		public void pause() { }

		public void resume() { }

		public String getDeviceId() {
			// A fixed id; TQTest expects a manager's id to be posted as geo_tracking_esri.
			return "example-geo-device";
		}
	}
}
