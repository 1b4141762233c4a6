/*
 * Downloads media files to local folders on AppContext's executor and reports through listeners
 * set on the single shared instance. download first picks the local file and sets the media's uri.
 * It then either reports the file as already there or queues fetch, which streams the body into a
 * .tmp file and renames it onto the target only when complete. Each queued task's Future is kept
 * in start order, so cancelDownload can interrupt one by position. fetch also works on its own, as
 * the update download in VersionManager uses it.
 */
package cn.com.belterix.clover.manager;

import android.content.Context;
import android.util.Log;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.utils.Constants;

import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Fetches voices and attachments to the device. The screen that shows them sets its listeners
 * before each download; they are told from the download's thread, except that a file already on
 * the device is told at once.
 */
public class MediaDownloadManager {

    private static final String TAG = "Clover-MediaDownload";

    public interface OnMediaDownloadListener<T> {
        void onMediaDownloaded(T media);

        void onMediaAlreadyExist(T media);
    }

    /**
     * Created lazily under the class lock by getInstance and shared by every caller, so the
     * listeners are shared too: one screen's setter replaces another's.
     */
    private static MediaDownloadManager instance;

    /** The downloads started and not yet known to be done, oldest first. */
    private final List<Future<?>> downloads = new ArrayList<Future<?>>();
    private OnMediaDownloadListener<FoxMedia> mediaListener;
    private FileUtils.OnFileDownloadListener downloadListener;
    private FileUtils.OnFileSaveListener saveListener;

    public static synchronized MediaDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaDownloadManager();
        }
        return instance;
    }

    /**
     * Setters only affect downloads started afterwards, since download copies the current
     * listeners when it starts.
     */
    public void setOnMediaDownloadListener(OnMediaDownloadListener<FoxMedia> listener) {
        mediaListener = listener;
    }

    /** Told the file's length when its download starts. */
    public MediaDownloadManager setOnFileDownloadListener(FileUtils.OnFileDownloadListener listener) {
        downloadListener = listener;
        return this;
    }

    /** Told each chunk written. */
    public MediaDownloadManager setOnFileSaveListener(FileUtils.OnFileSaveListener listener) {
        saveListener = listener;
        return this;
    }

    /**
     * Fetches the media's url into its folder (filePath; voices and files have their own folders
     * otherwise) under its file name, else its id; its uri becomes the local path.
     */
    public void download(final FoxMedia media) {
        String folder = media.getFilePath();
        if (folder == null) {
            folder = media instanceof FoxAudio ? Constants.buildAudioPath() : Constants.buildFilePath();
        }
        final File file = new File(folder, media.getFileName() != null ? media.getFileName() : media.getId());
        // The uri is set before any fetch, so it names the local path even if the download later
        // fails.
        media.setUri(file.getPath());
        // Copied into finals, so a listener set for a later download does not receive this one's
        // callbacks.
        final OnMediaDownloadListener<FoxMedia> done = mediaListener;
        if (file.isFile()) {
            if (done != null) {
                done.onMediaAlreadyExist(media);
            }
            return;
        }
        final FileUtils.OnFileDownloadListener started = downloadListener;
        final FileUtils.OnFileSaveListener saved = saveListener;
        Future<?> task = AppContext.getInstance().getExecutor().subit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fetch(media.getUrl(), file, started, saved) && done != null) {
                        done.onMediaDownloaded(media);
                    }
                } catch (IOException e) {
                    // A failed download is only logged; no listener hears of it.
                    Log.w(TAG, "download failed: " + media.getUrl(), e);
                }
            }
        });
        synchronized (downloads) {
            downloads.add(task);
        }
    }

    /** Stops the index-th download still under way (0: the oldest); its partial file goes. */
    public void cancelDownload(int index) {
        synchronized (downloads) {
            for (Iterator<Future<?>> it = downloads.iterator(); it.hasNext();) {
                // Finished tasks are dropped first, so index counts only downloads still running
                // or queued: with A done and B and C still going, index 0 is B.
                if (it.next().isDone()) {
                    it.remove();
                }
            }
            if (index >= 0 && index < downloads.size()) {
                // cancel(true) asks the task to stop by interrupting its thread if it is running;
                // fetch then returns false at the next chunk. An index out of range does nothing.
                downloads.remove(index).cancel(true);
            }
        }
    }

    /**
     * Fetches url into target through target + ".tmp", telling the listeners (either may be
     * null); false when the thread was interrupted (cancelled), which leaves no file.
     */
    public static boolean fetch(String url, File target, FileUtils.OnFileDownloadListener started,
            FileUtils.OnFileSaveListener saved) throws IOException {
        // Writing into a sibling .tmp means the target name appears only after the whole body has
        // arrived.
        File part = new File(target.getPath() + ".tmp");
        target.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (HttpUtils.token != null) {
                conn.setRequestProperty("Authorization", HttpUtils.token);
            }
            // Any status other than 200 throws, so the listeners never hear of that response.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            if (started != null) {
                // getContentLength is -1 when the server gives no length, so listeners must allow
                // for it.
                started.onFileDownloading(conn.getContentLength());
            }
            in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                // Checked after each read, so a cancel takes effect when the next read returns,
                // and that chunk is dropped unwritten.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                out.write(buf, 0, n);
                if (saved != null) {
                    saved.onFileSaving(n);
                }
            }
            out.close();
            out = null;
            // Returns false if the rename fails; the finally then removes the .tmp because the
            // target still does not exist.
            return part.renameTo(target);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // On every early exit (interrupt, HTTP error or exception) the .tmp is deleted,
            // provided no target file exists.
            if (!target.exists()) {
                part.delete();
            }
            conn.disconnect();
        }
    }
}
