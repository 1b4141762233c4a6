/*
 * A plain FrameLayout type that marks a PathMenu's home button for layouts and ZoomAnimation; it
 * adds no behaviour.
 */
package cn.dorrolor.foxui.menu.path;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The button of a PathMenu that opens and closes it; it holds the plus icon (view_main_menu_plus)
 * that PathMenu turns.
 */
public class PathHomeMenu extends FrameLayout {

	public PathHomeMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
