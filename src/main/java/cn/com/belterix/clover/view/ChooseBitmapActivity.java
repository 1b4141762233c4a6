/*
 * Image version of the file picker: only the title and the MIME type given to the picker differ.
 */
package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

/**
 * ChooseFileActivity for pictures: picks images and uploads them as opus of the activity.
 */
public class ChooseBitmapActivity extends ChooseFileActivity {

	@Override
	protected int getTitleRes() {
		return R.string.choose_bitmap_title;
	}

	@Override
	protected String getMimeType() {
		// Restricts the system picker to images.
		return "image/*";
	}
}
