// Stand-in for xUtils' BitmapUtils (outside code, not served): loads images from urls, files and content into views.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.BitmapGlobalConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapCache;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.bitmap.download.BitmapLoader;
import com.lidroid.xutils.task.PriorityAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * display() runs on the main thread: a memory hit is shown at once; otherwise the loading drawable
 * is set and a task reads the disk cache or downloads, then calls back on the main thread. A view
 * shows only the result of its latest display().
 */
public class BitmapUtils {

    private final Context context;
    private final BitmapGlobalConfig globalConfig;
    private final BitmapDisplayConfig defaultDisplayConfig = new BitmapDisplayConfig();
    private final Map<View, BitmapLoadTask<?>> viewTasks = new WeakHashMap<View, BitmapLoadTask<?>>();
    private final Object pauseLock = new Object();
    private boolean paused;

    public BitmapUtils(Context context) {
        this.context = context;
        this.globalConfig = BitmapGlobalConfig.getInstance(context, null);
        defaultDisplayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(context));
    }

    public BitmapGlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    public void configDefaultLoadingImage(Bitmap bitmap) {
        defaultDisplayConfig.setLoadingDrawable(new BitmapDrawable(context.getResources(), bitmap));
    }

    public void configDefaultLoadingImage(int resId) {
        defaultDisplayConfig.setLoadingDrawable(context.getResources().getDrawable(resId));
    }

    public void configDefaultLoadFailedImage(Bitmap bitmap) {
        defaultDisplayConfig.setLoadFailedDrawable(new BitmapDrawable(context.getResources(), bitmap));
    }

    public void configDefaultLoadFailedImage(int resId) {
        defaultDisplayConfig.setLoadFailedDrawable(context.getResources().getDrawable(resId));
    }

    /** BitmapSize.ZERO decodes at full size. */
    public void configDefaultBitmapMaxSize(BitmapSize maxSize) {
        defaultDisplayConfig.setBitmapMaxSize(maxSize);
    }

    public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
        display(container, uri, null, callBack);
    }

    /**
     * A null config uses the defaults; a config without drawables takes the default ones. A null
     * callBack puts the result into the view.
     */
    public <T extends View> void display(T container, String uri, BitmapDisplayConfig displayConfig,
            BitmapLoadCallBack<T> callBack) {
        if (container == null) {
            return;
        }
        if (callBack == null) {
            callBack = new DefaultBitmapLoadCallBack<T>();
        }
        BitmapDisplayConfig config = snapshot(displayConfig);
        BitmapLoadTask<?> previous = viewTasks.remove(container);
        if (previous != null) {
            previous.cancel(false);
        }
        // This stub never calls the callback's onPreLoad or onLoadStarted, which the xUtils
        // display() calls before it reports a load.
        if (TextUtils.isEmpty(uri)) {
            callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
            return;
        }
        Bitmap bitmap = globalConfig.getBitmapCache().getBitmapFromMemCache(uri, config);
        if (bitmap != null) {
            callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        Drawable loading = config.getLoadingDrawable();
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(loading);
        } else if (loading != null) {
            container.setBackgroundDrawable(loading);
        }
        BitmapLoadTask<T> task = new BitmapLoadTask<T>(container, uri, config, callBack);
        viewTasks.put(container, task);
        task.executeOnExecutor(globalConfig.getExecutor());
    }

    /** Loads url (memory, disk, then network) and reports to the listener on the main thread. */
    public void loadBmFromNet(String url, BitmapLoader.BitmapLoadListener listener) {
        new BitmapLoader(globalConfig).load(url, snapshot(null), listener);
    }

    public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config) {
        return globalConfig.getBitmapCache().getBitmapFromMemCache(uri, snapshot(config));
    }

    /** Blocking disk read; call off the main thread where possible. */
    public Bitmap getBitmapFromDiskCache(String uri, BitmapDisplayConfig config) {
        return globalConfig.getBitmapCache().getBitmapFromDiskCache(uri, snapshot(config));
    }

    public File getBitmapFileFromDiskCache(String uri) {
        return globalConfig.getBitmapCache().getBitmapFileFromDiskCache(uri);
    }

    public boolean addBitmapToDiskCache(String uri, Bitmap bitmap, int quality) {
        return globalConfig.getBitmapCache().addBitmapToDiskCache(uri, bitmap, quality);
    }

    public boolean addImageFileToDiskCache(String uri, String filePath, int quality) {
        return globalConfig.getBitmapCache().addImageFileToDiskCache(uri, filePath, quality);
    }

    /**
     * The clear methods here run on the calling thread and tell the listener before returning,
     * whereas xUtils BitmapUtils hands cache clearing to a background task.
     */
    public void clearCache(String uri) {
        BitmapCache cache = globalConfig.getBitmapCache();
        cache.clearMemoryCache(uri);
        cache.clearDiskCache(uri);
        BitmapCacheListener listener = globalConfig.getBitmapCacheListener();
        if (listener != null) {
            listener.onClearCacheFinished(uri);
        }
    }

    public void clearMemoryCache(String uri) {
        globalConfig.getBitmapCache().clearMemoryCache(uri);
        BitmapCacheListener listener = globalConfig.getBitmapCacheListener();
        if (listener != null) {
            listener.onClearMemoryCacheFinished(uri);
        }
    }

    public void clearDiskCache(String uri) {
        globalConfig.getBitmapCache().clearDiskCache(uri);
        BitmapCacheListener listener = globalConfig.getBitmapCacheListener();
        if (listener != null) {
            listener.onClearDiskCacheFinished(uri);
        }
    }

    /** Tasks of this instance wait before loading until resumeTasks(). */
    public void pauseTasks() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resumeTasks() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /** A copy of config (or of the defaults) with the default drawables where it has none. */
    private BitmapDisplayConfig snapshot(BitmapDisplayConfig config) {
        BitmapDisplayConfig source = config == null ? defaultDisplayConfig : config;
        BitmapDisplayConfig copy = new BitmapDisplayConfig();
        copy.setBitmapMaxSize(source.getBitmapMaxSize());
        copy.setLoadingDrawable(source.getLoadingDrawable() != null
                ? source.getLoadingDrawable() : defaultDisplayConfig.getLoadingDrawable());
        copy.setLoadFailedDrawable(source.getLoadFailedDrawable() != null
                ? source.getLoadFailedDrawable() : defaultDisplayConfig.getLoadFailedDrawable());
        return copy;
    }

    public class BitmapLoadTask<T extends View> extends PriorityAsyncTask<Object, Object, Bitmap> {

        private static final long PROGRESS_INTERVAL = 100;

        private final WeakReference<T> containerReference;
        private final String uri;
        private final BitmapDisplayConfig displayConfig;
        private final BitmapLoadCallBack<T> callBack;
        private volatile BitmapLoadFrom from = BitmapLoadFrom.DISK_CACHE;
        private long lastProgressTime;

        BitmapLoadTask(T container, String uri, BitmapDisplayConfig displayConfig, BitmapLoadCallBack<T> callBack) {
            this.containerReference = new WeakReference<T>(container);
            this.uri = uri;
            this.displayConfig = displayConfig;
            this.callBack = callBack;
        }

        /** From a downloader: bytes read so far (total -1 when unknown); sent at most every 100 ms. */
        public void updateProgress(long total, long current) {
            long now = SystemClock.uptimeMillis();
            if (now - lastProgressTime >= PROGRESS_INTERVAL || current == total) {
                lastProgressTime = now;
                publishProgress(total, current);
            }
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            synchronized (pauseLock) {
                while (paused && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
            if (isCancelled() || containerReference.get() == null) {
                return null;
            }
            BitmapCache cache = globalConfig.getBitmapCache();
            if (BitmapCache.isLocalUri(uri)) {
                from = BitmapLoadFrom.URI;
            }
            Bitmap bitmap = cache.getBitmapFromDiskCache(uri, displayConfig);
            if (bitmap == null && !isCancelled()) {
                from = BitmapLoadFrom.URI;
                // Here the start of a download reaches the callback as onLoading with total -1 and
                // current 0, where xUtils reports it through onLoadStarted.
                publishProgress(-1L, 0L);
                bitmap = cache.downloadBitmap(uri, displayConfig, this);
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            T container = getTargetContainer();
            if (container != null) {
                callBack.onLoading(container, uri, displayConfig, (Long) values[0], (Long) values[1]);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            T container = getTargetContainer();
            if (container == null) {
                return;
            }
            viewTasks.remove(container);
            if (bitmap != null) {
                callBack.onLoadCompleted(container, uri, bitmap, displayConfig, from);
            } else {
                callBack.onLoadFailed(container, uri, displayConfig.getLoadFailedDrawable());
            }
        }

        /** The view, while its latest display() is this task. */
        private T getTargetContainer() {
            T container = containerReference.get();
            return container != null && viewTasks.get(container) == this ? container : null;
        }
    }
}
