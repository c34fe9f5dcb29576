/*
 * Receives the scheduled broadcast, takes the Notification and the id from its extras, and posts
 * it. On Android 8 and later, a notification without a channel is rebuilt onto the reminders
 * channel, which is created on demand. A missing notification or manager makes the receiver do
 * nothing.
 */
package kb2.soft.carexpenses.tool;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kb2.soft.carexpenses.R;

/** Fired by the alarm ItemNotify sets: posts the Notification it carries under its id. */
public class NotificationPublisher extends BroadcastReceiver {
	/**
	 * These keys must match the extras the sender puts on the intent.
	 */
	public static final String NOTIFICATION_ID = "kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID";
	public static final String NOTIFICATION = "kb2.soft.carexpenses.EXTRA_NOTIFICATION";
	public static final String CHANNEL = "reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notification == null || manager == null)
			return;
		// Since Android 8 a notification without a channel is dropped: ItemNotify builds it
		// without one, so it is posted on the reminders channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification.getChannelId() == null) {
			// Creating a channel that already exists doesn't reset the user's settings for it, so
			// repeating this call on every alarm is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.reminders_channel), NotificationManager.IMPORTANCE_DEFAULT));
			notification = Notification.Builder.recoverBuilder(context, notification)
					.setChannelId(CHANNEL).build();
		}
		// A missing id falls back to 0, and posting with an id already in use replaces the shown
		// notification.
		manager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
	}
}
