/*
 * Looks up a bitmap in the app-wide bitmap manager's cache, using the key passed as the first
 * parameter.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.belterix.clover.AppContext;

/**
 * 
 * <p>Title: GetBitmapFromCacheTask</p>
 */
public class GetBitmapFromCacheTask extends BaseTask<String, Bitmap> {

	public GetBitmapFromCacheTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only params[0] is used, and any extra parameters are ignored.
		return AppContext.getInstance().getBitmapManager().getBmFromCache(params[0]);
	}

}
