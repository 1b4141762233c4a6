// Stand-in for xUtils' BitmapLoader (outside code, not served): loads one bitmap (memory, disk, then network) without a view.
package com.lidroid.xutils.bitmap.download;

import android.graphics.Bitmap;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.BitmapGlobalConfig;
import com.lidroid.xutils.bitmap.core.BitmapCache;
import com.lidroid.xutils.task.PriorityAsyncTask;

public class BitmapLoader {

    /** Called on the main thread. */
    public interface BitmapLoadListener {
        void onLoadCompleted(String uri, Bitmap bitmap);

        void onLoadFailed(String uri);
    }

    private final BitmapGlobalConfig globalConfig;

    public BitmapLoader(BitmapGlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    public void load(final String uri, final BitmapDisplayConfig config, final BitmapLoadListener listener) {
        final BitmapCache cache = globalConfig.getBitmapCache();
        Bitmap cached = cache.getBitmapFromMemCache(uri, config);
        if (cached != null) {
            listener.onLoadCompleted(uri, cached);
            return;
        }
        new PriorityAsyncTask<Object, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bitmap = cache.getBitmapFromDiskCache(uri, config);
                return bitmap != null ? bitmap : cache.downloadBitmap(uri, config, null);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    listener.onLoadCompleted(uri, bitmap);
                } else {
                    listener.onLoadFailed(uri);
                }
            }
        }.executeOnExecutor(globalConfig.getExecutor());
    }
}
