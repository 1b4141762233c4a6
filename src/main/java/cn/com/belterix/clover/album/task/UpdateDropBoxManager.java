/*
 * A lazily made singleton Observable; freshDropBoxCount reads the size of the upload manager's
 * failed list and pushes it to every observer as an Integer.
 */
package cn.com.belterix.clover.album.task;

import cn.com.belterix.clover.AppContext;

import java.util.Observable;

/**
 * The drop box: tweets whose sending failed and that wait to be sent again (the failed list of
 * AppContext's upload manager). Tells its observers their number.
 */
public class UpdateDropBoxManager extends Observable {

	private static UpdateDropBoxManager instance;

	/**
	 * synchronized so concurrent first calls share one instance.
	 */
	public static synchronized UpdateDropBoxManager getInstance() {
		if (instance == null) {
			instance = new UpdateDropBoxManager();
		}
		return instance;
	}

	/** Tells the observers the number of tweets in the drop box, after one more failed to send. */
	public synchronized void freshDropBoxCount() {
		// Observable ignores notifyObservers unless setChanged was called first.
		setChanged();
		notifyObservers(AppContext.getInstance().getUploadManager().getFailed().size());
	}
}
