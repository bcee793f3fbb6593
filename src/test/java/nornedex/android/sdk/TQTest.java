/*
 * Robolectric tests that drive the SDK as an app would and check the request strings collected by
 * one shared test server. Every test re-inits TQ with key-1 and sender-1, then drains older
 * requests through flush. flush queues a marker GET and reads until the marker arrives; since the
 * connection queue sends in order, whatever came before it belongs to the test. await instead
 * waits for a request holding the given parts, and next fails after 40 silent seconds.
 */
package nornedex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nornedex.android.sdk.analytics.SAGeoEventQueue;
import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.common.TQConnectionQueue;
import nornedex.android.sdk.push.TQInbox;
import sdkserver.SdkServer;

/**
 * Calls the SDK as an app does and checks what the stub server gets.
 */
@RunWith(RobolectricTestRunner.class)
public class TQTest {

	/**
	 * Static, so one server serves every test; it is started once and stopped after the last test.
	 */
	private static SdkServer sServer;

	private Application mApp;
	private Activity mActivity;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new SdkServer();
	}

	@AfterClass
	public static void stopServer(){
		sServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Each test gets a fresh activity, set on TQ before init as the example app does.
		mActivity = Robolectric.setupActivity(Activity.class);
		TQ.shared().setActivity(mActivity);
		TQ.shared().init(sServer.getUrl(), "key-1", "sender-1");
		// Discards whatever earlier tests left queued, so each test sees only its own requests.
		flush();
	}

	@After
	public void tearDown(){
		// Each test therefore begins with the SDK stopped.
		TQ.shared().stop();
	}

	// Job 1
	@Test
	public void startSendsDeviceUpdate() throws Exception {
		TQ.shared().start();
		assertNotNull(find(flush(), "POST /devices/update-device app_key=key-1 ", "\"sdk_version\":\"3.0.4\"", "\"metrics\":{",
				"\"settings\":{", "\"timestamp\":", "\"device_id\":\"" + TQ.shared().getUdid() + "\""));
	}

	@Test
	public void nullInitArgumentLeavesSdkUnconfiguredAndRequestsAreDropped() throws Exception {
		// Reflection clears sAppHost so the test can see that the null app key leaves the host
		// unset; otherwise the value from setUp's init would remain.
		Field host = TQ.class.getDeclaredField("sAppHost");
		host.setAccessible(true);
		host.set(null, null);
		TQ.shared().init(sServer.getUrl(), null, "sender-1");
		assertNull(TQ.shared().getAppHost());
		// Called while unconfigured, this must be dropped, not kept until the next init.
		TQAnalytics.shared().addCustomData(Collections.<String, Object>singletonMap("a", 1));

		TQ.shared().init(sServer.getUrl(), "key-1", "sender-1");
		// The marker goes out after the re-init, so an empty list proves the custom data was never
		// queued.
		assertTrue(flush().isEmpty());
	}

	// Job 2
	@Test
	public void stopEndsLocationUpdates() throws Exception {
		enableLocation();
		TQ.shared().start();
		TQ.shared().stop();
		// Counted after stop, so a fix delivered now must not change the count.
		int queued = new SAGeoEventQueue().size();
		simulateLocation();
		assertEquals(queued, new SAGeoEventQueue().size());
	}

	// Jobs 3 and 4
	@Test
	public void customDataAndEventsAreSent() throws Exception {
		TQAnalytics.shared().addCustomData(Collections.<String, Object>singletonMap("plan", "gold"), Arrays.asList("plan"));
		TQAnalytics.shared().recordEvent("opened", Collections.singletonMap("from", "menu"), 2);
		// The test allows only two requests, so these two calls must not produce requests of their
		// own.
		TQAnalytics.shared().addCustomData(null);
		TQAnalytics.shared().recordEvent("opened", null, 1);

		List<String> got = flush();
		assertEquals(got.toString(), 2, got.size());
		String device = "\"device_id\":\"" + TQ.shared().getUdid() + "\"";
		assertNotNull(find(got, "POST /devices/custom-data ", "\"custom\":{\"plan\":\"gold\"}", "\"ignore\":[\"plan\"]", device));
		assertNotNull(find(got, "POST /events/events ", "\"event_name\":\"opened\"", "\"count\":2",
				"\"segmentation\":{\"from\":\"menu\"}", device));
	}

	// Job 5
	@Test
	public void socialIsSentAsEncodedQuery() throws Exception {
		// Sent as URL-encoded JSON, so %7B stands for an opening brace and the second part is
		// "facebookId":"fb-1" encoded.
		TQAnalytics.shared().recordSocial("fb-1", "f", 631152000);
		assertNotNull(find(flush(), "GET /i/social app_key=key-1&data=%7B", "%22facebookId%22%3A%22fb-1%22"));
	}

	// Job 6
	@Test
	public void settingsAreSavedAndSent() throws Exception {
		// Saved locally as well as sent, with location true and push false.
		TQAnalytics.shared().updateSettings(mActivity, true, false);
		assertTrue(TQDeviceInfo.isLocationEnabled(mActivity));
		assertNotNull(find(flush(), "POST /devices/update-device ", "\"location_enabled\":true", "\"push_enabled\":false"));
	}

	// Job 7
	@Test
	public void pushRegistersOnceAndSendsTheId() throws Exception {
		// With com.google.android.gms installed, both the availability check and register succeed.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(mApp.getPackageManager()).installPackage(playServices);
		TQ.shared().start();
		// Registration runs on TQPush's own thread, so the test waits for the update carrying the
		// id instead of flushing; the id starts with sender-1 and a colon.
		await("POST /devices/update-device ", "\"registration_id\":\"sender-1:");
		String id = (String) TQDeviceInfo.getSettings(mActivity).get(TQDeviceInfo.REGISTRATION_ID);

		// After a restart the same id must be sent again, and the saved id must not change.
		TQ.shared().stop();
		TQ.shared().start();
		Thread.sleep(500); // time for a second registration, if one were made
		assertNotNull(find(flush(), "POST /devices/update-device ", "\"registration_id\":\"" + id + "\""));
		assertEquals(id, TQDeviceInfo.getSettings(mActivity).get(TQDeviceInfo.REGISTRATION_ID));
	}

	@Test
	public void missingPlayServicesShowsDialogAndRegistersNothing() throws Exception {
		// Without the Play Services package, start must show the error dialog and leave no
		// registration id.
		TQ.shared().start();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		flush();
		assertFalse(TQDeviceInfo.getSettings(mActivity).containsKey(TQDeviceInfo.REGISTRATION_ID));
	}

	// Job 10: waits for the 30 s timer.
	@Test
	public void locationFixIsSentAsGeoEvent() throws Exception {
		// Location needs three things here: the permission, an enabled GPS provider and the saved
		// flag.
		enableLocation();
		TQ.shared().start();
		simulateLocation();
		// The batch arrives as a URL-encoded JSON array, where %5B is an opening bracket; 52.5 and
		// 13.4 are the simulated fix.
		await("GET /i/geo_events app_key=key-1&data=%5B", "%22latitude%22%3A52.5", "%22longitude%22%3A13.4");
		// Sending the batch drained the queue.
		assertEquals(0, new SAGeoEventQueue().size());
	}

	// Job 11
	@Test
	public void geotriggerManagerIsConfiguredAndDriven() throws Exception {
		// Records the order in which the SDK calls the manager.
		final StringBuilder calls = new StringBuilder();
		TQGeotrigger.shared().setManager(mActivity, new TQGeoTriggerManager() {
			public void configure(Activity activity, TQGeoTriggerConfigureHandler handler){ calls.append("configure "); handler.onFinish(); }
			public void start(){ calls.append("start "); }
			public void stop(){ calls.append("stop "); }
			public void pause(){ calls.append("pause "); }
			public void resume(){ calls.append("resume "); }
			public String getDeviceId(){ return "geo-1"; }
		});
		// Because configure finishes at once, the SDK posts the manager's device id without
		// further steps.
		await("POST /devices/geo-tracking-esri ", "\"geo_tracking_esri\":\"geo-1\"", "\"device_id\":\"" + TQ.shared().getUdid() + "\"");

		TQGeotrigger.shared().pauseGeotriggerService();
		TQGeotrigger.shared().resumeGeotriggerService();
		// setTrackingState must flip the saved location flag, and the expected call order shows
		// true starting the manager and false stopping it.
		TQ.shared().setTrackingState(mActivity, true);
		assertTrue(TQDeviceInfo.isLocationEnabled(mActivity));
		TQ.shared().setTrackingState(mActivity, false);
		assertFalse(TQDeviceInfo.isLocationEnabled(mActivity));
		assertEquals("configure pause resume start stop ", calls.toString());
	}

	// Job 8
	@Test
	public void pushIsKeptReportedAndShown() throws Exception {
		// Covers delivery: the inbox entry, the deliver status and the tap intent's extras.
		Intent tap = receivePush("p-1");
		assertNotNull(new TQInbox(mApp).getInboxMessage("p-1"));
		assertNotNull(find(flush(), "POST /push/update-push-status ", "\"push_id\":\"p-1\"", "\"status\":\"deliver\""));
		assertTrue(tap.getBooleanExtra("fromPush", false));
		assertEquals("p-1", tap.getStringExtra("pid"));
	}

	// Job 9
	@Test
	public void statusIsSentOncePerPairAndOnlyForInboxPids() throws Exception {
		Intent tap = receivePush("p-2");
		flush();
		// Opening twice must report open only once, confirm goes out with action true, and the
		// unknown pid sends nothing; that leaves exactly two requests, with open first.
		TQAnalytics.shared().openedPushStatus(tap, mActivity);
		TQAnalytics.shared().openedPushStatus(tap, mActivity);
		TQAnalytics.shared().sendActionChosen("p-2", "confirm", mActivity);
		TQAnalytics.shared().updateStatus("p-unknown", "open", mActivity);

		List<String> got = flush();
		assertEquals(got.toString(), 2, got.size());
		assertNotNull(find(got.subList(0, 1), "\"status\":\"open\"", "\"action\":\"false\""));
		assertNotNull(find(got.subList(1, 2), "\"status\":\"confirm\"", "\"action\":\"true\""));
	}

	/** Delivers a push as the push service does and returns its notification's intent. */
	private Intent receivePush(String pid){
		// Registers Activity itself as the launcher, since TQPushReceiver needs one to build the
		// tap intent.
		ComponentName launcher = new ComponentName(mApp, Activity.class);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pid", pid).putExtra("message", "Hello"));
		// The broadcast is delivered on the main looper; idling it runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The receiver posts under pid.hashCode(), so the notification can be found from the pid.
		Notification notification = shadowOf(manager).getNotification(pid.hashCode());
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private void enableLocation(){
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TQDeviceInfo.setLocationEnabled(mActivity, true);
	}

	private void simulateLocation(){
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.4);
		location.setTime(System.currentTimeMillis());
		// Hands the fix to registered listeners, which TQLocationInfo is while started; idling
		// runs any callback posted to the main looper.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Queues a marker request and returns what the server got before it. */
	private List<String> flush() throws InterruptedException {
		// The marker request goes through the same ordered queue, so every earlier request reaches
		// the server first.
		TQConnectionQueue.shared().addToQueue("i", "marker", null, TQConnectionQueue.RequestMethod.GET);
		List<String> got = new ArrayList<String>();
		// Keeps everything read before the marker; requests queued after it stay for the next
		// read.
		for(String request = next(); !request.startsWith("GET /i/marker "); request = next()){
			got.add(request);
		}
		return got;
	}

	/** Waits for a request that holds all the parts. */
	private String await(String... parts) throws InterruptedException {
		for(;;){
			String request = next();
			// Requests that lack a part are consumed and dropped.
			if(find(Collections.singletonList(request), parts) != null){
				return request;
			}
		}
	}

	private String next() throws InterruptedException {
		// 40 s leaves room above the 30 s geo timer the location test waits for.
		String request = sServer.getRequests().poll(40, TimeUnit.SECONDS);
		assertNotNull("the server got nothing", request);
		return request;
	}

	private static String find(List<String> requests, String... parts){
		for(String request : requests){
			boolean all = true;
			for(String part : parts){
				// A request matches only when it contains every part, in any order; with no parts,
				// the first request matches.
				all &= request.contains(part);
			}
			if(all){
				return request;
			}
		}
		return null;
	}
}
