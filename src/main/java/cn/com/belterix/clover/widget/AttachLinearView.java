/*
 * Turns a list of homework attachments into tappable text rows in the given layout and fetches an
 * attachment's file when its row is tapped. At most one fetch runs at a time: a new tap cancels
 * the one under way. Files already on disk are reused rather than fetched again. The fetch runs on
 * the app executor and tells the screen's handler to show and hide its loading dialog. The result
 * is handed back through the same handler, which opens the file or plays it.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkAttachDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A homework work's attachments as rows of a layout: an icon of its kind, its name and size. A
 * tap fetches the file (once; the screen's loading dialog shows meanwhile, through the screen's
 * handler) and opens it with an outside app, or plays it when it is a voice.
 */
public class AttachLinearView {

	/** What the screen's handler is told while a file is fetched. */
	static final int SHOW_LOADING = -1000;
	/**
	 * Sent when a fetch finishes, or when interrupt is called with notify set.
	 */
	static final int HIDE_LOADING = -1001;

	private final Context context;
	private final Handler handler;
	private final List<HomeWorkAttachDTO> attaches;
	private final LinearLayout layout;
	private Activity activity;
	/**
	 * The fetch under way, or null; only one is kept at a time.
	 */
	private Future<?> fetching;
	private MediaPlayer player;

	public AttachLinearView(Context context, Handler handler, List<HomeWorkAttachDTO> attaches, LinearLayout layout) {
		this.context = context;
		this.handler = handler;
		this.attaches = attaches;
		this.layout = layout;
	}

	/** A row for each attachment; httpUtils' host leads their server paths. */
	public void create(HttpUtils httpUtils, int iconSize) {
		// Clearing first lets create be called again, for example with a new host, without
		// doubling the rows.
		layout.removeAllViews();
		if (attaches == null) {
			return;
		}
		for (final HomeWorkAttachDTO attach : attaches) {
			TextView row = new TextView(context);
			row.setText(attach.getName() + "  " + FileUtils.formatFileSize(attach.getSize()));
			row.setGravity(Gravity.CENTER_VERTICAL);
			// Sizes derive from iconSize; for 48 the icon gap is 12 and each row is 72 high.
			row.setCompoundDrawablePadding(iconSize / 4);
			Drawable icon = context.getResources().getDrawable(isVoice(attach) ? R.drawable.ic_tweet_voice_play
					: R.drawable.file_icon_unknow);
			icon.setBounds(0, 0, iconSize, iconSize);
			row.setCompoundDrawables(icon, null, null, null);
			// Absolute URLs are kept as they are; any other URL is treated as a server path and
			// prefixed with the host.
			final String url = attach.getUrl().startsWith("http") ? attach.getUrl() : httpUtils.getHost() + attach.getUrl();
			row.setOnClickListener(v -> fetch(attach, url));
			layout.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, iconSize * 3 / 2);
		}
	}

	/** The screen that opens the fetched files. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Stops the fetching under way (its partial file goes); notify also has the loading hidden. */
	public void interrupt(boolean notify) {
		if (fetching != null) {
			fetching.cancel(true);
			fetching = null;
		}
		if (notify) {
			handler.sendEmptyMessage(HIDE_LOADING);
		}
	}

	public void stopAudio() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private static boolean isVoice(HomeWorkAttachDTO attach) {
		return "voice".equals(attach.getType());
	}

	private void fetch(final HomeWorkAttachDTO attach, final String url) {
		// notify is false because SHOW_LOADING is sent right after, so the dialog should stay up
		// for the new fetch.
		interrupt(false);
		// The id prefix keeps two attachments with the same name apart. A stored file with that
		// name counts as already fetched.
		final File file = new File(isVoice(attach) ? Constants.buildAudioPath() : Constants.buildFilePath(),
				attach.getId() + "-" + attach.getName());
		handler.sendEmptyMessage(SHOW_LOADING);
		fetching = AppContext.getInstance().getExecutor().subit(() -> {
			boolean fetched;
			try {
				// An existing file short-circuits the download; a thrown IOException counts the
				// same as a failed fetch.
				fetched = file.isFile() || MediaDownloadManager.fetch(url, file, null, null);
			} catch (IOException e) {
				fetched = false;
			}
			// A cancelled fetch sends nothing further; whoever cancelled it chose through notify
			// whether to hide the loading dialog.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			handler.sendEmptyMessage(HIDE_LOADING);
			final boolean done = fetched;
			// Opening is posted to the handler, so the MediaPlayer and the toasts are used on the
			// handler's thread rather than on the executor's.
			handler.post(() -> open(attach, file, done));
		});
	}

	private void open(HomeWorkAttachDTO attach, File file, boolean fetched) {
		if (!fetched) {
			FoxToast.showWarning(context, R.string.ex_network_error, Toast.LENGTH_SHORT);
		} else if (isVoice(attach)) {
			// Any earlier voice is released first, so only one plays at a time.
			stopAudio();
			player = new MediaPlayer();
			try {
				player.setDataSource(file.getPath());
				player.prepare();
				player.start();
			} catch (IOException | RuntimeException e) {
				// A player that failed to prepare or start is released, and player is set back to
				// null.
				stopAudio();
				FoxToast.showWarning(context, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
			}
		} else {
			try {
				// Uses the activity given by setActivity; it must be set before a non-voice
				// attachment is tapped.
				FileUtils.openFile(file.getPath(), activity);
			} catch (IOException | RuntimeException e) {
				FoxToast.showWarning(context, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
			}
		}
	}
}
