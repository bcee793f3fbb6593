/*
 * Gson-serialized record of one push: its pid, its text and the statuses already sent, with
 * package-private fields so TQInbox can update them.
 */
package nornedex.android.sdk.push;

import java.util.ArrayList;

/**
 * A received push message and the statuses already sent for it.
 */
public class TQInboxMessage {

	String mPid;

	String mMessage;

	ArrayList<String> mSentStatuses = new ArrayList<String>();

	TQInboxMessage(String pid, String message){
		mPid = pid;
		mMessage = message;
	}

	public boolean isCustomStatusSent(String status){
		return mSentStatuses.contains(status);
	}
}
