/*
 * Shows TagItem rows in a list dialog with a title and an optional check box, and enables or
 * disables each row and box by TagItem.isEnabled. When checkable, a tap on a box writes the
 * selection straight into the items, and in single-choice mode it first clears every other item.
 * The adapter then redraws itself so all boxes match the items. Callers read the selection from
 * getTagItems.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover_mmjy.R;

import java.util.List;

/**
 * Adapter for the rows of a list dialog. The list is used as given, so callers may change it and
 * then call notifyDataSetChanged.
 */
public class ListDialogAdapter extends BaseAdapter {

    private List<TagItem> tagItems;
    private LayoutInflater inflater;
    /** Rows show a check box bound to TagItem.isSelected. */
    private boolean checkable;
    /** With checkable, checking one row clears all others. */
    private boolean singleChoice;

    public ListDialogAdapter(List<TagItem> tagItems, boolean checkable, Context context,
            boolean singleChoice) {
        this.tagItems = tagItems;
        this.checkable = checkable;
        this.singleChoice = singleChoice;
        this.inflater = LayoutInflater.from(context);
    }

    public List<TagItem> getTagItems() {
        return tagItems;
    }

    @Override
    public int getCount() {
        return tagItems == null ? 0 : tagItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions out of range, or a missing list, give null instead of throwing, which
        // isEnabled relies on.
        if (tagItems == null || position < 0 || position >= tagItems.size()) {
            return null;
        }
        return tagItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False so that the list asks isEnabled for each row and disabled rows stay unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        TagItem item = (TagItem) getItem(position);
        return item != null && item.isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.widget_list_dialog_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.list_dialog_item_title);
            holder.check = (CheckBox) convertView.findViewById(R.id.list_dialog_item_check);
            convertView.setTag(holder);
        } else {
            // A recycled row brings its holder, so findViewById runs only once per row view.
            holder = (ViewHolder) convertView.getTag();
        }
        final TagItem item = tagItems.get(position);
        holder.title.setText(item.getTitle());
        holder.title.setEnabled(item.isEnabled());
        if (checkable) {
            holder.check.setVisibility(View.VISIBLE);
            holder.check.setOnClickListener(null);
            holder.check.setChecked(item.isSelected());
            holder.check.setEnabled(item.isEnabled());
            // A new listener is set on every bind, so it always refers to the item now shown in
            // this recycled row.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    // Single choice clears every item before this one is set. Unchecking a row in
                    // single choice clears only that row, which leaves nothing selected.
                    if (checked && singleChoice) {
                        for (TagItem other : tagItems) {
                            other.setSelected(false);
                        }
                    }
                    item.setSelected(checked);
                    // Redraws all rows so that boxes cleared by the single-choice loop show as
                    // unchecked.
                    notifyDataSetChanged();
                }
            });
        } else {
            // Without checkable, the box is hidden and its listener is never set.
            holder.check.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        CheckBox check;
    }
}
