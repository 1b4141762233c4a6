/*
 * Runs the app update on one shared instance. The screen registers its views and AppService, and
 * checkUpdate fetches the newest version on a background thread. The result comes back on the main
 * thread, where a higher versionCode starts a download into the cache through
 * MediaDownloadManager.fetch. Progress and the end of the download are posted to the main thread,
 * which updates the views and, on success, opens the installer. Each posted step first checks that
 * its screen is still the registered one, so results after OnDestory or a newer screen show
 * nothing.
 */
package cn.com.belterix.clover.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.manager.app.AppService;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The update check of the login screen. checkUpdate asks AppService for the newest version and
 * compares its versionCode with the installed one. A newer version is downloaded at once, with its
 * progress in the download view; when complete the installer is opened. Without a newer version
 * nothing is shown, unless setShowVersionToast(true) asked for a "newest" toast.
 */
public class VersionManager {
	private static final String TAG = "VersionManager";
	private static VersionManager instance;

	/**
	 * Bound to the main looper, so every posted step touches the views and the activity on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private View vDownload;
	private TextView tvValue;
	private ProgressBar pbDownload;
	private AppService appService;
	private Activity activity;
	private String host;
	private boolean showVersionToast;
	private volatile boolean cancelled;
	private volatile boolean downloading;
	private volatile Thread downloadThread;
	private AlertDialog cancelDialog;

	public static synchronized VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	private VersionManager() {
	}

	public void intiDownloadView(View vDownload, TextView tvValue, ProgressBar pbDownload) {
		this.vDownload = vDownload;
		this.tvValue = tvValue;
		this.pbDownload = pbDownload;
	}

	public void initDownloadData(AppService appService, Activity activity, String host) {
		this.appService = appService;
		this.activity = activity;
		this.host = host;
	}

	public void setShowVersionToast(boolean showVersionToast) {
		this.showVersionToast = showVersionToast;
	}

	/** Checks in the background; a download already running is left alone. */
	public void checkUpdate() {
		// The downloading flag keeps a second check from starting a second download; without the
		// service or the screen there is nothing to ask or show.
		if (downloading || appService == null || activity == null) {
			return;
		}
		// The screen and the service are captured now, so the background thread keeps using them
		// even if the fields change meanwhile.
		final Activity target = activity;
		final AppService service = appService;
		final int current = currentVersionCode(target);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final AppService.AppVersion version = service.getLatestVersion(target, current);
					handler.post(new Runnable() {
						@Override
						public void run() {
							onVersionChecked(target, version, current);
						}
					});
				} catch (HttpException e) {
					Log.w(TAG, "update check failed", e);
					if (showVersionToast) {
						toast(target, target.getString(R.string.version_check_failed));
					}
				}
			}
		}, "version-check").start();
	}

	private void onVersionChecked(Activity target, AppService.AppVersion version, int current) {
		// A result for a screen that is gone or has been replaced is dropped.
		if (target != activity) {
			return;
		}
		// Installed 42 with server 43 starts a download; server 42 or no answer counts as up to
		// date. A missing installed code reads 0, so any positive code counts as newer.
		if (version == null || version.getVersionCode() <= current) {
			if (showVersionToast) {
				FoxToast.showToast(target, R.string.version_is_newest, Toast.LENGTH_SHORT);
			}
			return;
		}
		startDownload(target, resolve(version.getUrl()));
	}

	private void startDownload(final Activity target, final String url) {
		// Reset, so a cancel from an earlier download does not mark this one as cancelled.
		cancelled = false;
		downloading = true;
		if (vDownload != null) {
			vDownload.setVisibility(View.VISIBLE);
		}
		showProgress(0);
		// Always the same path, cache/update/update.apk, fetched through update.apk.tmp.
		final File apk = new File(new File(target.getCacheDir(), "update"), "update.apk");
		downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean done = false;
				try {
					done = download(url, apk);
				} catch (IOException e) {
					Log.w(TAG, "update download failed", e);
				}
				// An IOException leaves done false, so a failure reaches onDownloadEnd just like a
				// cancel; there the cancelled flag tells the two apart.
				final boolean ok = done;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onDownloadEnd(target, apk, ok);
					}
				});
			}
		}, "version-download");
		downloadThread.start();
	}

	/** True when the whole file arrived; false when it was cancelled. */
	private boolean download(String url, File apk) throws IOException {
		// One-element arrays serve as counters the anonymous listeners can change, since those
		// listeners can only capture final locals.
		final long[] total = {0};
		final long[] read = {0};
		final int[] lastPercent = {-1};
		boolean done = MediaDownloadManager.fetch(url, apk, new FileUtils.OnFileDownloadListener() {
			@Override
			public void onFileDownloading(long totalLength) {
				total[0] = totalLength;
			}
		}, new FileUtils.OnFileSaveListener() {
			@Override
			public void onFileSaving(long savingLength) {
				read[0] += savingLength;
				if (total[0] > 0) {
					// The arithmetic is done in long before the division: 4,096,000 of 8,192,000
					// bytes gives 50. With an unknown length (-1) no progress is posted and the
					// bar stays at 0.
					final int percent = (int) (read[0] * 100 / total[0]);
					// Only a changed percent is posted, so the main thread gets at most about a
					// hundred updates instead of one per chunk.
					if (percent != lastPercent[0]) {
						lastPercent[0] = percent;
						handler.post(new Runnable() {
							@Override
							public void run() {
								showProgress(percent);
							}
						});
					}
				}
			}
		});
		// A cancel that lands after the last chunk still counts, since cancelled is checked last.
		return done && !cancelled;
	}

	/** Stops the download (its thread sees the interrupt between two chunks). */
	private void cancel() {
		// The flag is set first, so onDownloadEnd sees the cancel and shows no failure toast.
		cancelled = true;
		Thread thread = downloadThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void onDownloadEnd(Activity target, File apk, boolean ok) {
		// Cleared here on the main thread, so checkUpdate can start again.
		downloading = false;
		if (vDownload != null) {
			vDownload.setVisibility(View.GONE);
		}
		// The download may end while the user is still being asked whether to stop it.
		if (cancelDialog != null && cancelDialog.isShowing()) {
			cancelDialog.dismiss();
		}
		if (!ok) {
			// A cancel after the rename can leave a complete file; it is removed along with failed
			// ones.
			apk.delete();
			if (!cancelled && target == activity) {
				FoxToast.showToast(target, R.string.version_download_failed, Toast.LENGTH_SHORT);
			}
			return;
		}
		if (target == activity) {
			install(target, apk);
		}
	}

	private void install(Activity target, File apk) {
		Uri uri;
		try {
			// The authority packageName.fileprovider must match the provider the app declares; a
			// path that provider does not cover throws IllegalArgumentException.
			uri = FileProvider.getUriForFile(target, target.getPackageName() + ".fileprovider", apk);
		} catch (IllegalArgumentException e) {
			// No FileProvider declared for this path: only old systems accept a file uri.
			uri = Uri.fromFile(apk);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content uri; NEW_TASK starts the installer in
		// its own task.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			target.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			FoxToast.showToast(target, R.string.version_download_failed, Toast.LENGTH_SHORT);
		} catch (RuntimeException e) {
			// e.g. a file uri refused on newer systems.
			Log.w(TAG, "installer not opened", e);
			FoxToast.showToast(target, R.string.version_download_failed, Toast.LENGTH_SHORT);
		}
	}

	/** Asks whether to stop the running download; confirming stops it and hides the view. */
	public void showCancelDialog() {
		if (activity == null || !downloading) {
			return;
		}
		// The dialog is reused unless it was built for an earlier screen.
		if (cancelDialog == null || cancelDialog.getOwnerActivity() != activity) {
			cancelDialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.version_cancel_title)
					.setMessage(R.string.version_cancel_message)
					.setPositiveButton(R.string.version_cancel_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel();
							if (vDownload != null) {
								vDownload.setVisibility(View.GONE);
							}
						}
					})
					.setNegativeButton(R.string.version_cancel_continue, null)
					.create();
			cancelDialog.setOwnerActivity(activity);
		}
		cancelDialog.show();
	}

	/** The screen is going away: stops a download and forgets the screen and its views. */
	public void OnDestory() {
		cancel();
		// Drops pending progress and end posts. An end posted after this still runs, but with
		// activity null it shows and installs nothing.
		handler.removeCallbacksAndMessages(null);
		if (cancelDialog != null && cancelDialog.isShowing()) {
			cancelDialog.dismiss();
		}
		cancelDialog = null;
		// Reset here directly, because the removed end callback may never run.
		downloading = false;
		activity = null;
		vDownload = null;
		tvValue = null;
		pbDownload = null;
	}

	private void showProgress(int percent) {
		if (pbDownload != null) {
			pbDownload.setMax(100);
			pbDownload.setProgress(percent);
		}
		if (tvValue != null && activity != null) {
			tvValue.setText(activity.getString(R.string.version_download_progress, percent));
		}
	}

	private String resolve(String url) {
		if (url.startsWith("http://") || url.startsWith("https://") || host == null) {
			return url;
		}
		// One leading slash is dropped before joining, so host should end with one: host H plus
		// /files/a.apk gives H followed by files/a.apk.
		return host + (url.startsWith("/") ? url.substring(1) : url);
	}

	private static int currentVersionCode(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void toast(final Activity target, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (target == activity) {
					FoxToast.showException(target, text, Toast.LENGTH_SHORT);
				}
			}
		});
	}
}
