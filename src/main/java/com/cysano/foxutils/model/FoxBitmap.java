/*
 * Adds an in-memory bitmap to the media fields; because the field is transient, it is null after
 * the object is deserialized.
 */
package com.cysano.foxutils.model;

import android.graphics.Bitmap;

/** A picture; the decoded bitmap, when held, is not serialized. */
public class FoxBitmap extends FoxMedia {

	private static final long serialVersionUID = 1L;

	private transient Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
