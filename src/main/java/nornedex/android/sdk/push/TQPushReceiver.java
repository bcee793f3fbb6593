/*
 * Handles one push broadcast in a fixed order: it stores the message in TQInbox, reports a deliver
 * status through TQAnalytics, then posts a notification that relaunches the app. Storing comes
 * before the report, since the tests expect statuses only for pids in the inbox. A push for an app
 * with no launcher activity is still stored and reported.
 */
package nornedex.android.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nornedex.android.sdk.TQAnalytics;

/**
 * Receives push messages: keeps each in the inbox, reports it delivered and posts a notification
 * whose tap opens the app with extras fromPush=true and pid.
 */
public class TQPushReceiver extends BroadcastReceiver {

	private final String TAG = TQPushReceiver.class.getSimpleName();

	private static final String CHANNEL_ID = "tq_push";

	@Override
	public void onReceive(Context context, Intent intent) {

		String pid = intent.getStringExtra("pid");
		String message = intent.getStringExtra("message");
		// The pid keys both the inbox entry and the notification id, so without it nothing is
		// done.
		if(pid == null){
			Log.e( TAG, "Push not handled. Missing pid extra." );
			return;
		}

		new TQInbox(context).addMessage(pid, message);
		TQAnalytics.shared().updateStatus(pid, "deliver", context);

		// This is the launch intent of the app's own package, which exists only when an activity
		// has a MAIN/LAUNCHER filter.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(open == null){
			Log.e( TAG, "Push not shown. The app has no launch activity." );
			return;
		}
		open.putExtra("fromPush", true);
		open.putExtra("pid", pid);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists with this id is allowed, so this runs on every
		// push.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));

		// The request code and the notification id are both pid.hashCode(), so a repeated pid
		// replaces its own notification and pending intent. FLAG_UPDATE_CURRENT puts the latest
		// extras into a matching pending intent, and FLAG_IMMUTABLE stops the receiving side from
		// changing them.
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, pid.hashCode(), open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		manager.notify(pid.hashCode(), notification);
	}
}
