/*
 * Collects location fixes as maps in one static list shared by all instances and hands them out as
 * a single URL-encoded JSON array, emptying the list in the same step. TQLocationInfo adds the
 * fixes, and the list's own lock guards both adding and draining.
 */
package nornedex.android.sdk.analytics;

import android.location.Location;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nornedex.android.sdk.TQ;

/**
 * The geo events waiting to be sent. Every instance reads and writes the same process-wide queue.
 */
public class SAGeoEventQueue {

	/**
	 * Static, so the queue TQLocationInfo fills is the one any new instance drains.
	 */
	private static final List<HashMap<String, Object>> sEvents = new ArrayList<HashMap<String, Object>>();

	public int size(){
		synchronized (sEvents) {
			return sEvents.size();
		}
	}

	public void addLocation(Location location){

		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("device_id", TQ.shared().getUdid());
		m.put("latitude", location.getLatitude());
		m.put("longitude", location.getLongitude());
		m.put("accuracy", location.getAccuracy());
		// getTime is in milliseconds; integer division gives whole seconds, so 1234567 ms becomes
		// 1234.
		m.put("timestamp", location.getTime() / 1000);

		synchronized (sEvents) {
			sEvents.add(m);
		}
	}

	/**
	 * Returns the queued events as URL-encoded JSON and empties the queue.
	 */
	public String events(){

		String json;
		// Serializing and clearing under one lock means a fix added meanwhile lands either in this
		// batch or in the next one, and is never lost.
		synchronized (sEvents) {
			json = new Gson().toJson(sEvents);
			sEvents.clear();
		}
		try {
			return URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
	}
}
