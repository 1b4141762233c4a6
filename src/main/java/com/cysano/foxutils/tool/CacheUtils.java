package com.cysano.foxutils.tool;

import android.content.Context;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps Serializable objects as private app files (Context.openFileOutput(name)), written with
 * Java serialization. cacheTime is how long, in milliseconds, a saved file stays fresh for
 * readObject; 0 means it never goes stale.
 */
public class CacheUtils {

	private long cacheTime;
	private Context context;

	public CacheUtils() {
	}

	public CacheUtils(long cacheTime, Context context) {
		this.cacheTime = cacheTime;
		setContext(context);
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}

	/** Keeps the application context, so a shared bean holds no Activity. */
	public void setContext(Context context) {
		Context app = context == null ? null : context.getApplicationContext();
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

	/** The object saved under name, or null when there is none, it is stale or unreadable. */
	public Object readObject(String name) {
		if (context == null) {
			return null;
		}
		File file = context.getFileStreamPath(name);
		if (!file.exists()
				|| (cacheTime > 0 && System.currentTimeMillis() - file.lastModified() > cacheTime)) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(name));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
