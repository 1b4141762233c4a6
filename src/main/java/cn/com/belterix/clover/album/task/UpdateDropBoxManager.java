package cn.com.belterix.clover.album.task;

import cn.com.belterix.clover.AppContext;

import java.util.Observable;

/**
 * The drop box: tweets whose sending failed and that wait to be sent again. Keeps their number in
 * the settings (key_drop_box_count) and tells its observers each new number.
 */
public class UpdateDropBoxManager extends Observable {

	private static final String KEY_COUNT = "key_drop_box_count";
	private static UpdateDropBoxManager instance;

	public static synchronized UpdateDropBoxManager getInstance() {
		if (instance == null) {
			instance = new UpdateDropBoxManager();
		}
		return instance;
	}

	/** Counts one more tweet that failed to send. */
	public synchronized void freshDropBoxCount() {
		long count = AppContext.getSharedPreferenceUtils().getLong(KEY_COUNT) + 1;
		AppContext.getSharedPreferenceUtils().put(KEY_COUNT, count);
		setChanged();
		notifyObservers(count);
	}
}
