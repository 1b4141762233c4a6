/*
 * Holds the three level pictures of the recording indicator; index 0 is the quietest.
 */
package cn.com.belterix.clover.common;

import cn.com.belterix.clover_mmjy.R;

/** The recorder's level pictures, from quiet to loud. */
public class FleafMediaRecorder {
	public static final int[] recorderEffectPicResources = { R.drawable.recorder_level_1,
			R.drawable.recorder_level_2, R.drawable.recorder_level_3 };
}
