/*
 * Stores each push message as Gson JSON under its pid in the TQInbox preferences file.
 * TQPushReceiver records arrivals there, and status updates can check which statuses a pid has
 * already sent.
 */
package nornedex.android.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The push messages received on this device, kept by pid in SharedPreferences.
 */
public class TQInbox {

	private SharedPreferences mPrefs;

	public TQInbox(Context context){
		mPrefs = context.getSharedPreferences("TQInbox", Context.MODE_PRIVATE);
	}

	/**
	 * @returns the message with this pid, or null when none was received
	 */
	public TQInboxMessage getInboxMessage(String pid){

		String json = mPrefs.getString(pid, null);
		return json == null ? null : new Gson().fromJson(json, TQInboxMessage.class);
	}

	public void addMessage(String pid, String message){
		// A second message with the same pid replaces the first, along with its sent statuses.
		save(new TQInboxMessage(pid, message));
	}

	public void addCustomStatus(String pid, String status){

		TQInboxMessage msg = getInboxMessage(pid);
		// Unknown pids are ignored, so nothing is stored for a push that was never received.
		if(msg != null){
			msg.mSentStatuses.add(status);
			save(msg);
		}
	}

	private void save(TQInboxMessage msg){
		// commit writes before returning, so a reader right after sees the change.
		mPrefs.edit().putString(msg.mPid, new Gson().toJson(msg)).commit();
	}
}
