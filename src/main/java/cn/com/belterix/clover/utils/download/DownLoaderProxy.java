/*
 * Runs one download per message uuid on the AppContext executor and reports to a single weakly
 * held observer. start returns at once, skipping files already on disk and uuids already in tasks;
 * the worker then fetches the message's source and saves it under the audio directory. tasks holds
 * a Task for each running download, and a screen can read its progress through getAllTask. The
 * entry is removed when the worker ends, whether it finished, failed or threw.
 */
package cn.com.belterix.clover.utils.download;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.upload.OperatingStatus;

import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches the attachments of chat messages (a voice, a file) to Constants.buildAudioPath() + the
 * message's name, on the app's executor, and tells the screen that registered last:
 * statusChanged(PENDING, msg) when the file is here already, (RUNNING, percent) while it comes,
 * (FINISHED, msg) or (ERRED, msg).
 */
public class DownLoaderProxy {

	/**
	 * Made lazily, and the context is ignored.
	 */
	private static DownLoaderProxy instance;

	private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();
	/**
	 * Weak, so a screen that goes away is not kept alive; only the last registration is kept, and
	 * reports go nowhere once it has been collected.
	 */
	private WeakReference<DownloadObserver> observer;
	private volatile String downloadId;

	public interface DownloadObserver {
		void statusChanged(Object... args);
	}

	/** A running download: how far it is, in percent. */
	public static class Task {
		private volatile int progress;

		public int getProgress() {
			return progress;
		}
	}

	public static synchronized DownLoaderProxy getDownloader(Context context) {
		if (instance == null) {
			instance = new DownLoaderProxy();
		}
		return instance;
	}

	public void registerDownloadObserver(DownloadObserver observer) {
		this.observer = new WeakReference<DownloadObserver>(observer);
	}

	/** The uuid of the message whose file came last. */
	public String getDownloadId() {
		return downloadId;
	}

	/** The running downloads by message uuid. */
	public Map<String, Task> getAllTask() {
		return tasks;
	}

	public void start(final XmppMsg msg) {
		if (msg.getLocalPath() != null && new File(msg.getLocalPath()).isFile()) {
			tell(OperatingStatus.PENDING, msg);
			return;
		}
		// A second start for the same uuid while it runs is ignored.
		if (tasks.containsKey(msg.getUuid())) {
			return;
		}
		final Task task = new Task();
		// Put in before the worker is queued, so a repeat call right after already sees it.
		tasks.put(msg.getUuid(), task);
		AppContext.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				downloadId = msg.getUuid();
				// size[0] is the total length the download reports and size[1] the bytes saved so
				// far; they are arrays because the anonymous listeners cannot assign to locals.
				final long[] size = { 0, 0 };
				try {
					String url = Constants.buildFileUrl(AppContext.getInstance().getHttpUtils().getHost(), msg.getSource());
					boolean done = MediaDownloadManager.fetch(url, new File(Constants.buildAudioPath() + msg.getName()),
							new FileUtils.OnFileDownloadListener() {
								@Override
								public void onFileDownloading(long totalLength) {
									size[0] = totalLength;
								}
							}, new FileUtils.OnFileSaveListener() {
								@Override
								public void onFileSaving(long savingLength) {
									size[1] += savingLength;
									if (size[0] > 0) {
										// With a total of 2000 and 500 bytes saved, progress is
										// 500 * 100 / 2000 = 25, with the product taken in long;
										// with no known total, nothing is reported.
										task.progress = (int) (size[1] * 100 / size[0]);
										tell(OperatingStatus.RUNNING, task.progress);
									}
								}
							});
					// fetch returning false reports ERRED, just as an exception does.
					tell(done ? OperatingStatus.FINISHED : OperatingStatus.ERRED, msg);
				} catch (Exception e) {
					tell(OperatingStatus.ERRED, msg);
				} finally {
					// Removed in finally so that a failed uuid can be started again.
					tasks.remove(msg.getUuid());
				}
			}
		});
	}

	private void tell(Object... args) {
		// Reports run on the worker thread, so an observer that touches views has to move to the
		// UI thread.
		DownloadObserver o = observer == null ? null : observer.get();
		if (o != null) {
			o.statusChanged(args);
		}
	}
}
