/*
 * Binds one conversation row per XmppMsg in the inherited list, choosing a branch by sysType:
 * letters, new applications, or everything else as a chat. The chat branch builds the unread
 * badge, which is shrunk to a dot with a mute icon when shieldStatus is 2. It also builds the
 * preview text, the avatar or group icon with its title, and the send-status icon. The preview
 * passes through ordered steps: a media-type label, a sender-name prefix for group messages, an
 * @-mention prefix, and finally a saved input draft from shared preferences. ApplyExtraBuilder
 * parses application extras JSON for the title and avatar.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.entity.ApplyExtra;
import cn.com.belterix.clover.entity.ServiceBuilder;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.MathUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

public class ConversationAdapter extends ArrayListAdapter<XmppMsg> {
	private ImageSpanUtils imageSpanUtils = new ImageSpanUtils();
	/**
	 * The avatar loader is shared app-wide, taken from AppContext rather than created per adapter.
	 */
	private BitmapManager bitmapManager = AppContext.getInstance().getBitmapManager();
	private String itemMessageMsgStr;
	private ServiceBuilder builder;
	private ApplyExtraBuilder jsonBuilder;
	private String uName;
	/**
	 * The mute icon gets its bounds set before each use, since setCompoundDrawables draws with the
	 * bounds already on the drawable.
	 */
	private Drawable muteDrawablel;
	private SharedPreferenceUtils prefer;

	public ConversationAdapter(Activity context) {
		super(context);
		itemMessageMsgStr = context.getResources().getString(R.string.view_title_friends_apply);
		builder = new ServiceBuilder();
		jsonBuilder = new ApplyExtraBuilder();
		uName = AppContext.getInstance().getHost().getName();
		muteDrawablel = context.getResources().getDrawable(R.drawable.ic_mute);
		prefer = AppContext.getSharedPreferenceUtils();
	}

	public ApplyExtraBuilder getJsonbBuilder() {
		return jsonBuilder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationHolder holder;
		if (null == convertView) {
			holder = new ConversationHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.item_interaction, null);
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.item_conversation_photo);
			holder.tvContent = (TextView) convertView.findViewById(R.id.item_conversation_content);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.item_conversation_title);
			holder.tvNewMsgCount = (TextView) convertView.findViewById(R.id.new_msg_count);
			holder.tvLatestChatDate = (TextView) convertView.findViewById(R.id.item_conversation_date);
			holder.ivArrow = (ImageView) convertView.findViewById(R.id.item_conversation_arrow);
			holder.newMsgDot = (ImageView) convertView.findViewById(R.id.new_msg_dot);
			holder.tvSendStatus = (ImageView) convertView.findViewById(R.id.msg_sendstatus_tips);
			convertView.setTag(holder);
		} else {
			holder = (ConversationHolder) convertView.getTag();
		}
		// The dot, the send status and the mute icon are cleared on every bind because only some
		// rows set them, and a recycled view must not carry them over.
		holder.newMsgDot.setVisibility(View.GONE);
		holder.tvSendStatus.setVisibility(View.GONE);
		holder.tvContent.setCompoundDrawables(null, null, null, null);
		XmppMsg pmClassify = mList.get(position);
		holder.tvLatestChatDate.setText(DateUtils.getDateToStr(pmClassify.getTranstime().getTime()));
		if (SysType.LETTER.getSysTypeValue().equals(pmClassify.getSysType())) {
			holder.ivPhoto.setImageResource(R.drawable.ic_letter);
			holder.tvTitle.setText(R.string.letter);
			holder.tvContent.setText(pmClassify.getMessage());
			// The letter row shows a dot, not a count, whenever the letter counter is above zero;
			// the message's own unread count is ignored here.
			if(XmppMsgController.letterCounter.get()>0){
				holder.newMsgDot.setVisibility(View.VISIBLE);
			}
			holder.tvNewMsgCount.setVisibility(View.GONE);
		} else
		//新申请消息
		if (SysType.NEW_APPLY.getSysTypeValue().equals(pmClassify.getSysType())) {
			// New application rows use the fixed apply title and icon and skip the preview, draft,
			// avatar and send-status steps below.
			holder.tvContent.setText(pmClassify.getMessage());
			holder.tvTitle.setText(itemMessageMsgStr);
			holder.ivPhoto.setImageResource(R.drawable.forum_class_message_icon);
			if (pmClassify.getNotread() > 0) {
				holder.tvNewMsgCount.setVisibility(View.VISIBLE);
				// a muted chat's row may have shrunk the badge to a dot
				holder.tvNewMsgCount.getLayoutParams().width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.tvNewMsgCount.getLayoutParams().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.tvNewMsgCount.setText(String.valueOf(pmClassify.getNotread()));
			} else {
				holder.tvNewMsgCount.setVisibility(View.GONE);
			}
		} else {
			if (pmClassify.getNotread() > 0) {
				holder.tvNewMsgCount.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tvNewMsgCount
						.getLayoutParams();
				// Shield status 2 marks a muted chat. The badge stays visible but loses its text
				// and is sized to a 10dp square converted to pixels, and the mute drawable is
				// shown at the end of the content line.
				if (2 == pmClassify.getShieldStatus()) {
					holder.tvNewMsgCount.setText("");
					int size = MathUtils.dip2px(mContext, 10.0F);
					params.width = size;
					params.height = size;
					muteDrawablel.setBounds(0, 0, muteDrawablel.getIntrinsicWidth(), muteDrawablel.getIntrinsicHeight());
					holder.tvContent.setCompoundDrawables(null, null, muteDrawablel, null);
				} else {
					// Restores wrap_content because a recycled row may have been shrunk by the
					// muted case above.
					params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
					params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
					holder.tvNewMsgCount.setText(pmClassify.getNotread() + "");
					holder.tvContent.setCompoundDrawables(null, null, null, null);
				}
			} else {
				holder.tvContent.setCompoundDrawables(null, null, null, null);
				holder.tvNewMsgCount.setVisibility(View.GONE);
			}
			String message = pmClassify.getMessage();
			String groupId = pmClassify.getGroupId();
			String friendId = pmClassify.getFriendid();
			String uid = pmClassify.getUserid();
			// Types 1, 2 and 3 replace the text with the picture, voice and file labels; any other
			// type keeps the message.
			switch (pmClassify.getMessageType()) {
			case 1:
				message = mContext.getString(R.string.picture);
				break;
			case 2:
				message = mContext.getString(R.string.voice);
				break;
			case 3:
				message = mContext.getString(R.string.file_);
				break;
			default:
				break;
			}
			// In a group, a non-system message (getSys() is 0) with a sender name is prefixed, so
			// "hi" from Bob becomes "Bob: hi".
			if (StringUtils.isNotBlank(groupId) && StringUtils.isNotEmpty(message)
					&& StringUtils.isNotEmpty(pmClassify.getUserName()) && 0 == pmClassify.getSys()) {
				message = pmClassify.getUserName() + ": " + message;
			}
			// isAt stays false unless the message is an unread type-0 group message that mentions
			// the host name followed by a space.
			boolean isAt = false;
			if (!StringUtils.isEmpty(message)) {
				if (message.contains("@")) {
					if (null != groupId) {
						if (pmClassify.getType() == 0) {
							// The trailing space is required. For host name Ann, "Bob: @Ann hi"
							// matches, but "@Annie" and a message ending in "@Ann" do not.
							if (message.contains("@" + uName + " ")) {
								if (pmClassify.getNotread() > 0) {
									message = mContext.getString(R.string.at_tips) + message;
									isAt = true;
								}
							}
						}
					}
				}
				imageSpanUtils.setImgTextView(holder.tvContent, message);
			}
			// A saved draft overrides the preview except on an unread mention, so the mention tip
			// stays visible.
			if(!isAt){
				// Drafts are stored under the group id joined directly to the message's user id,
				// so group "g1" and user "u9" read key "g1u9". One-to-one chats use the friend id
				// the same way.
				if (StringUtils.isNotBlank(groupId) && StringUtils.isNotBlank(prefer.getString(groupId + uid))) {
					String body = mContext.getString(R.string.chat_input_draft) + prefer.getString(groupId + uid);
					imageSpanUtils.setImgTextView(holder.tvContent, body);
				} else {
					if (StringUtils.isBlank(groupId)) {
						if (StringUtils.isNotBlank(friendId) && StringUtils.isNotBlank(prefer.getString(friendId + uid))) {
							String body = mContext.getString(R.string.chat_input_draft) + prefer.getString(friendId + uid);
							imageSpanUtils.setImgTextView(holder.tvContent, body);
						}
					}
				}
			}
			// Rows with no group id are one-to-one. An APPLY_SUCCESS row takes the other user's
			// uid and name from the parsed extras JSON. Any other row uses the trimmed friend id
			// for the avatar and the message's user name for the title.
			if (StringUtils.isEmpty(pmClassify.getGroupId())) {
				//申请成功
				if (SysType.APPLY_SUCCESS.getSysTypeValue().equals(pmClassify.getSysType())) {
					ApplyExtra parseObject = jsonBuilder.build(pmClassify.getExtras());
					bitmapManager.loadAvatarBitmap(mContext,
							Constants.buildLoadAvatarUrl(ChatAdapter.httpUtils.getHost(), parseObject.getUid()),
							parseObject.getUid(), null, holder.ivPhoto);

					holder.tvTitle.setText(parseObject.getuName());
				} else {
					bitmapManager.loadAvatarBitmap(
							mContext,
							Constants.buildLoadAvatarUrl(ChatAdapter.httpUtils.getHost(),
									builder.trimFriendId(friendId)), builder.trimFriendId(friendId),
							null, holder.ivPhoto);
					holder.tvTitle.setText(pmClassify.getUserName());
				}
			} else {
				// 群
				holder.ivPhoto.setImageResource(R.drawable.forum_group_icon);
				// The group icon is always set, but the title is replaced only when a group name
				// exists.
				if (null != pmClassify.getGroupName()) {
					holder.tvTitle.setText(pmClassify.getGroupName());
				}
			}
			// Status 1 shows the failure icon and -1 the sending icon; other values hide it, as
			// was already done at the top of the bind.
			switch (pmClassify.getSendStatus()) {
			case 1:
				holder.tvSendStatus.setImageResource(R.drawable.send_fail_nor);
				holder.tvSendStatus.setVisibility(View.VISIBLE);
				break;
			case -1:
				holder.tvSendStatus.setImageResource(R.drawable.msg_state_sending);
				holder.tvSendStatus.setVisibility(View.VISIBLE);
				break;
			default:
				holder.tvSendStatus.setVisibility(View.GONE);
				break;
			}
		}
		return convertView;
	}

	/**
	 * Turns the extras JSON of an apply-success message into an ApplyExtra through gson;
	 * getJsonbBuilder exposes the same instance.
	 */
	public class ApplyExtraBuilder extends JsonBuilder<ApplyExtra> {

		@Override
		public ApplyExtra build(String jsonString) {
			return gson.fromJson(jsonString, ApplyExtra.class);
		}

	}

	/**
	 * Caches a row's views in its tag. tvSendStatus is an ImageView despite its prefix.
	 */
	static class ConversationHolder {
		public ImageView ivPhoto;
		public TextView tvContent;
		public TextView tvTitle;
		public TextView tvNewMsgCount;
		public TextView tvLatestChatDate;
		public ImageView ivArrow;
		public ImageView newMsgDot;
		ImageView tvSendStatus;
	}

}
