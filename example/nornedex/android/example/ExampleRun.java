/*
 * Drives ExampleActivity end to end under Robolectric against an SdkServer. The first launch must
 * register for push. A simulated push broadcast then becomes a notification, and its saved intent
 * launches the activity again, which must send an open status. Progress is checked only through
 * the request strings the server collects, each awaited for up to 30 seconds.
 */
package nornedex.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

/**
 * The example's host: a device with Play Services that opens the app, gets one push and opens
 * the app again from its notification. The stub server prints what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		SdkServer server = new SdkServer();
		// Set before the activity is built, because onCreate reads tq.host at once.
		System.setProperty("tq.host", server.getUrl());

		Application app = RuntimeEnvironment.getApplication();
		// An installed package named com.google.android.gms makes the availability check pass, so
		// push registration can go ahead.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		ComponentName launcher = new ComponentName(app, ExampleActivity.class);
		// TQPushReceiver needs a launch intent for the package; without this launcher filter,
		// getLaunchIntentForPackage gives null and no notification is posted.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
		waitFor(server, "registration_id");
		// Taking the first activity down runs onStop, which stops the SDK before the push arrives.
		first.pause().stop().destroy();

		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("pid", "example-push").putExtra("message", "Hello from the example"));
		// The broadcast is delivered on the main looper, so idling it runs the receivers before
		// the notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) relies on this push having posted the only notification.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The saved intent carries fromPush and pid, so this launch has a push open to report.
		Robolectric.buildActivity(ExampleActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		waitFor(server, "\"status\":\"open\"");
		server.stop();
	}

	private static void waitFor(SdkServer server, String part) throws InterruptedException {
		// Starts from an empty string, which contains no non-empty part, so the loop polls at
		// least once; requests without the part are read and dropped.
		for(String request = ""; !request.contains(part); ){
			request = server.getRequests().poll(30, TimeUnit.SECONDS);
			// poll gives null when nothing arrives within 30 seconds.
			if(request == null){
				throw new AssertionError("The server got no request with " + part);
			}
		}
	}
}
