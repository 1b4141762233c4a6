/*
 * Reads and writes one preferences file through a Context that is found lazily: a no-arg bean
 * borrows the static context left by the latest instance built with one. Every getter looks the
 * key up in getAll(), so a value stored under another type still comes back, converted through its
 * text. put picks the typed editor call from the value's runtime class and commits at once.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file: a named one (getInstances(name, context)) or the app's default
 * file ("<package>_preferences"). A bean made with the no-arg constructor uses the default file,
 * or the file of its "name" property, opened with the application context of the latest
 * instance made with a Context (AppContext makes one at start).
 */
public class SharedPreferenceUtils {

	/** The application context of the latest instance made with a Context. */
	private static Context appContext;

	private Context context;
	private String name;

	public SharedPreferenceUtils() {
	}

	/** The app's default preferences file. */
	public SharedPreferenceUtils(Context context) {
		this(context, null);
	}

	public SharedPreferenceUtils(Context context, String name) {
		Context app = context.getApplicationContext();
		// When getApplicationContext returns null the given context is kept as it is.
		this.context = app != null ? app : context;
		this.name = name;
		// The static field is written and read under the class lock, so a bean used on another
		// thread sees the latest context.
		synchronized (SharedPreferenceUtils.class) {
			appContext = this.context;
		}
	}

	public static SharedPreferenceUtils getInstances(String name, Context context) {
		return new SharedPreferenceUtils(context, name);
	}

	public void setName(String name) {
		this.name = name;
	}

	private SharedPreferences prefs() {
		Context c = context;
		// Only a bean made without a Context lands here; it falls back to the shared context and
		// throws if no instance with a Context has been made yet.
		if (c == null) {
			synchronized (SharedPreferenceUtils.class) {
				c = appContext;
			}
			if (c == null) {
				throw new IllegalStateException("no Context yet for preferences " + name);
			}
		}
		// the framework keeps one SharedPreferences object per file, so this is cheap
		return c.getSharedPreferences(name != null ? name : c.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	/** The stored value as text, whatever type it was stored as. */
	public String getString(String key, String defValue) {
		// Going through getAll rather than getString means a value stored as an int or a boolean
		// does not throw; an Integer 5 comes back as "5".
		Object value = prefs().getAll().get(key);
		return value == null ? defValue : value.toString();
	}

	public boolean getBoolean(String key, boolean defValue) {
		Object value = prefs().getAll().get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// A stored text "true" in any case gives true; any other non-null text gives false, not
		// defValue.
		return value == null ? defValue : Boolean.parseBoolean(value.toString());
	}

	/** The stored number, or 0 when missing or not a number. */
	public long getLong(String key) {
		Object value = prefs().getAll().get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			// Text is trimmed before parsing, so " 42 " gives 42; a Float such as 2.7 took the
			// Number branch above and gives 2.
			return value == null ? 0L : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/** Stores Boolean, Integer, Long and Float as themselves, anything else as its text. */
	public void put(String key, Object value) {
		SharedPreferences.Editor editor = prefs().edit();
		// A null value deletes the key, so later reads return their defaults.
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// A Double 1.5 is stored as the text "1.5"; getLong then fails to parse it and returns
			// 0.
			editor.putString(key, value.toString());
		}
		// commit writes the file on the calling thread before returning.
		editor.commit();
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public void remove(String... keys) {
		SharedPreferences.Editor editor = prefs().edit();
		// All keys go in one edit and one commit; an empty array still commits an empty edit.
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}
}
