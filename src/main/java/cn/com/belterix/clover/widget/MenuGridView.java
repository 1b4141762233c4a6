/*
 * Lets a grid react to a tap on its empty space, outside every item, through an optional listener.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/** A grid that tells its listener of a tap that lands on no item (its empty space). */
public class MenuGridView extends GridView {

	public interface OnSpaceClickListener {
		/** Whether the tap is consumed. */
		boolean onSpaceClick();
	}

	private OnSpaceClickListener onSpaceClickListener;

	public MenuGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSpaceClickListener(OnSpaceClickListener listener) {
		this.onSpaceClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only the lift of the finger counts, judged by where it lifts: pressing on an item and
		// lifting on empty space still counts. If the listener returns false, the grid handles the
		// event as usual.
		if (onSpaceClickListener != null && ev.getActionMasked() == MotionEvent.ACTION_UP
				&& pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION
				&& onSpaceClickListener.onSpaceClick()) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
