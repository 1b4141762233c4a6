/*
 * Feeds an expandable list of notice recipients. Each group is a ClassNoticeGroup whose child rows
 * are its ClassNoticeReceiver list, drawn with a name, an avatar and a checkbox. Group rows show a
 * checked/total count and a select-all checkbox, and child rows show each receiver's stored
 * checked state. Clicks on either kind of checkbox are reported through OnRefreshCheckedListener;
 * the adapter changes the model itself only for select-all. update swaps in a new group list and
 * redraws, and list positions serve directly as ids.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ClassNoticeGroup;
import cn.com.belterix.clover.model.ClassNoticeReceiver;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.media.BitmapManager;

import java.util.ArrayList;
import java.util.List;

public class NoticeContactExpLVAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private BitmapManager bitmapManager;
	private Context ctx;

	private List<ClassNoticeGroup> groupList;
	private String viewFlag;
	private String baseUrl;
	/**
	 * Format string from resources that getGroupView fills with two strings: the group's checked
	 * count first, then its receiver total.
	 */
	private String countStr;
	/**
	 * Holds only the value computed by the most recent child-checkbox click, just before it is
	 * passed to the listener; it carries no per-row state.
	 */
	private boolean isChecked;

	/**
	 * May be null, in which case clicks reach no one and only the select-all model updates below
	 * take effect.
	 */
	private OnRefreshCheckedListener mRefreshCheckedListener;

	public OnRefreshCheckedListener getmRefreshCheckedListener() {
		return mRefreshCheckedListener;
	}

	public void setmRefreshCheckedListener(OnRefreshCheckedListener mRefreshCheckedListener) {
		this.mRefreshCheckedListener = mRefreshCheckedListener;
	}

	/**
	 * A null groupList becomes an empty list, so getGroupCount returns 0 instead of throwing; a
	 * given list is kept by reference. The context must be non-null because resources and the
	 * inflater are read from it here.
	 */
	public NoticeContactExpLVAdapter(List<ClassNoticeGroup> groupList, final Context context, String baseUrl , String viewFlag) {
		if (null != groupList) {
			this.groupList = groupList;
		} else {
			this.groupList = new ArrayList<ClassNoticeGroup>();
		}
		this.viewFlag = viewFlag;
		this.baseUrl = baseUrl;
		this.ctx = context;
		this.countStr = ctx.getResources().getString(R.string.notice_constants_count);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bitmapManager = AppContext.getInstance().getBitmapManager();
	}

	/**
	 * Applies the same null rule as the constructor, then redraws the whole list.
	 */
	public void update(List<ClassNoticeGroup> data) {
		if (data != null) {
			this.groupList = data;
		} else {
			this.groupList = new ArrayList<ClassNoticeGroup>();
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Requires the group's receiver list to be non-null; getChildrenCount reports 0 for groups
		// without one, so the list does not ask for their children.
		return groupList.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupList.get(groupPosition).getList() != null ? groupList.get(groupPosition).getList().size() : 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final ViewChildHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_notice_conversation_contact_child, null);
			holder = new ViewChildHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.view_item_contact_child_tv);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.view_item_contact_child_icon);
			holder.cbSelected = (CheckBox) convertView.findViewById(R.id.cb_user_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewChildHolder) convertView.getTag();
		}

		// The receiver id becomes a string cut to the text after its last colon, e.g. "u:1024"
		// gives "1024". With no colon, lastIndexOf gives -1, so the whole string is kept. That
		// suffix builds the avatar URL and is passed to loadAvatarBitmap as well.
		String id = groupList.get(groupPosition).getList().get(childPosition).getId() + "";
		id = id.substring(id.lastIndexOf(":") + 1);

		bitmapManager.loadAvatarBitmap(ctx, Constants.buildLoadAvatarUrl(baseUrl, id), id, "", holder.ivIcon);
		holder.tvName.setText(groupList.get(groupPosition).getList().get(childPosition).getName());
		// Set on every bind because recycled rows keep the previous receiver's checkbox state.
		if (groupList.get(groupPosition).getList().get(childPosition).isChecked()) {
			holder.cbSelected.setChecked(true);
		} else {
			holder.cbSelected.setChecked(false);
		}
		// The click inverts the receiver's stored flag and reports the result with both positions.
		// The receiver object and any redraw are left to the listener, so without one the box
		// toggles on screen while the model stays unchanged.
		holder.cbSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groupList.get(groupPosition).getList().get(childPosition).isChecked()) {
					isChecked = false;
				} else {
					isChecked = true;
				}
				if (null != mRefreshCheckedListener) {
					mRefreshCheckedListener.refreshChecked(isChecked, groupPosition, childPosition);
				}
			}
		});

		return convertView;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewGroupHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_notice_conversation_contact_group, null);
			holder = new ViewGroupHolder();
			holder.ivTag = (ImageView) convertView.findViewById(R.id.view_item_contact_group_iv);
			holder.tvName = (TextView) convertView.findViewById(R.id.view_item_contact_group_tv);
			holder.tvNum = (TextView) convertView.findViewById(R.id.view_item_contact_group_nums);
			holder.chechAll = (CheckBox) convertView.findViewById(R.id.view_item_contact_check_all);
			convertView.setTag(holder);
		} else {
			holder = (ViewGroupHolder) convertView.getTag();
		}

		holder.tvName.setText(groupList.get(groupPosition).getName());

		List<ClassNoticeReceiver> userList = groupList.get(groupPosition).getList();
		if (null != userList) {
			// Example: 3 checked of 10 receivers fills countStr with "3" and "10". A group with no
			// receivers disables select-all, since there is nothing to select.
			holder.tvNum.setText(String.format(countStr, groupList.get(groupPosition).getCheckedCount() + "", String.valueOf(userList.size())));
			if (userList.size() == 0) {
				holder.chechAll.setEnabled(false);
			} else {
				holder.chechAll.setEnabled(true);
			}
		} else {
			holder.chechAll.setEnabled(false);
			holder.tvNum.setText(String.format(countStr, "0", "0"));
		}
		// The arrow icon follows expansion: the bottom icon when the group is open, the right icon
		// when it is closed.
		if (isExpanded) {
			holder.ivTag.setBackgroundResource(R.drawable.icon_conversion_contacts_bottem);
		} else {
			holder.ivTag.setBackgroundResource(R.drawable.icon_conversion_contacts_right);
		}

		if (groupList.get(groupPosition).isChecked()) {
			holder.chechAll.setChecked(true);
		} else {
			holder.chechAll.setChecked(false);
		}

		// Select-all toggles from the group's stored flag, not from the box's own state.
		// Unchecking also zeroes checkedCount, while checking sets no count here.
		// notifyDataSetChanged then redraws headers and children with the new values.
		holder.chechAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groupList.get(groupPosition).isChecked()) {
					((CheckBox) v).setChecked(false);
					groupList.get(groupPosition).setChecked(false);
					groupList.get(groupPosition).setCheckedCount(0);

					if (null != mRefreshCheckedListener) {
						mRefreshCheckedListener.refreshAllChecked(false, groupPosition);
					}
				} else {
					((CheckBox) v).setChecked(true);
					groupList.get(groupPosition).setChecked(true);

					if (null != mRefreshCheckedListener) {
						mRefreshCheckedListener.refreshAllChecked(true, groupPosition);
					}
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class ViewGroupHolder {
		public TextView tvName;
		public ImageView ivTag;
		public CheckBox chechAll;
		public TextView tvNum;
	}

	static class ViewChildHolder {
		public TextView tvName;
		public ImageView ivIcon;
		public CheckBox cbSelected;
	}
	
	/**
	 * refreshAllChecked fires after the group flag is already updated. refreshChecked fires with
	 * the new desired state before anything in the model changes.
	 */
	public interface OnRefreshCheckedListener{
		/**
		 * 全选的时候刷新选中账号
		 */
		void refreshAllChecked(boolean isChecked,int groupPosition);
		
		/**
		 * 点击选中账号刷新选中人数
		 */
		void refreshChecked(boolean isChecked,int groupPosition , int childPosition);
	}

}
