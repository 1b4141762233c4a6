/*
 * Writes the image bytes for a URL string into the caller's stream and returns an expiry time in
 * epoch milliseconds, or -1 on failure. Strings that contain the inline PNG base64 prefix are
 * decoded in memory. All other strings are fetched over a URLConnection using the downloader's
 * default timeouts. Both paths end in one shared copy loop, and every stream, including the
 * caller's, is closed before returning.
 */
package com.lidroid.xutils.bitmap.download;

import Decoder.BASE64Decoder;

import cn.com.belterix.clover.AppContext;

import com.cysano.foxutils.tool.HttpUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HtmlDrawableDownloader extends Downloader {
    
    /**
     * Marker used both to detect inline image data and to find where the base64 payload starts.
     */
    private static final String KEY_FORMULA = "data:image/png;base64,";
    
    @Override
    public long downloadToStream(String urlString, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task) {
        URLConnection urlConnection = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        long result = -1;
        try {
            // Inline base64 PNG data is decoded directly instead of being fetched
            if(urlString.indexOf(KEY_FORMULA)>-1){
            	String stringImage = urlString.substring(KEY_FORMULA.length());
            	BASE64Decoder decoder = new BASE64Decoder();
            	byte[] decodeBuffer = decoder.decodeBuffer(new ByteArrayInputStream(stringImage.getBytes()));
            	ByteArrayInputStream bai = new ByteArrayInputStream(decodeBuffer);
            	bis = new BufferedInputStream(bai);
            	// Inline data carries no server expiry, so it is always given the default lifetime
            	// counted from now.
            	result = System.currentTimeMillis() + getDefaultExpiry();
            }else{
            	URL url = new URL(urlString);
                urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(getDefaultConnectTimeout());
                urlConnection.setReadTimeout(getDefaultReadTimeout());
                // The sign-in token goes only to the app's own server, not to a picture's outside host
                if (urlString.startsWith(AppContext.getInstance().getHttpUtils().getHost())) {
                    urlConnection.addRequestProperty("Authorization",HttpUtils.token);
                }
                bis = new BufferedInputStream(urlConnection.getInputStream());
                result = urlConnection.getExpiration();
                // URLConnection.getExpiration returns 0 when the response has no Expires header.
                // For example, a result of 0 is below now, so the expiry becomes now plus the
                // default expiry; an already-past date is replaced the same way.
                result = result < System.currentTimeMillis() ? System.currentTimeMillis() + getDefaultExpiry() : result;
            }

            // Both sources are copied in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int len;
            bos = new BufferedOutputStream(outputStream);
            while ((len = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
        } catch (Exception e) {
            // Any decode, connection or copy error is reported as -1, even if some bytes were
            // already written.
            result = -1;
            LogUtils.e(e.getMessage(), e);
        } finally {
            // The caller's stream is closed here, so callers must not write to it after this
            // method returns.
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(bis);
        }
        return result;

    }
}
