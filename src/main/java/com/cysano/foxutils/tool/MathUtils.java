/*
 * Converts degrees to radians and dip sizes to whole device pixels.
 */
package com.cysano.foxutils.tool;

import android.content.Context;

public class MathUtils {

	public static double degree2Radians(double degree) {
		return degree * Math.PI / 180d;
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 +
		// 0.5 = 5.0, so 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
