/*
 * Small device helpers: the window's size in pixels taken from the default display's metrics, a
 * picture's EXIF rotation turned into degrees, and playback of an audio source on a MediaPlayer
 * the caller owns.
 */
package com.cysano.foxutils.tool;

import android.app.Activity;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;

import java.io.IOException;

public class PhoneUtils {

	public static int getWindowWidth(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	public static int getWindowHeight(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// The new metrics object is filled in place by the display, so each call reads the current
		// size.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/** The rotation (0, 90, 180 or 270) stored in a picture's EXIF data; 0 when unknown. */
	public static int readPictureDegree(String path) {
		if (path == null) {
			return 0;
		}
		try {
			// A picture without the orientation tag reads as ORIENTATION_NORMAL and so gives 0, as
			// do flipped and transposed values.
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** Plays the file or URL at path on player, from the start. */
	public static void playAudio(MediaPlayer player, String path) throws IOException {
		// reset puts a used player back to its idle state, where setDataSource is allowed again;
		// prepare is synchronous and returns once the source is ready to start.
		player.reset();
		player.setDataSource(path);
		player.prepare();
		player.start();
	}
}
