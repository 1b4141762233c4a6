/*
 * Shows a plain list of strings as a full-width popup anchored to the bottom of the screen.
 * Callers set the items and a click listener, then call show. The popup is focusable and has a
 * background, so a touch outside it or Back closes it.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.com.belterix.clover_mmjy.R;

import java.util.List;

/**
 * A list of choices along the bottom of the screen; a touch outside it closes it.
 */
public class BottomPopuWindow extends PopupWindow {

    private final View anchor;
    private final ListView listView;

    public BottomPopuWindow(Context context, View anchor) {
        super(context);
        this.anchor = anchor;
        listView = new ListView(context);
        listView.setBackgroundColor(context.getResources().getColor(R.color.widgets_dialog_bg));
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus lets the popup take Back and key events.
        setFocusable(true);
        setOutsideTouchable(true);
        // A transparent background is set so that touches outside the popup and Back close it.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /** The choices, shown in this order. */
    public void setInitAdapter(List<String> items) {
        // Each string fills list_dialog_item_title in one row; the click position matches the
        // index in items.
        listView.setAdapter(new ArrayAdapter<String>(listView.getContext(), R.layout.widget_list_dialog_item,
                R.id.list_dialog_item_title, items));
    }

    public void setListViewItemListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void show() {
        // The anchor only gives the window to attach to; the popup sits at the bottom of the
        // screen with no offset.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
