/*
 * Loads a bitmap in the background for a UrlDrawable placeholder, then shows it in the
 * placeholder's TextView on the UI thread. doInBackground tries the disk cache first and downloads
 * only on a miss. It checks for cancellation before each step. onPostExecute wraps the result in
 * the placeholder and re-sets the view's text so the image is drawn.
 */
package com.lidroid.xutils.bitmap.download;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cn.com.belterix.clover.widget.FleafTextView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.BitmapGlobalConfig;
import com.lidroid.xutils.bitmap.core.UrlDrawable;
import com.lidroid.xutils.task.PriorityAsyncTask;

public class UrlBitmapTask extends PriorityAsyncTask<Object, Object, Drawable>{

	private final String uri;
	private final BitmapGlobalConfig globalConfig;
	private final BitmapDisplayConfig displayConfig;
	private final UrlDrawable drawable;
	
	public UrlBitmapTask(BitmapGlobalConfig globalConfig , BitmapDisplayConfig displayConfig ,UrlDrawable drawable){
		this.globalConfig = globalConfig;
		this.displayConfig = displayConfig;
		this.drawable = drawable;
		// The URL is read once when the task is built, so later changes to the drawable's URL do
		// not affect this task.
		this.uri = drawable.getUrl();
	}
	
	@Override
    protected Drawable doInBackground(Object... params) {
		// This local variable hides the UrlDrawable field; here it holds only the new
		// BitmapDrawable result.
		BitmapDrawable drawable = null;
		
		Bitmap bitmap = null;
		
        if (!isCancelled()) {
            bitmap = globalConfig.getBitmapCache().getBitmapFromDiskCache(uri, null);
        }

        if (bitmap == null && !isCancelled() ) {
            bitmap = globalConfig.getBitmapCache().downloadBitmap(uri, displayConfig, null);
        }
        
        if(bitmap!=null){
        	// Stays null when both the cache lookup and the download yield nothing or the task is
        	// cancelled.
        	drawable = new BitmapDrawable(bitmap);
        }
        
		return drawable;
	}
	
	@Override
	protected void onPostExecute(Drawable result) {
		// A null result leaves the placeholder unchanged.
		if(result!=null){
			TextView container = drawable.getContainerReference();
			// Without a container there is nothing to refresh, so the placeholder is not filled.
			if(container!=null){
				drawable.setBaseDrawable(result);
				// Bounds are set after the base drawable is swapped in, using the placeholder's
				// own width and height.
				drawable.setBounds(0, 0, drawable.getWidth(), drawable.getHeight());
				
				// Re-setting the text forces the container to lay out the loaded image
				if(container instanceof FleafTextView){
					((FleafTextView) container).setMText(container.getText());					
				}else{
					container.setText(container.getText());
				}
			}
		}
	}

}
