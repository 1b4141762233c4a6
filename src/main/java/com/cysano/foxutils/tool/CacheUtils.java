/*
 * Writes one object per private app file by Java serialization, using an application context set
 * through the constructor or setContext; without one, every save returns false.
 */
package com.cysano.foxutils.tool;

import android.content.Context;

import java.io.ObjectOutputStream;

/**
 * Keeps Serializable objects as private app files (Context.openFileOutput(name)), written with
 * Java serialization; TweetServiceImpl.loadTweetFromCache reads the tweet cache back. The freshness
 * time (cacheTime) is not kept.
 */
public class CacheUtils {

	private Context context;

	public CacheUtils() {
	}

	public CacheUtils(long cacheTime, Context context) {
		setContext(context);
	}

	/** Keeps the application context, so a shared bean holds no Activity. */
	public void setContext(Context context) {
		Context app = context == null ? null : context.getApplicationContext();
		// Falls back to the given context when it has no application context.
		this.context = app != null ? app : context;
	}

	/** Writes obj to the file name, replacing it; false when it could not be written. */
	public boolean saveObject(Object obj, String name) {
		if (context == null) {
			return false;
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(obj);
			out.flush();
			return true;
		} catch (Exception e) {
			// Removes a partly written file so a later read never meets a truncated stream; a
			// value that is not Serializable ends up here too.
			context.deleteFile(name);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
