/*
 * Cancels notifications one id at a time through the AppContext application object, which the
 * context's application context must be.
 */
package cn.com.belterix.clover.utils;

import android.content.Context;

import cn.com.belterix.clover.AppContext;

/** Takes the app's notifications of the given ids off the status bar. */
public class NotificationUtils {

	public static void cancel(Context context, int[] ids) {
		// An empty array cancels nothing.
		for (int id : ids) {
			((AppContext) context.getApplicationContext()).dismissMsgState(id);
		}
	}
}
