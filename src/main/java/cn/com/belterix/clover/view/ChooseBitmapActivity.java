package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

import java.io.File;
import java.util.Map;

/**
 * ChooseFileActivity for pictures: picks images and uploads them as opus pictures of the activity.
 */
public class ChooseBitmapActivity extends ChooseFileActivity {

	@Override
	protected int getTitleRes() {
		return R.string.choose_bitmap_title;
	}

	@Override
	protected String getMimeType() {
		return "image/*";
	}

	@Override
	protected void uploadFile(Map<String, Object> params, File file) {
		if (isOpusResult) {
			mNetImpl.uploadOpusResultPicture(params, file.getPath());
		} else {
			mNetImpl.uploadOpusPicture(params, file.getPath());
		}
	}
}
