/*
 * Queues class file downloads on one background thread, so they run strictly one at a time in the
 * order given. remoteLoad adds a RemoteJob to jobs, which screens read through getQueuedRemotes,
 * and hands it to the executor. download fetches the file and updates the job's progress, and the
 * finished job is taken out of jobs before observers hear FINISHED or ERRED. Observers are told
 * only the status, not the job, so they read job states back from getQueuedRemotes.
 */
package cn.com.belterix.clover.utils.remote;

import android.util.Log;

import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.utils.upload.OperatingStatus;

import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads class files one after another (url to savePath + saveName) and tells its observers
 * how each goes: RUNNING at each new percent, then FINISHED or ERRED once the job has left the
 * queue.
 */
public class RemoteManager {

    private static final String TAG = "Clover-RemoteManager";

    /**
     * Copy-on-write lists let screens iterate jobs and observers while the download thread changes
     * them.
     */
    private final List<RemoteJob> jobs = new CopyOnWriteArrayList<RemoteJob>();
    private final List<RemotoObserver> observers = new CopyOnWriteArrayList<RemotoObserver>();
    /**
     * A single thread, never shut down here, so the second job waits until the first has ended.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    public void registerRemoteObserver(RemotoObserver observer) {
        // Registering the same observer twice keeps one entry, so it is told once per event.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void deregisterRemoteObserver(RemotoObserver observer) {
        observers.remove(observer);
    }

    /** The jobs of that model (the screen that queued them) not yet done, in queue order. */
    public List<RemoteJob> getQueuedRemotes(int modelId) {
        // Returns a new list on each call, but the jobs inside are the live ones, whose progress
        // keeps changing.
        List<RemoteJob> queued = new ArrayList<RemoteJob>();
        for (RemoteJob job : jobs) {
            // Jobs of other models are skipped, using the modelId read from each class file.
            if (job.getClassFile().getModelId() == modelId) {
                queued.add(job);
            }
        }
        return queued;
    }

    public void remoteLoad(ClassFileDTO classFile) {
        final RemoteJob job = new RemoteJob(classFile);
        // Added before the task is queued, so a screen that refreshes right away sees the job at 0
        // percent.
        jobs.add(job);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                OperatingStatus end = download(job) ? OperatingStatus.FINISHED : OperatingStatus.ERRED;
                // Removed before the final report, so an observer that reads getQueuedRemotes on
                // FINISHED no longer finds the job.
                jobs.remove(job);
                tell(end);
            }
        });
    }

    private boolean download(final RemoteJob job) {
        final ClassFileDTO file = job.getClassFile();
        final long[] length = new long[2]; // total, written
        try {
            return MediaDownloadManager.fetch(file.getUrl(), new File(file.getSavePath(), file.getSaveName()),
                    new FileUtils.OnFileDownloadListener() {
                        @Override
                        public void onFileDownloading(long totalLength) {
                            length[0] = totalLength;
                        }
                    }, new FileUtils.OnFileSaveListener() {
                        @Override
                        public void onFileSaving(long savingLength) {
                            length[1] += savingLength;
                            // Only a change of whole percent reports RUNNING: a 1000-byte file
                            // saved in 10-byte chunks reports once per chunk, from 1 to 100, while
                            // 5-byte chunks report only every second chunk. With no known total
                            // the percent stays 0 and nothing is reported.
                            int percent = length[0] > 0 ? (int) (length[1] * 100 / length[0]) : 0;
                            if (percent != job.getProgress()) {
                                job.setProgress(percent);
                                tell(OperatingStatus.RUNNING);
                            }
                        }
                    });
        } catch (IOException e) {
            // The failure is logged with the URL and becomes ERRED through the false result.
            Log.w(TAG, "download failed: " + file.getUrl(), e);
            return false;
        }
    }

    private void tell(OperatingStatus status) {
        for (RemotoObserver observer : observers) {
            // Runs on the download thread, so observers that update views have to post to the UI
            // thread.
            observer.onRemoteStatusChanged(this, status);
        }
    }
}
