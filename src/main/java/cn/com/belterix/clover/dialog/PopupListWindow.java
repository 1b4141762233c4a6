/*
 * Wraps a ListView in a PopupWindow with a drop-down background. Callers set the adapter and the
 * click listener through it, and can change the activity window's alpha to dim what lies behind
 * the popup.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.com.belterix.clover_mmjy.R;

/** A popup menu: a list that drops down from a view; setWindowAlpha dims the screen behind it. */
public class PopupListWindow extends PopupWindow {

	private final Activity activity;
	private final ListView list;

	public PopupListWindow(Activity activity) {
		super(activity);
		this.activity = activity;
		list = new ListView(activity);
		setContentView(list);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.widgets_popup_bg));
		// Focusable and outside-touchable, so the list takes key input and a touch outside the
		// popup dismisses it.
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setAdapter(ListAdapter adapter) {
		list.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list.setOnItemClickListener(listener);
	}

	public void setWindowAlpha(float alpha) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// The alpha applies to the whole activity window, so 0.5f makes it half opaque. It stays
		// that way until another call sets it back, such as to 1f.
		params.alpha = alpha;
		activity.getWindow().setAttributes(params);
	}
}
