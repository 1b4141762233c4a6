/*
 * Reads the SIM state from the telephony service and reports true only for SIM_STATE_READY; a
 * missing service gives false.
 */
package cn.com.belterix.clover.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimUtils {

	/** Whether a ready SIM card lets the device call and send SMS. */
	public static boolean isCanUseSim(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
