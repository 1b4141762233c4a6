package cn.com.belterix.clover.utils;

import android.app.NotificationManager;
import android.content.Context;

/** Takes the app's notifications of the given ids off the status bar. */
public class NotificationUtils {

	public static void cancel(Context context, int[] ids) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int id : ids) {
			manager.cancel(id);
		}
	}
}
