/*
 * Decodes an image file from the path in the first parameter and rotates it by the angle read for
 * that same file, so the bitmap comes back turned the right way.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.PhoneUtils;

/**
 * 
 * <p>Title: LoadBitmapTask</p>
 */
public class LoadBitmapTask extends BaseTask<String, Bitmap> {

	public LoadBitmapTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bm = BitmapFactory.decodeFile(params[0]);
		//判断图片的方向
		int degree = PhoneUtils.readPictureDegree(params[0]);
		// A zero angle skips rotation and returns the decoded bitmap unchanged.
		if(degree != 0){
			bm = BitmapUtils.rotateBitmap(bm, degree);
		}
		return bm;
	}

}
