/*
 * File helpers for extension and MIME lookup, readable sizes and recursive delete. openFile opens
 * a file in another app through an ACTION_VIEW intent, using a FileProvider URI when one exists.
 * The two listener interfaces only declare download callbacks.
 */
package com.cysano.foxutils.tool;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.Locale;

public class FileUtils {

	private static final String TAG = "FoxUtils-FileUtils";

	/** Told the full length of a file when its download starts. */
	public interface OnFileDownloadListener {
		void onFileDownloading(long totalLength);
	}

	/** Told the size of each chunk as a downloaded file is written. */
	public interface OnFileSaveListener {
		void onFileSaving(long savingLength);
	}

	/** The extension without the dot, lower case; "" when there is none. */
	public static String getExt(String fileName) {
		if (fileName == null) {
			return "";
		}
		// Only a dot after the last separator counts, so "v1.2/readme" has no extension while
		// "a/Photo.JPG" gives "jpg"; a trailing dot also gives "".
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		if (dot <= slash || dot == fileName.length() - 1) {
			return "";
		}
		return fileName.substring(dot + 1).toLowerCase(Locale.US);
	}

	/** A byte count as text: 512B, 1.5KB, 2.25MB, 1.1GB. */
	public static String formatFileSize(long size) {
		// "#.##" drops trailing zeros, so 1536 gives "1.5KB" and 1048576 gives "1MB"; the decimal
		// mark follows the default locale.
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024d) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024d * 1024)) + "MB";
		}
		return df.format(size / (1024d * 1024 * 1024)) + "GB";
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because File.delete fails on a non-empty folder; their results
				// are ignored and only the top delete is reported.
				deleteFile(child);
			}
		}
		return file.delete();
	}

	public static boolean deleteFile(String path) {
		// A null path gives false, as does a missing file.
		return path != null && deleteFile(new File(path));
	}

	/** Opens a local file with an app that handles its type. */
	public static void openFile(String path, Context context) throws FileNotFoundException {
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(path);
		}
		// getMimeTypeFromExtension expects no dot and lower case, which getExt supplies.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExt(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(toUri(context, file), type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	/**
	 * A content:// URI from the app's FileProvider ("<package>.fileprovider") when the manifest
	 * declares one, which Android 7+ needs to share a file; otherwise a file:// URI.
	 */
	private static Uri toUri(Context context, File file) {
		try {
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (RuntimeException e) {
			// no provider declared for this package
			return Uri.fromFile(file);
		}
	}

	/** Like openFile, but a missing file or a missing app is only logged. */
	public static void openLocalFile(String path, Context context) {
		try {
			openFile(path, context);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "no such file: " + path);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no app opens " + path);
		}
	}
}
