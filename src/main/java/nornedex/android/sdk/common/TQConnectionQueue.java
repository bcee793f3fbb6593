/*
 * Builds request URLs from TQ's host and app key and runs them on a single-thread executor, so
 * requests go out strictly in queue order and one at a time. Failures, whether thrown or an HTTP
 * status of 400 or more, are only logged. Nothing is retried, and the caller gets no result.
 */
package nornedex.android.sdk.common;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nornedex.android.sdk.TQ;

/**
 * Sends the SDK's requests to the app host, one at a time and in the order queued, on one
 * background thread.
 */
public class TQConnectionQueue {

	private static final String TAG = TQConnectionQueue.class.getSimpleName();

	public enum RequestMethod { GET, POST }

	private static TQConnectionQueue sShared = null;

	/**
	 * The single worker thread is what keeps the order; with several threads, requests could
	 * overtake each other.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	// Called from the main thread, the timer and AsyncTasks alike.
	public static synchronized TQConnectionQueue shared(){

		if(sShared == null){
			sShared = new TQConnectionQueue();
		}
		return sShared;
	}

	public void addToQueue(String controller, String action, String data, RequestMethod method){
		addToQueue(controller, action, data, method, null);
	}

	/**
	 * Queues a request to host/controller/action?app_key=...&data. POST sends json as the body.
	 */
	public void addToQueue(String controller, String action, String data, final RequestMethod method, final String json){

		// With a null host the request is dropped, not kept for a later init.
		if(TQ.shared().getAppHost() == null){
			Log.e( TAG, "Request to " + controller + "/" + action + " dropped. TQ not initiated." );
			return;
		}

		try {
			final String url = TQ.shared().getAppHost() + "/" + controller + "/" + action
					+ "?app_key=" + URLEncoder.encode(TQ.shared().getAppKey(), "UTF-8")
					+ (data != null ? "&" + data : "");

			// The URL is fixed now, on the caller's thread, so a later init affects only requests
			// queued after it.
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					send(url, method, json);
				}
			});
		} catch (IOException e) {
			Log.e( TAG, "Request not queued: " + e.getMessage() );
		}
	}

	private void send(String url, RequestMethod method, String json){

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method.name());
			// A GET, or a POST without json, is sent with no body.
			if(method == RequestMethod.POST && json != null){
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(json.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and waits for the reply, so the worker is blocked
			// until the server answers.
			int code = connection.getResponseCode();
			if(code >= 400){
				Log.e( TAG, "Request to " + url + " failed with HTTP " + code );
			}
		} catch (IOException e) {
			Log.e( TAG, "Request to " + url + " failed: " + e );
		} finally {
			if(connection != null){
				// The connection is disconnected whether the request succeeded, got an error
				// status or threw.
				connection.disconnect();
			}
		}
	}
}
