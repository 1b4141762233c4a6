/*
 * Static picture helpers: decode with reduced memory or screen-sized sampling, rotate, scale, clip
 * to a rounded or chat-bubble shape through a shared path mask, and write to storage. Methods that
 * make a new bitmap differ in ownership: rotateBitmap recycles its input, while zoomByWidth,
 * getRoundedCornerBitmap and getChatBitmap leave it to the caller.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/** Decode options that halve the memory of a picture (RGB_565). */
	public static BitmapFactory.Options unOomOpts() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes a pixel instead of 4 and has no alpha channel, so transparency is
		// lost.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = true;
		return opts;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		// Any multiple of 360, including -360, hands back the same bitmap untouched.
		if (bitmap == null || degree % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		// createBitmap may return the source itself; only a distinct result lets the source be
		// recycled, after which callers must not use it.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/** A new bitmap scaled to the given width, keeping the aspect ratio; the source is kept. */
	public static Bitmap zoomByWidth(Bitmap bitmap, int width) {
		if (width <= 0) {
			width = bitmap.getWidth();
		}
		// Height follows the ratio, e.g. 400x300 at width 200 gives round(300*200/400) = 150; at
		// least 1, so a very wide picture never gets height 0.
		int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// callers recycle the source, so never hand it back
		return scaled != bitmap ? scaled : bitmap.copy(bitmap.getConfig(), true);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		if (bitmap == null) {
			return null;
		}
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius,
				Path.Direction.CW);
		return clip(bitmap, path, bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * A chat picture: scaled to fit maxWidth x maxHeight and cut to a bubble whose arrow points
	 * left for an incoming message (type 0) and right for an outgoing one.
	 */
	public static Bitmap getChatBitmap(Context context, Bitmap bitmap, int type, int maxWidth,
			int maxHeight) {
		float density = context.getResources().getDisplayMetrics().density;
		// The scale is capped at 1, so small pictures are never enlarged; 800x600 into 200x200
		// gives min(0.25, 0.333) = 0.25 and a 200x150 result.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight()));
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);

		float arrow = 6 * density;
		float radius = 6 * density;
		// On a density-2 screen the arrow is 12 px deep and starts 24 px down, or a third of the
		// height for short pictures, spanning 24 px in all.
		float arrowTop = Math.min(12 * density, height / 3f);
		boolean left = type == 0;
		RectF body = left ? new RectF(arrow, 0, width, height) : new RectF(0, 0, width - arrow, height);
		Path path = new Path();
		path.addRoundRect(body, radius, radius, Path.Direction.CW);
		float edge = left ? arrow : width - arrow;
		float tip = left ? 0 : width;
		path.moveTo(edge, arrowTop);
		path.lineTo(tip, arrowTop + arrow);
		path.lineTo(edge, arrowTop + 2 * arrow);
		path.close();
		Bitmap result = clip(scaled, path, width, height);
		// createScaledBitmap can return the input when no scaling is needed, so only a distinct
		// copy is recycled and the caller's bitmap is never touched.
		if (scaled != bitmap) {
			scaled.recycle();
		}
		return result;
	}

	/** Draws bitmap into a new width x height bitmap, keeping only what lies inside path. */
	private static Bitmap clip(Bitmap bitmap, Path path, int width, int height) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Starts from fully transparent pixels so everything outside the path stays clear.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawPath(path, paint);
		// SRC_IN keeps the bitmap's pixels only where the path was already painted, which cuts out
		// the shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, width, height), paint);
		return output;
	}

	/**
	 * Writes bitmap to dir/fileName (folders made as needed): PNG for a .png name, else JPEG.
	 * False when the bitmap is null or the file could not be written.
	 */
	public static boolean persistImageToSdCard(String dir, String fileName, Bitmap bitmap) {
		if (bitmap == null || fileName == null) {
			return false;
		}
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			return false;
		}
		Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(folder, fileName));
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Decodes a local picture, sampled down so that it is not much wider or taller than the
	 * screen.
	 */
	public static Bitmap loadBitmapFromSdCard(Context context, String path)
			throws FileNotFoundException {
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int screenW = Math.max(1, context.getResources().getDisplayMetrics().widthPixels);
		int screenH = Math.max(1, context.getResources().getDisplayMetrics().heightPixels);
		int sample = 1;
		// Doubles the sample while half the image is still at least a screen wide or tall:
		// 4000x3000 on a 1080x1920 screen stops at 2, decoding about 2000x1500.
		while (bounds.outWidth / (sample * 2) >= screenW || bounds.outHeight / (sample * 2) >= screenH) {
			sample *= 2;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
