// Stand-in for xUtils' Downloader (outside code, not served): fetches an image uri into a stream for the disk cache.
package com.lidroid.xutils.bitmap.download;

import com.lidroid.xutils.BitmapUtils;

import java.io.OutputStream;

public abstract class Downloader {

    private static final long DEFAULT_EXPIRY = 30L * 24 * 60 * 60 * 1000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
    private static final int DEFAULT_READ_TIMEOUT = 15000;

    /**
     * Writes the content of uri to outputStream (and closes it). Returns the expiry time in
     * millis, or -1 on failure. task may be null.
     */
    public abstract long downloadToStream(String uri, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task);

    public long getDefaultExpiry() {
        return DEFAULT_EXPIRY;
    }

    public int getDefaultConnectTimeout() {
        return DEFAULT_CONNECT_TIMEOUT;
    }

    public int getDefaultReadTimeout() {
        return DEFAULT_READ_TIMEOUT;
    }
}
