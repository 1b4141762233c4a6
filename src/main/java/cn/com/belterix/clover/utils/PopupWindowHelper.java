/*
 * Base for full-window popups: the constructor builds the PopupWindow around the subclass's view,
 * and show and dismiss drive it.
 */
package cn.com.belterix.clover.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup over the whole window whose content the subclass makes (getView, called once here);
 * back closes it. parent: a view of the window it shows over.
 */
public abstract class PopupWindowHelper {

	protected Context mContext;
	protected View parent;
	protected PopupWindow popupWindow;

	public PopupWindowHelper(Context context, View parent) {
		this.mContext = context;
		this.parent = parent;
		// getView runs inside this constructor, before the subclass's field initialisers and
		// constructor body, so it must not rely on subclass fields; the final true makes the popup
		// focusable.
		popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// a focusable popup closes on back only with a background
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public abstract View getView();

	public void show() {
		// Anchored at the bottom with zero offsets, and the popup fills the window because its
		// size is MATCH_PARENT both ways.
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
