// Stand-in for xUtils' BitmapCache (outside code, not served): memory (LruCache) and disk caches of decoded images.
package com.lidroid.xutils.bitmap.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.BitmapGlobalConfig;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory entries are keyed by uri and decode size. Disk entries are the downloaded bytes, one file
 * per uri (md5 name) in the config's folder; they do not expire. Local uris (absolute paths,
 * file://, content://, android.resource://) are decoded from their source and never copied.
 */
public class BitmapCache {

    private final BitmapGlobalConfig globalConfig;
    private final LruCache<String, Bitmap> memoryCache;

    public BitmapCache(BitmapGlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
        int size = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        memoryCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static boolean isLocalUri(String uri) {
        return uri.startsWith("/") || uri.startsWith("file://") || uri.startsWith("content://")
                || uri.startsWith("android.resource://");
    }

    public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config) {
        return uri == null ? null : memoryCache.get(memoryKey(uri, config));
    }

    /** Decodes the disk entry (or the local source) and keeps it in memory; null when there is none. */
    public Bitmap getBitmapFromDiskCache(String uri, BitmapDisplayConfig config) {
        if (uri == null) {
            return null;
        }
        BitmapSize size = config == null ? BitmapSize.ZERO : config.getBitmapMaxSize();
        Bitmap bitmap = null;
        if (isLocalUri(uri)) {
            bitmap = decodeLocal(uri, size);
        } else {
            File file = getCacheFile(uri);
            if (file.isFile()) {
                bitmap = decodeFile(file.getPath(), size);
            }
        }
        if (bitmap != null) {
            memoryCache.put(memoryKey(uri, config), bitmap);
        }
        return bitmap;
    }

    /** Fetches uri into the disk cache with the downloader, then decodes it; null on failure. */
    public Bitmap downloadBitmap(String uri, BitmapDisplayConfig config, BitmapUtils.BitmapLoadTask<?> task) {
        if (uri == null) {
            return null;
        }
        if (isLocalUri(uri)) {
            return getBitmapFromDiskCache(uri, config);
        }
        File file = getCacheFile(uri);
        File tmp = null;
        try {
            tmp = File.createTempFile("download", ".tmp", globalConfig.getDiskCacheDir());
            OutputStream out = new ProgressOutputStream(new FileOutputStream(tmp), task);
            long expiry = globalConfig.getDownloader().downloadToStream(uri, out, task);
            IOUtils.closeQuietly(out);
            // The expiry is only checked for being negative, and cached files here never expire or
            // get trimmed, whereas xUtils keeps downloads in a size-limited LRU disk cache whose
            // entries expire.
            if (expiry < 0 || tmp.length() == 0 || !tmp.renameTo(file)) {
                return null;
            }
        } catch (IOException e) {
            LogUtils.e("download failed: " + uri, e);
            return null;
        } finally {
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
        return getBitmapFromDiskCache(uri, config);
    }

    /** The file holding uri's image (the file itself for a local path), or null when there is none. */
    public File getBitmapFileFromDiskCache(String uri) {
        if (uri == null) {
            return null;
        }
        File file;
        if (uri.startsWith("/")) {
            file = new File(uri);
        } else if (uri.startsWith("file://")) {
            file = new File(Uri.parse(uri).getPath());
        } else if (isLocalUri(uri)) {
            return null;
        } else {
            file = getCacheFile(uri);
        }
        return file.isFile() ? file : null;
    }

    /** Stores bitmap as uri's disk entry (PNG when it has alpha, else JPEG at quality). */
    public boolean addBitmapToDiskCache(String uri, Bitmap bitmap, int quality) {
        if (uri == null || bitmap == null || isLocalUri(uri)) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(getCacheFile(uri));
            Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            boolean ok = bitmap.compress(format, quality, out);
            out.flush();
            clearMemoryCache(uri);
            return ok;
        } catch (IOException e) {
            LogUtils.e("cannot write cache for " + uri, e);
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public boolean addImageFileToDiskCache(String uri, String filePath, int quality) {
        Bitmap bitmap = filePath == null ? null : decodeFile(filePath, BitmapSize.ZERO);
        if (bitmap == null) {
            return false;
        }
        boolean ok = addBitmapToDiskCache(uri, bitmap, quality);
        bitmap.recycle();
        return ok;
    }

    /** Drops every decoded size of uri from memory. */
    public void clearMemoryCache(String uri) {
        String prefix = uri + "#";
        for (String key : memoryCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                memoryCache.remove(key);
            }
        }
    }

    public void clearDiskCache(String uri) {
        if (uri != null && !isLocalUri(uri)) {
            getCacheFile(uri).delete();
        }
    }

    private File getCacheFile(String uri) {
        return new File(globalConfig.getDiskCacheDir(), md5(uri));
    }

    private static String memoryKey(String uri, BitmapDisplayConfig config) {
        return uri + "#" + (config == null ? BitmapSize.ZERO : config.getBitmapMaxSize());
    }

    private Bitmap decodeLocal(String uri, BitmapSize size) {
        if (uri.startsWith("/")) {
            return decodeFile(uri, size);
        }
        Uri parsed = Uri.parse(uri);
        if ("file".equals(parsed.getScheme())) {
            return decodeFile(parsed.getPath(), size);
        }
        InputStream in = null;
        try {
            in = globalConfig.getContext().getContentResolver().openInputStream(parsed);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (limited(size)) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = sampleSize(options, size);
                options.inJustDecodeBounds = false;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            LogUtils.e("cannot read " + uri, e);
            return null;
        } catch (SecurityException e) {
            LogUtils.e("cannot read " + uri, e);
            return null;
        } catch (OutOfMemoryError e) {
            memoryCache.evictAll();
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private Bitmap decodeFile(String path, BitmapSize size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (limited(size)) {
                options.inJustDecodeBounds = true;
                decodeStream(path, options);
                options.inSampleSize = sampleSize(options, size);
                options.inJustDecodeBounds = false;
            }
            return decodeStream(path, options);
        } catch (IOException e) {
            LogUtils.e("cannot read " + path, e);
            return null;
        } catch (OutOfMemoryError e) {
            memoryCache.evictAll();
            return null;
        }
    }

    private static Bitmap decodeStream(String path, BitmapFactory.Options options) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static boolean limited(BitmapSize size) {
        return size.getWidth() > 0 || size.getHeight() > 0;
    }

    /** The largest power of two that keeps the image at least as large as the limit. */
    private static int sampleSize(BitmapFactory.Options bounds, BitmapSize size) {
        int sample = 1;
        while (fits(bounds.outWidth / (sample * 2), size.getWidth())
                && fits(bounds.outHeight / (sample * 2), size.getHeight())) {
            sample *= 2;
        }
        return sample;
    }

    private static boolean fits(int value, int max) {
        return max <= 0 ? value > 0 : value >= max;
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(text.getBytes("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(text.hashCode());
        } catch (IOException e) {
            return String.valueOf(text.hashCode());
        }
    }

    /** Counts written bytes and reports them to the task (total unknown). */
    private static final class ProgressOutputStream extends FilterOutputStream {
        private final BitmapUtils.BitmapLoadTask<?> task;
        private long count;

        ProgressOutputStream(OutputStream out, BitmapUtils.BitmapLoadTask<?> task) {
            super(out);
            this.task = task;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            progress(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            progress(len);
        }

        private void progress(int len) {
            count += len;
            if (task != null) {
                task.updateProgress(-1, count);
            }
        }
    }
}
