package de.torvirex.fp1_epo_autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NotificationUtil {
	private static final int PROGRESS_ID = 1;
	private static final int ERROR_ID = 2;

	// Shows the message in the progress notification, replacing the last one.
	public static void showInfo(Context context, String message) {
		show(context, PROGRESS_ID, R.drawable.ic_notify_progress, message);
	}

	// Shows the message in a separate error notification that stays.
	public static void showError(Context context, String message) {
		show(context, ERROR_ID, android.R.drawable.stat_notify_error, message);
	}

	// Removes the progress notification after a short while.
	public static void clear(final Context context) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				getManager(context).cancel(PROGRESS_ID);
			}
		}, Settings.CLEAR_NOTIFICATIONS_TIMEOUT);
	}

	private static void show(Context context, int id, int icon, String message) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.build();
		getManager(context).notify(id, notification);
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
