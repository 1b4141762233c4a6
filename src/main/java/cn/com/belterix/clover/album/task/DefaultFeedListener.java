/*
 * Pairs each onFeedStart with exactly one hide: running marks an active task, and wasEnabled keeps
 * the anchor's earlier state. One lazily built PopupWindow is reused across runs. All calls touch
 * views, so they must come on the main thread, as BaseTask's callbacks do.
 */
package cn.com.belterix.clover.album.task;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

/**
 * Shows a progress spinner in the middle of the anchor view's window while a task runs, and keeps
 * the anchor disabled meanwhile so the same request is not sent twice.
 */
public class DefaultFeedListener implements BaseTask.FeedListener {
	private final View anchor;
	private PopupWindow loading;
	private boolean wasEnabled;
	private boolean running;

	public DefaultFeedListener(View anchor) {
		this.anchor = anchor;
	}

	@Override
	public void onFeedStart() {
		running = true;
		// Remembered so that an anchor which was already disabled stays disabled after the task.
		wasEnabled = anchor.isEnabled();
		anchor.setEnabled(false);
		if (loading == null) {
			ProgressBar bar = new ProgressBar(anchor.getContext());
			loading = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			loading.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			loading.setOutsideTouchable(false);
		}
		if (anchor.getWindowToken() != null) {
			loading.showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);
		} else {
			// Not attached yet: show once it is, unless the task is over by then.
			anchor.post(new Runnable() {
				@Override
				public void run() {
					// running is checked because onFeedEnd may arrive before the post runs;
					// isShowing prevents a second show.
					if (running && anchor.getWindowToken() != null && !loading.isShowing()) {
						loading.showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);
					}
				}
			});
		}
	}

	@Override
	public void onFeedError(Exception e) {
		hide();
	}

	@Override
	public void onFeedEnd() {
		hide();
	}

	private void hide() {
		// onFeedError followed by onFeedEnd both reach here. The guard restores the anchor only
		// once and ignores an end with no start.
		if (!running) {
			return;
		}
		running = false;
		anchor.setEnabled(wasEnabled);
		if (loading != null && loading.isShowing()) {
			try {
				// If dismiss fails, loading is set to null, so the next onFeedStart builds a new
				// popup.
				loading.dismiss();
			} catch (IllegalArgumentException e) {
				// The window went away with its activity; nothing left to dismiss.
				loading = null;
			}
		}
	}
}
