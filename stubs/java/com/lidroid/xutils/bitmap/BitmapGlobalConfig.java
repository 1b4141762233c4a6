// Stand-in for xUtils' BitmapGlobalConfig (outside code, not served): the shared caches, downloader and threads of one disk cache folder.
package com.lidroid.xutils.bitmap;

import android.content.Context;

import com.lidroid.xutils.bitmap.core.BitmapCache;
import com.lidroid.xutils.bitmap.download.Downloader;
import com.lidroid.xutils.bitmap.download.HtmlDrawableDownloader;
import com.lidroid.xutils.task.PriorityAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class BitmapGlobalConfig {

    private static final Map<String, BitmapGlobalConfig> INSTANCES = new HashMap<String, BitmapGlobalConfig>();

    private final Context context;
    private final File diskCacheDir;
    private final BitmapCache bitmapCache;
    private final Downloader downloader = new HtmlDrawableDownloader();
    private final Executor executor = PriorityAsyncTask.newExecutor(3, "BitmapUtils");
    private volatile BitmapCacheListener bitmapCacheListener;

    private BitmapGlobalConfig(Context context, File diskCacheDir) {
        this.context = context;
        this.diskCacheDir = diskCacheDir;
        this.bitmapCache = new BitmapCache(this);
    }

    /** One instance per folder; a null path means "xBitmapCache" in the app's cache folder. */
    public static synchronized BitmapGlobalConfig getInstance(Context context, String diskCachePath) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = diskCachePath != null ? new File(diskCachePath) : new File(app.getCacheDir(), "xBitmapCache");
        String key = dir.getAbsolutePath();
        BitmapGlobalConfig config = INSTANCES.get(key);
        if (config == null) {
            config = new BitmapGlobalConfig(app, dir);
            INSTANCES.put(key, config);
        }
        return config;
    }

    public Context getContext() {
        return context;
    }

    public File getDiskCacheDir() {
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        return diskCacheDir;
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    /** Network and inline (data:) images go through it; local files and content uris are read directly. */
    public Downloader getDownloader() {
        return downloader;
    }

    public Executor getExecutor() {
        return executor;
    }

    public BitmapCacheListener getBitmapCacheListener() {
        return bitmapCacheListener;
    }

    public void setBitmapCacheListener(BitmapCacheListener bitmapCacheListener) {
        this.bitmapCacheListener = bitmapCacheListener;
    }
}
