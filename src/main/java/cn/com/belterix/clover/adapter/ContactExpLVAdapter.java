/*
 * Drives a two-level contact list in which each ContactGroup is a header row and its User list
 * supplies the child rows. The constructor and update() hold the group list and never leave it
 * null. getGroupView and getChildView inflate or recycle rows through holder objects and redraw
 * them from the model on each bind. When viewFlag is one of the three group flags, rows show
 * checkboxes whose clicks are passed to an OnRefreshCheckedListener, and group headers show
 * "checked/total" counts. With a null flag and a teacher host, child rows offer call and SMS
 * buttons instead, and tapping any avatar opens SignatureActivity for that user.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.utils.SimUtils;
import cn.com.belterix.clover.view.SignatureActivity;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;

import java.util.ArrayList;
import java.util.List;

public class ContactExpLVAdapter extends BaseExpandableListAdapter {

	/**
	 * Created once per adapter from the photo_default drawable and shared by every child row for
	 * avatar loading.
	 */
	private BitmapManager bitmapManager;
	private List<ContactGroup> groupList;
	private Context ctx;
	private LayoutInflater inflater;

	/**
	 * Prefix for avatar URLs: getChildView appends "account/<id>/avatar", so for user 42 it
	 * requests baseUrl + "account/42/avatar".
	 */
	private String baseUrl;
	/**
	 * Scratch value shared by all child checkbox clicks. Each click overwrites it with the inverse
	 * of that user's current isChecked() before passing it to the listener.
	 */
	private boolean isChecked = false;
	private OnRefreshCheckedListener mRefreshCheckedListener;
	/**
	 * Chooses the row behaviour. "group_view", "group_info_view" and "group_members_view" enable
	 * selection checkboxes, while null enables the call and SMS buttons for teacher hosts.
	 */
	private String viewFlag;

	public OnRefreshCheckedListener getmRefreshCheckedListener() {
		return mRefreshCheckedListener;
	}

	public void setmRefreshCheckedListener(OnRefreshCheckedListener mRefreshCheckedListener) {
		this.mRefreshCheckedListener = mRefreshCheckedListener;
	}

	/**
	 * A null list is swapped for an empty one so getGroupCount() returns 0 instead of throwing.
	 */
	public ContactExpLVAdapter(List<ContactGroup> groupList, Context context, String baseUrl, String viewFlag) {
		if (groupList != null) {
			this.groupList = groupList;
		} else {
			this.groupList = new ArrayList<ContactGroup>();
		}

		this.viewFlag = viewFlag;

		this.baseUrl = baseUrl;

		ctx = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_default));
	}

	/**
	 * Replaces the whole list rather than merging and redraws; null again becomes an empty list.
	 */
	public void update(List<ContactGroup> groupList) {
		if (groupList != null) {
			this.groupList = groupList;
		} else {
			this.groupList = new ArrayList<ContactGroup>(0);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, and hasStableIds() reports false to match.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose user list is null reports no children rather than failing.
		return groupList.get(groupPosition).getList() != null ? groupList.get(groupPosition).getList().size() : 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ViewChildHolder holder;
		// A new row is inflated only when the list has no view to recycle. The holder stored in
		// the tag saves repeated findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_conversation_contact_child, null);
			holder = new ViewChildHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.view_item_contact_child_tv);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.view_item_contact_child_icon);
			holder.cbSelected = (CheckBox) convertView.findViewById(R.id.cb_user_selected);
			holder.ivCallTelephone = (ImageView) convertView.findViewById(R.id.call_telephone_iv);
			holder.ivSendSMS = (ImageView) convertView.findViewById(R.id.send_sms_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewChildHolder) convertView.getTag();
		}

		// id, role and name are captured as finals so the avatar click listener below opens the
		// profile of the user bound here.
		final String id = groupList.get(groupPosition).getList().get(childPosition).getUserId() + "";
		final String role = groupList.get(groupPosition).getList().get(childPosition).getRole();
		final String name = groupList.get(groupPosition).getList().get(childPosition).getName();

		holder.ivIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				seeProfile(id, role, name);
			}
		});
		bitmapManager.loadAvatarBitmap(ctx, baseUrl + "account/" + id + "/avatar", id, role,
				holder.ivIcon);

		holder.tvName.setText(groupList.get(groupPosition).getList().get(childPosition).getName());

		// The call and SMS buttons are hidden on every bind and re-shown only in the teacher
		// branch below, so recycled rows never keep them.
		holder.ivCallTelephone.setVisibility(View.GONE);

		holder.ivSendSMS.setVisibility(View.GONE);

		//当进入群组修改界面时
		if (viewFlag != null
				&& ("group_view".equals(viewFlag) || "group_info_view".equals(viewFlag) || "group_members_view".equals(viewFlag))
				&& !"system".equals(role)) {
			// Reached only for the three group flags and a role other than "system". The box state
			// is reset from the user's isChecked() on each bind because the view may be recycled.
			holder.cbSelected.setVisibility(View.VISIBLE);
			//默认显示选中状态
			if (groupList.get(groupPosition).getList().get(childPosition).isChecked()) {

				holder.cbSelected.setChecked(true);
			} else {

				holder.cbSelected.setChecked(false);
			}

			holder.cbSelected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The model is not changed here. The requested state, the inverse of
					// isChecked(), is only reported to the listener, so with no listener set the
					// user's checked flag stays as it was.
					if (groupList.get(groupPosition).getList().get(childPosition).isChecked()) {
						isChecked = false;
					} else {
						isChecked = true;
					}
					
					if (mRefreshCheckedListener != null) {
						mRefreshCheckedListener.refreshChecked(isChecked, groupPosition, childPosition);
					}
				}
			});

			//false时可选中，true时不可选中
			if (groupList.get(groupPosition).getList().get(childPosition).isHas()) {
				// A user whose isHas() is true gets the disabled look and cannot be toggled, yet
				// getCheckCount still counts that user as selected.
				holder.cbSelected.setBackgroundResource(R.drawable.forum_members_checker_enable);
				holder.cbSelected.setEnabled(false);
			} else {
				holder.cbSelected.setBackgroundResource(R.drawable.forum_members_selected);
				holder.cbSelected.setEnabled(true);
			}
		} else if ("system".equals(role)) {
			//如果是系统消息
			holder.cbSelected.setVisibility(View.GONE);
		} else if (viewFlag == null) {
			//当进入一对一聊天
			holder.cbSelected.setVisibility(View.GONE);

			//如果是老师才显示选项
			if (AppContext.getInstance().getHost().isTeacher()) {

				// The two buttons appear only when viewFlag is null, the role is not "system" and
				// the host is a teacher.
				holder.ivCallTelephone.setVisibility(View.VISIBLE);

				holder.ivSendSMS.setVisibility(View.VISIBLE);

				final String telephone = groupList.get(groupPosition).getList().get(childPosition).getMobile();
				// A null, empty or blank number counts as missing, and both buttons then show the
				// not-found warning instead of launching anything.
				final boolean hasTelephone = StringUtils.isBlank(telephone) ? false : true;
				holder.ivCallTelephone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (hasTelephone) {
							boolean isSimCanUse = SimUtils.isCanUseSim(ctx);
							// The dial screen opens only if SimUtils reports a usable SIM.
							// ACTION_DIAL fills in the number without placing the call.
							if (isSimCanUse) {
								//拨打电话
								ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone)));
							} else {
								FoxToast.showWarning(ctx, ctx.getString(R.string.warn_simcard_not_available), Toast.LENGTH_SHORT);
							}
						} else {
							FoxToast.showWarning(ctx, ctx.getString(R.string.warn_telephone_number_not_found), Toast.LENGTH_SHORT);
						}
					}
				});

				holder.ivSendSMS.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (hasTelephone) {
							boolean isSimCanUse = SimUtils.isCanUseSim(ctx);
							if (isSimCanUse) {
								//发送短信
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + telephone));
								// The number goes both in the smsto: URI and in the "address"
								// extra, with an empty "sms_body" so the composer opens blank.
								intent.putExtra("address", telephone);
								intent.putExtra("sms_body", "");
								ctx.startActivity(intent);
							} else {
								FoxToast.showWarning(ctx, ctx.getString(R.string.warn_simcard_not_available), Toast.LENGTH_SHORT);
							}
						} else {
							FoxToast.showWarning(ctx, ctx.getString(R.string.warn_telephone_number_not_found), Toast.LENGTH_SHORT);
						}
					}
				});
			}
		}
		return convertView;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewGroupHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_conversation_contact_group, null);
			holder = new ViewGroupHolder();
			holder.ivTag = (ImageView) convertView.findViewById(R.id.view_item_contact_group_iv);
			holder.tvName = (TextView) convertView.findViewById(R.id.view_item_contact_group_tv);
			holder.tvNum = (TextView) convertView.findViewById(R.id.view_item_contact_group_nums);
			holder.cbAllSelected = (CheckBox) convertView.findViewById(R.id.cb_all_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewGroupHolder) convertView.getTag();
		}

		holder.tvName.setText(groupList.get(groupPosition).getName());

		List<User> userList = groupList.get(groupPosition).getList();
		if (null != userList) {
			// Shows the plain member count. In the group modes it is overwritten below with a
			// checked/total value.
			holder.tvNum.setText(String.valueOf(userList.size()));
		} else {
			holder.tvNum.setText("0");
		}
		if (isExpanded) {
			holder.ivTag.setBackgroundResource(R.drawable.icon_conversion_contacts_bottem);
		} else {
			holder.ivTag.setBackgroundResource(R.drawable.icon_conversion_contacts_right);
		}

		// The header box follows the group's own checked flag, not the states of its members.
		if (groupList.get(groupPosition).isChecked()) {
			holder.cbAllSelected.setChecked(true);
		} else {
			holder.cbAllSelected.setChecked(false);
		}

		if (viewFlag != null
				&& ("group_view".equals(viewFlag) || "group_info_view".equals(viewFlag) || "group_members_view".equals(viewFlag))) {
			holder.cbAllSelected.setVisibility(View.VISIBLE);
			// getCheckCount counts members that are checked or have isHas() set, so a group of 5
			// with 2 checked and 1 isHas shows "3/5".
			holder.tvNum.setText(getCheckCount(userList) + "/"
					+ (userList != null ? userList.size() : 0));
			holder.cbAllSelected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A click flips the group flag, and unchecking also zeroes its checked count.
					// Members are not touched here; only the listener hears about the change.
					// notifyDataSetChanged() then redraws headers and rows so counts reflect
					// whatever the listener changed.
					if (groupList.get(groupPosition).isChecked()) {
						((CheckBox) v).setChecked(false);
						groupList.get(groupPosition).setChecked(false);
						groupList.get(groupPosition).setCheckedCount(0);

						if (mRefreshCheckedListener != null) {
							mRefreshCheckedListener.refreshAllChecked(false, groupPosition);
						}
					} else {
						((CheckBox) v).setChecked(true);
						groupList.get(groupPosition).setChecked(true);

						if (mRefreshCheckedListener != null) {
							mRefreshCheckedListener.refreshAllChecked(true, groupPosition);
						}
					}
					notifyDataSetChanged();
				}
			});
		} else {
			holder.cbAllSelected.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * A null list yields 0, matching the "0" total shown for such groups.
	 */
	private int getCheckCount(List<User> userList) {
		if (userList == null) {
			return 0;
		}

		int checkCount = 0;

		for (User user : userList) {
			if (user.isChecked() || user.isHas()) {
				checkCount++;
			}
		}
		return checkCount;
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
		return false;
	}

	/**
	 * Holders cache a row's views and are stored in that row's tag.
	 */
	static class ViewGroupHolder {
		public ImageView ivTag;
		public TextView tvName;
		public TextView tvNum;
		public CheckBox cbAllSelected;
	}

	static class ViewChildHolder {
		public TextView tvName;
		public ImageView ivIcon;
		public CheckBox cbSelected;
		public ImageView ivCallTelephone;
		public ImageView ivSendSMS;
	}

	/**
	 * Opens SignatureActivity for one contact, passing the id under "key_user_center_id" along
	 * with role, name and CONTACT set to true.
	 */
	private void seeProfile(String uid, String role, String name) {
		final Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.putExtra(SignatureActivity.NAME, name);
		intent.putExtra(SignatureActivity.CONTACT, true);
		intent.setClass(ctx, SignatureActivity.class);
		ctx.startActivity(intent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row is selectable, so the list's child click events fire for every contact.
		return true;
	}
	
	/**
	 * 成员全选回调接口
	 */
	public interface OnRefreshCheckedListener {
		
		/**
		 * refreshAllChecked receives the group's new flag after the adapter has already set it.
		 * refreshChecked receives the requested member state, which the adapter has not applied.
		 */
		public void refreshAllChecked(boolean isChecked, int groupPosition);
		
		public void refreshChecked(boolean isChected, int groupPosition, int childPosition);
	}
}
