/*
 * Shows a chat message's picture with CENTER_CROP, filling its bounds and cropping the overflow.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.widget.ImageView;

/** A chat message's picture: scaled to fill the size the message row gives it. */
public class ChatImageView extends ImageView {

	public ChatImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}
}
