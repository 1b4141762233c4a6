/*
 * Binds a list of XmppMsg chat messages to list rows in three kinds of layout: a chat bubble (the
 * other party's on the left, the host's own on the right), a plain system row, and a
 * group-resource row whose extras JSON is parsed into an album, file or notice extra. getView
 * picks the row kind through getItemViewType, reuses recycled rows through view holders, and
 * resets every part of a bubble for the message's content type, send status and read receipt. Long
 * presses refill the shared operationsList, record operatePosition and show one shared operations
 * dialog; its item click copies, forwards or deletes the message at that position. Taps on
 * avatars, pictures, voice, files and group rows open activities or go to the InputAcitonListener
 * set through setOnInputListener.
 */
package cn.com.belterix.clover.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.InputAcitonListener;
import cn.com.belterix.clover.common.InputAction;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.dialog.FoxListViewDialog.OnDialogDisplayListener;
import cn.com.belterix.clover.entity.BaseExtra;
import cn.com.belterix.clover.entity.GroupAlbumExtra;
import cn.com.belterix.clover.entity.GroupFileExtra;
import cn.com.belterix.clover.entity.GroupNoticeExtra;
import cn.com.belterix.clover.entity.ServiceBuilder;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.utils.download.DownLoaderProxy;
import cn.com.belterix.clover.utils.download.DownLoaderProxy.Task;
import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.ForwardActivity;
import cn.com.belterix.clover.view.GalleryView;
import cn.com.belterix.clover.view.GalleryView.GalleryType;
import cn.com.belterix.clover.view.SignatureActivity;
import cn.com.belterix.clover.widget.ChatImageView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.LinkTextView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends ArrayListAdapter<XmppMsg> implements OnClickListener {

	/**
	 * Static, so it is created once when the class loads. The httpUtils bean taken from it
	 * supplies the host used to build avatar URLs for incoming bubbles and group-resource rows.
	 */
	private static XmlBeanFactory beanFactory;
	static HttpUtils httpUtils;
	static {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml",
					AppContext.getInstance());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	/**
	 * Views of the item_chat_friend_news row, used for view type 2.
	 */
	static class SysMessageHolder {
		TextView tvDate;
		TextView tvMessage;
	}

	/**
	 * Views of the item_chat_sys_left row, used for view type 3. view is the clickable
	 * message_body; it carries the sys type and the parsed extra as tags for onClick.
	 */
	static class CusSysViewHolder {
		TextView text;
		ImageView ivIcon;
		ImageView ivPhoto;
		View view;
	}

	/**
	 * Views of the left and right bubble rows. tvReadStatus is looked up only when the host is a
	 * teacher and otherwise stays null; the read-receipt code checks for that.
	 */
	static class ChatMessageHolder {
		LinearLayout chatNewsLayout;
		TextView tvFriNews;
		LinearLayout llBalloon;
		ImageView ivPhoto;
		LinearLayout ivPictures;
		ImageView ivSendSuccess;
		ImageView ivSendFail;
		ImageView ivSending;
		LinkTextView tvWords;
		TextView tvBuinessCard;
		TextView tvCreateDate;
		TextView tvFacetime;
		LinearLayout llVoice;
		ImageView ivVoice;
		TextView tvVoice;
		TextView tvLocation;
		View ivNewVoice;
		LinearLayout chatTimeLayout;
		TextView tvReadStatus;
		TextView tvIsRead;
		TextView chatMessageName;
		LinearLayout llContent;
		View fileLayout;
		ProgressBar fileProgress;
		TextView tvFileSize;
		TextView tvFileName;
		TextView tvFileStatus;
		ImageView imageFile;
	}
	
	/**
	 * May be null. Every hand-off to it checks for null first, so without a listener those taps do
	 * nothing.
	 */
	private InputAcitonListener					mInputListener;
	/**
	 * Shared by every long-press handler and by the dialog adapter built over this same list. Each
	 * press clears and refills it, so the dialog shows the menu of the latest press. The item
	 * click reads the chosen title back from here.
	 */
	List<TagItem>								operationsList		= new ArrayList<TagItem>();
	private FoxListViewDialog 					 dialogOperater;
	ListDialogAdapter 							 adtReceiver;
	/** 操作目标 */
	int 										 operatePosition		= -1;
	
	private ClipboardManager clipboardManager;

	private String myUid;
	private String myPhotoUrl;
	private ImageSpanUtils imageSpanUtils;

	private Animation animSending;
	/**
	 * The max values bound the scaled thumbnail in loadOnePicture. The singleImage values size the
	 * placeholder before the bitmap arrives.
	 */
	private int maxPicWidth;
	private int maxPicHeight;
	private int singleImageWidth;
	private int singleImageHeight;
	private AppContext appContext;
	private ServiceBuilder builder;
	/**
	 * An ordinary message (sys 0) whose name equals this localized title is drawn as a system row
	 * instead of a bubble.
	 */
	private String applyName;

	/**
	 * Read once in the constructor. It decides whether bubble rows look up the read-status view at
	 * all.
	 */
	private boolean isTeacher;
	/**
	 * Opens a link in FleafWebView, passing the URL as both title and address. It does so only
	 * while isLinkViewClick() is true; the long-press handler clears that flag and onDialogHide
	 * sets it back. It returns true either way, so a blocked link tap is still consumed.
	 */
	private LinkTextView.OnLinkClickListener linkClickListener = new LinkTextView.OnLinkClickListener() {
		
		@Override
		public boolean onLinkClick(String url) {
			if(isLinkViewClick()) {
				Intent intent = new Intent(mContext,
						FleafWebView.class);
				intent.putExtra("key_title", url);
				intent.putExtra("key_url", url);
				mContext.startActivity(intent);
			}
			return true;
		}
	};

	/**
	 * Reads the host's id, photo URL and role flag once. A later change to the host's photo is
	 * therefore not seen by this adapter. The operations dialog is built here, before any long
	 * press can show it.
	 */
	public ChatAdapter(Activity context) {
		super(context);
		appContext = AppContext.getInstance();
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		myUid = appContext.getPreferenceValue("key_user_id");
		myPhotoUrl = appContext.getHost().getPhoto().getUrl();
		imageSpanUtils = new ImageSpanUtils(context, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames());
		// getDimensionPixelSize rounds to whole pixels. The (int) casts below truncate instead, so
		// 180.75 px becomes 180.
		maxPicWidth = context.getResources().getDimensionPixelSize(R.dimen.single_pic_max_width);
		maxPicHeight = context.getResources().getDimensionPixelSize(R.dimen.single_pic_max_heigth);
		singleImageWidth = (int)context.getResources().getDimension(R.dimen.chat_view_image_width);
		singleImageHeight = (int)context.getResources().getDimension(R.dimen.chat_view_image_height);
		
		
		initDeleteDialog();
		builder = new ServiceBuilder();
		applyName = mContext.getResources().getString(R.string.view_title_friends_apply);
		isTeacher = appContext.getHost().isTeacher();
	}


	/**
	 * ListView recycles rows by type, and every type it is given has to lie between 0 and 3.
	 * getView uses 2 for system rows, 3 for group-resource rows, 0 for left bubbles and any other
	 * value for right bubbles.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}


	/**
	 * Ordinary messages (sys 0) use their own type, except friend-apply ones, which give 2. A
	 * system message gives 3 only when its sysType is new group file, album or notice and it has
	 * extras; otherwise it gives 2. Example: a NEW_GROUP_ALBUM system message with null extras
	 * gives 2 and shows as plain text, so getCusSysMsgView never parses missing extras.
	 */
	@Override
	public int getItemViewType(int position) {
		XmppMsg msgItem = mList.get(position);
		if (msgItem == null) {
			return -1;
		} else if (msgItem.getSys() == 0) {
			if (applyName.equals(msgItem.getName())) {
				return 2;
			}
			return msgItem.getType();
		}
		else if ((SysType.NEW_GROUP_FILE.getSysTypeValue().equals(
				msgItem.getSysType())
				|| SysType.NEW_GROUP_ALBUM.getSysTypeValue().equals(
						msgItem.getSysType()) || SysType.NEW_GROUP_NOTICE
				.getSysTypeValue().equals(msgItem.getSysType()))&&msgItem.getExtras()!=null) {
			return 3;
		}
		return 2;
	}


	@Override
	public View getView(final int pos, View cview, ViewGroup parent) {
		final XmppMsg msgItem = mList.get(pos);
		// System and group-resource rows have their own holders and return early. Only bubble rows
		// go through the ChatMessageHolder code below.
		if (getItemViewType(pos) == 2) {
			return getSysMsgView(pos, cview);
		}
		else if(getItemViewType(pos) == 3){
			return getCusSysMsgView(pos, cview);
		}
		ChatMessageHolder holder;
		// A recycled view comes from the same type bucket, so its tag already holds a
		// ChatMessageHolder for the matching side. Inflating with a null parent ignores the layout
		// root's layout_* attributes.
		if (cview == null) {
			holder = new ChatMessageHolder();
			if (getItemViewType(pos) == 0) {
				cview = mContext.getLayoutInflater().inflate(
						R.layout.item_chat_left, null);
			} else {
				cview = mContext.getLayoutInflater().inflate(
						R.layout.item_chat_right, null);
			}

			holder.ivPhoto = (ImageView) cview
					.findViewById(R.id.item_chat_photo);
			holder.llBalloon = (LinearLayout) cview
					.findViewById(R.id.item_chat_message_body);
			holder.ivPictures = (LinearLayout) cview
					.findViewById(R.id.item_chat_pictures);
			holder.ivSendFail = (ImageView) cview
					.findViewById(R.id.item_chat_state_send_fail);
			holder.ivSending = (ImageView) cview
					.findViewById(R.id.item_chat_state_sending);
			holder.ivSendSuccess = (ImageView) cview
					.findViewById(R.id.item_chat_state_send_success);
			holder.tvBuinessCard = (TextView) cview
					.findViewById(R.id.item_chat_business_card);
			holder.tvCreateDate = (TextView) cview.findViewById(R.id.chat_time_mark);
			holder.tvFacetime = (TextView) cview
					.findViewById(R.id.item_chat_facetime);
			holder.tvLocation = (TextView) cview
					.findViewById(R.id.item_chat_location);
			holder.llVoice = (LinearLayout) cview
					.findViewById(R.id.item_chat_voice);
			holder.ivVoice = (ImageView) cview
					.findViewById(R.id.item_chat_voice_icon);
			holder.ivNewVoice = cview.findViewById(R.id.image_new_voice);
			holder.tvVoice = (TextView) cview
					.findViewById(R.id.item_chat_voice_length);
			holder.tvWords = (LinkTextView) cview
					.findViewById(R.id.item_chat_words);
			holder.tvIsRead = (TextView) cview
					.findViewById(R.id.item_chat_isread);
			holder.chatMessageName = (TextView)cview
					.findViewById(R.id.item_chat_message_name);
			holder.chatTimeLayout = (LinearLayout)cview
					.findViewById(R.id.time_mark_layout);
			holder.chatNewsLayout = (LinearLayout)cview
					.findViewById(R.id.item_chat_news_layout);
			holder.llContent = (LinearLayout)cview
					.findViewById(R.id.item_chat_content);
			holder.fileLayout = cview.findViewById(R.id.item_chat_file);
			holder.fileProgress = (ProgressBar) cview.findViewById(R.id.progress);
			holder.tvFileName = (TextView) cview.findViewById(R.id.tv_file_name);
			holder.tvFileSize = (TextView) cview.findViewById(R.id.tv_file_size);
			holder.tvFileStatus = (TextView) cview.findViewById(R.id.tv_file_status);
			holder.imageFile = (ImageView) cview.findViewById(R.id.image_file);
			if (isTeacher) {
				holder.tvReadStatus = (TextView) cview.findViewById(R.id.chat_read_status);
			}
			cview.setTag(holder);
		} else {
			holder = (ChatMessageHolder) cview.getTag();
		}

		// Listeners are replaced on every bind because the row may be recycled. An incoming avatar
		// opens the sender's profile with trimmed friend ids; an own avatar opens the host's
		// profile.
		holder.ivPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getItemViewType(pos) == 0) {
					seeProfile(builder.trimFriendId(msgItem.getFriendid()),
							builder.trimFriendId(msgItem.getfriendIdWithServerName()));
				}
				else {
					seeProfile(appContext.getHost().getId(), appContext.getHost().getName());
				}
			}
		});

		boolean isGroup = StringUtils.isEmpty(msgItem.getGroupId()) ? false
				: true;
		boolean isFile = false;
		// Incoming avatars load from a URL built from the friend id with the server name. Sender
		// name and long-press @mention are set only for group messages that carry a user name. The
		// else branch clears both, so a recycled row cannot keep another message's @ handler.
		if (getItemViewType(pos) == 0) {
			// 头像
			appContext.getBitmapManager().loadAvatarBitmap(appContext, Constants.buildLoadAvatarUrl(httpUtils.getHost(), msgItem.getfriendIdWithServerName()),
					builder.trimFriendId(msgItem.getUserid()), null, holder.ivPhoto);
			// 是否是群组消息
			if (!StringUtils.isEmpty(msgItem.getUserName()) && isGroup) {
				holder.chatMessageName.setVisibility(View.VISIBLE);
				holder.chatMessageName.setText(msgItem.getUserName());
				holder.ivPhoto.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (mInputListener != null) {
							mInputListener.onInputListener(InputAction.ACTION_AT_OTHER, msgItem.getUserName());
						}
						return true;
					}
				});
			}
			else {
				holder.ivPhoto.setOnLongClickListener(null);
				holder.chatMessageName.setVisibility(View.GONE);
			}
		} else {
			appContext.getBitmapManager().loadAvatarBitmap(appContext, myPhotoUrl,
					myUid, appContext.getHostRole(), holder.ivPhoto);
		}
		// Hidden for every message first. The voice case shows it again, but only for voice
		// messages with no local path.
		if (holder.ivNewVoice != null) {
			holder.ivNewVoice.setVisibility(View.GONE);
		}
		// Each case sets the visibility of every content view, not just its own. A recycled row
		// may still show the views of a different message type.
		switch (msgItem.getMessageType()) {
		case 0:// 文字
			holder.ivPictures.setVisibility(View.GONE);
			holder.tvBuinessCard.setVisibility(View.GONE);
			holder.tvFacetime.setVisibility(View.GONE);
			holder.tvLocation.setVisibility(View.GONE);
			holder.llVoice.setVisibility(View.GONE);
			holder.tvWords.setVisibility(View.VISIBLE);
			holder.fileLayout.setVisibility(View.GONE);
			holder.tvWords.setLinkText(imageSpanUtils, msgItem.getMessage());
			holder.tvWords.setOnLongClickListener(new CustomLongClickListener(msgItem.getMessageType(), pos));
			holder.tvWords.setLinkClickListener(linkClickListener);
			break;
		case 1://图片
			holder.ivPictures.setVisibility(View.VISIBLE);
			holder.tvBuinessCard.setVisibility(View.GONE);
			holder.tvFacetime.setVisibility(View.GONE);
			holder.tvLocation.setVisibility(View.GONE);
			holder.llVoice.setVisibility(View.GONE);
			holder.tvWords.setVisibility(View.GONE);
			holder.fileLayout.setVisibility(View.GONE);
			// loadOnePicture adds a new ChatImageView on every bind. Without clearing, pictures
			// would pile up in recycled rows.
			holder.ivPictures.removeAllViews();
			loadOnePicture(holder.ivPictures, msgItem);
			break;
		case 2://音频
			holder.ivPictures.setVisibility(View.GONE);
			holder.tvBuinessCard.setVisibility(View.GONE);
			holder.tvFacetime.setVisibility(View.GONE);
			holder.tvLocation.setVisibility(View.GONE);
			holder.llVoice.setVisibility(View.VISIBLE);
			holder.tvWords.setVisibility(View.GONE);
			holder.fileLayout.setVisibility(View.GONE);
			// The length is formatted by DateUtils.formatTimeLong with Calendar.MINUTE. A length
			// of zero or less hides the label.
			if (msgItem.getLength() > 0) {
				String timeLong = DateUtils.formatTimeLong(msgItem.getLength(),
						Calendar.MINUTE);
				holder.tvVoice.setVisibility(View.VISIBLE);
				holder.tvVoice.setText(timeLong);
			} else {
				holder.tvVoice.setVisibility(View.GONE);
			}

			if (holder.ivNewVoice != null&&msgItem.getLocalPath() == null) {
				holder.ivNewVoice.setVisibility(View.VISIBLE);
			}
			
			break;
		case 3://文件
			isFile = true;
			holder.ivPictures.setVisibility(View.GONE);
			holder.tvBuinessCard.setVisibility(View.GONE);
			holder.tvFacetime.setVisibility(View.GONE);
			holder.tvLocation.setVisibility(View.GONE);
			holder.llVoice.setVisibility(View.GONE);
			holder.tvWords.setVisibility(View.GONE);
			holder.fileLayout .setVisibility(View.VISIBLE);
			// Incoming file bubbles use dark text and show the download status. Own file bubbles
			// use white text and hide it.
			if (getItemViewType(pos) == 0) {
				holder.tvFileName.setTextColor(Color.BLACK);
				holder.tvFileSize.setTextColor(Color.DKGRAY);
				holder.tvFileStatus.setVisibility(View.VISIBLE);
			}
			else {
				holder.tvFileName.setTextColor(Color.WHITE);
				holder.tvFileSize.setTextColor(Color.WHITE);
				holder.tvFileStatus.setVisibility(View.GONE);
			}
			
			holder.tvFileName.setText(msgItem.getName());
			String suffix = FileUtils.getExt(msgItem.getName());
			// With no extension, the file is treated as a shared group resource chosen by sysType.
			// Document and video are tagged as new group file, group notice as new group notice,
			// and anything else as album with its parsed extra; the tap then goes to this
			// adapter's onClick.
			if (TextUtils.isEmpty(suffix)) {
				if (SysType.DOCUMENT.getSysTypeValue().equals(msgItem.getSysType())) {
					holder.imageFile.setImageResource(R.drawable.icon_upload_file);
					holder.fileLayout.setTag(R.id.systype, SysType.NEW_GROUP_FILE.getSysTypeValue());
				}
				else if (SysType.VIDEO.getSysTypeValue().equals(msgItem.getSysType())) {
					holder.imageFile.setImageResource(R.drawable.icon_upload_video);
					holder.fileLayout.setTag(R.id.systype, SysType.NEW_GROUP_FILE.getSysTypeValue());
				}
				else if (SysType.GROUP_NOTICE.getSysTypeValue().equals(msgItem.getSysType())) {
					holder.imageFile.setImageResource(R.drawable.group_notice);
					holder.fileLayout.setTag(R.id.systype, SysType.NEW_GROUP_NOTICE.getSysTypeValue());
				}
				else{
					albumBuilder.build(msgItem.getExtras());
					holder.imageFile.setImageResource(R.drawable.icon_upload_album);
					holder.fileLayout.setTag(R.id.systype,	SysType.NEW_GROUP_ALBUM.getSysTypeValue());
					BaseExtra ex = albumBuilder.build(msgItem.getExtras());
					holder.fileLayout.setTag(R.id.extra, ex);
				}
				holder.fileLayout.setOnClickListener(this);
			}
			else{
				// With an extension, the icon comes from UIhelper. A tap passes the message and
				// position to the listener with ACTION_3, then redraws the list so any change the
				// listener made shows.
				holder.imageFile.setImageBitmap(UIhelper.getFileBm(mContext, suffix));
				holder.fileLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mInputListener != null) {
							mInputListener.onInputListener(InputAction.ACTION_3,
									msgItem, pos);
						}
						notifyDataSetChanged();
					}
				});
			}
			 if(msgItem.getLength()>0){
				String fileSize = FileUtils.formatFileSize(msgItem.getLength());
				holder.tvFileSize.setText(fileSize);
				holder.tvFileSize.setVisibility(View.VISIBLE);
			}
			else{
				holder.tvFileSize.setVisibility(View.GONE);
			}
			// If the downloader has a task under this message's uuid, its progress is copied into
			// the message so each rebind shows the current value. Progress -1 or 100 hides the
			// bar; 40, for example, shows it at 40 out of 100.
			Map<String, Task> tasks = DownLoaderProxy.getDownloader(mContext).getAllTask();
			if (tasks.containsKey(msgItem.getUuid())) {
				msgItem.setProgress(tasks.get(msgItem.getUuid()).getProgress());
			}
			if(msgItem.getProgress()==-1||msgItem.getProgress()==100){
				holder.fileProgress.setVisibility(View.GONE);
			}
			else{
				holder.fileProgress.setVisibility(View.VISIBLE);
				holder.fileProgress.setMax(100);
				holder.fileProgress.setProgress(msgItem.getProgress());
			}
			// The sysType passed here decides whether the long-press menu offers forward for this
			// file.
			holder.fileLayout.setOnLongClickListener(new CustomLongClickListener(3, pos,msgItem.getSysType()));
			// The status text only depends on whether a local path is known.
			if(msgItem.getLocalPath()==null){
				holder.tvFileStatus.setText(R.string.no_download);
			}
			else{
				holder.tvFileStatus.setText(R.string.download);
			}
			break;
		default:
			break;
		}
		// The time header shows for the first row, and otherwise when DateUtils.adjustNeedUpdate
		// decides the gap from the previous message's time calls for one.
		if (adjustNeedUpdateTime(pos)) {
			holder.chatTimeLayout.setVisibility(View.VISIBLE);
			holder.tvCreateDate.setText(DateUtils.getDateToStr(msgItem.getTranstime().getTime()));
		} else {
			holder.chatTimeLayout.setVisibility(View.GONE);
		}

		switch (msgItem.getSendStatus()) {
		case -2:// 已发送
			holder.ivSending.setVisibility(View.GONE);
			holder.ivSendFail.setVisibility(View.GONE);
			holder.ivSendSuccess.setVisibility(View.GONE);
			holder.ivSending.clearAnimation();
			break;
		case -1:// 正在发送
			holder.ivSendFail.setVisibility(View.GONE);
			// The spinner shows only for non-file messages that have not reached progress 100.
			// Every sending row starts the same shared Animation from getAnimation.
			if (msgItem.getProgress()!=100&&msgItem.getMessageType()!=3) {
				holder.ivSending.setVisibility(View.VISIBLE);
				holder.ivSendSuccess.setVisibility(View.GONE);
				holder.ivSending.startAnimation(getAnimation());
			} else {
				// a recycled row may still show another message's spinner
				holder.ivSending.setVisibility(View.GONE);
				holder.ivSending.clearAnimation();
			}
			break;
		case 1:// 发送失败
			holder.ivSendFail.setVisibility(View.VISIBLE);
			// A tap on the failure icon hands the message to the listener with ACTION_2.
			holder.ivSendFail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mInputListener != null) {
						mInputListener.onInputListener(InputAction.ACTION_2,
								msgItem);
					}
				}
			});
			holder.ivSending.setVisibility(View.GONE);
			holder.ivSending.clearAnimation();
			holder.ivSendSuccess.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		holder.tvIsRead.setVisibility(View.GONE);

		// 三种消息类型的气泡布局
		if (msgItem.getMessageType() == 1) {
			holder.llBalloon.setBackgroundResource(R.drawable.transparent_rect_bg);
		}
		else{
			if (getItemViewType(pos) == 0) {
				holder.llBalloon.setBackgroundResource(R.drawable.widget_chat_balloon_left);
			} else {
				holder.llBalloon.setBackgroundResource(R.drawable.widget_chat_balloon_right);
			}
		}

		// A picture opens the gallery, and a voice message goes to the listener with ACTION_1 and
		// its position. Other types do nothing on a tap.
		holder.llBalloon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (msgItem.getMessageType()) {
				case 1:
					loadBigPictures(msgItem);
					break;
				case 2:
					if (mInputListener != null) {
						mInputListener.onInputListener(InputAction.ACTION_1,
								msgItem, pos);
					}
					break;
				default:
					break;
				}
			}
		});
		// File rows pass type 3 and the sysType so the menu can leave out forward. Other rows pass
		// their own message type.
		if(isFile){
			holder.llBalloon.setOnLongClickListener(new CustomLongClickListener(3, pos,msgItem.getSysType()));
		}
		else{
			holder.llBalloon.setOnLongClickListener(new CustomLongClickListener(msgItem.getMessageType(), pos));
		}
		// The voice icon's background is expected to be an AnimationDrawable. This runs for every
		// message type. A message not marked as playing is stopped and reset to frame 0, so a
		// recycled row does not keep animating.
		AnimationDrawable ad = (AnimationDrawable) holder.ivVoice.getBackground();
		if (msgItem.isPlayAudio()) {
			if (!ad.isRunning()) {
				ad.start();
			}
		} else {
			if (ad.isRunning()) {
				ad.stop();
				ad.selectDrawable(0);
			}
		}

		// The receipt shows only for teachers (the view is non-null), private chats (no group id)
		// and sent messages (status -2). r == 1 shows the read label; any other value shows the
		// delivered label.
		if (holder.tvReadStatus != null && msgItem.getGroupId() == null && -2 == msgItem.getSendStatus()) {
			holder.tvReadStatus.setVisibility(View.VISIBLE);
			if (1 == msgItem.getR()) {
				holder.tvReadStatus.setBackgroundResource(R.drawable.bg_chat_has_receipt);
				holder.tvReadStatus.setText(R.string.item_chat_message_read);
			}
			else {
				holder.tvReadStatus.setBackgroundResource(R.drawable.bg_chat_no_receipt);
				holder.tvReadStatus.setText(R.string.item_chat_message_reach);
			}
		}
		else if (holder.tvReadStatus != null) {
			holder.tvReadStatus.setVisibility(View.GONE);
		}
		return cview;
	}

	/**
	 * Adds a placeholder ChatImageView at the fixed single-image size, then loads the thumbnail
	 * URL with thumbPath as the file name. When the load completes, the bitmap is scaled by
	 * BitmapUtils.getChatBitmap within the max bounds, using the message type, and the view is
	 * resized to that bitmap.
	 */
	private void loadOnePicture(LinearLayout ivPictures, final XmppMsg msgItem) {
		String fileName = msgItem.getThumbPath();
		String url = msgItem.getThumb();
		ChatImageView subView = new ChatImageView(mContext);
		subView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadBigPictures(msgItem);
			}
		});
		subView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				operationsList.clear();
				operationsList.add(new TagItem(mContext.getString(R.string.view_title_tweets_relay)));
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));
				// The index is looked up from the message itself rather than from a bind-time
				// position. It gives -1 if the message is no longer in the list.
				operatePosition = mList.indexOf(msgItem);
				dialogOperater.show();
				adtReceiver.notifyDataSetChanged();
				return true;
			}
		});
		subView.setImageResource(R.drawable.half_rect_bg);
		subView.setLayoutParams(new LayoutParams(singleImageWidth, singleImageHeight));
		ivPictures.addView(subView);
		appContext.getBitmapManager().loadBitmap(url, fileName, subView,
				new DefaultBitmapLoadCallBack<ImageView>() {
					@Override
					public void onLoadCompleted(ImageView container,
							String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						Bitmap chatBitmap = BitmapUtils.getChatBitmap(mContext, bitmap,
											msgItem.getType(), maxPicWidth, maxPicHeight);
						container.setLayoutParams(new LayoutParams(
								chatBitmap.getWidth(), chatBitmap.getHeight()));
						container.setImageBitmap(chatBitmap);
					}
				});
	}

	/**
	 * Loaded lazily on first use, then reused by every sending row. One turn of the circle
	 * animation lasts 1000 ms.
	 */
	private Animation getAnimation() {
		if (animSending == null) {
			animSending = AnimationUtils.loadAnimation(mContext, R.anim.circle);
			animSending.setDuration(1000);
		}
		return animSending;
	}


	/**
	 * Keeps the message type, position and sysType from bind time. Type 0 offers copy, forward
	 * (unless in the notice version) and delete. Type 1 offers forward and delete, type 2 only
	 * delete, and type 3 delete plus forward unless sysType is video, document or picture.
	 */
	private class CustomLongClickListener implements OnLongClickListener{
		int messageType, pos;
		private String sysType;

		CustomLongClickListener(int messageType, int pos) {
			this(messageType, pos, null);
		}
		CustomLongClickListener(int messageType, int pos, String sysType) {
			this.messageType = messageType;
			this.pos = pos;
			this.sysType = sysType;
		}


		@Override
		public boolean onLongClick(View v) {
			switch (messageType) {
			case 0:
				operationsList.clear();
				operationsList.add(new TagItem(mContext.getString(R.string.copy)));
				if (!appContext.isNoticeVersion()) {
					operationsList.add(new TagItem(mContext.getString(R.string.view_title_tweets_relay)));
				}
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));
				// The list is filled and operatePosition set before show(). The dialog adapter is
				// then told the list changed so the new menu is drawn.
				operatePosition = pos;
				dialogOperater.show();
				adtReceiver.notifyDataSetChanged();
				break;
			case 1:
				operationsList.clear();
				operationsList.add(new TagItem(mContext.getString(R.string.view_title_tweets_relay)));
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));
				operatePosition = pos;
				dialogOperater.show();
				adtReceiver.notifyDataSetChanged();
				break;
			case 2:
				operationsList.clear();
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));
				operatePosition = pos;
				dialogOperater.show();
				adtReceiver.notifyDataSetChanged();
				break;
			case 3:
				operationsList.clear();
				operationsList.add(new TagItem(mContext.getString(R.string.delete)));
				if(!SysType.VIDEO.getSysTypeValue().equals(sysType)&&!SysType.DOCUMENT.getSysTypeValue().equals(sysType)&&!SysType.PICTURE.getSysTypeValue().equals(sysType)){
					operationsList.add(new TagItem(mContext.getString(R.string.view_title_tweets_relay)));
				}
				operatePosition = pos;
				dialogOperater.show();
				adtReceiver.notifyDataSetChanged();
				break;
			default:
				break;
			}
			// Link clicks are blocked while the operations dialog is open and turned back on by
			// onDialogHide. Returning true consumes the long press, so no click follows it (the
			// bubble's click would open the picture or play the voice).
			setLinkViewClick(false);
			return true;
		}
		
	}

	/**
	 * The dialog adapter wraps operationsList itself, so refilling the list and calling
	 * notifyDataSetChanged changes the menu. The chosen action is found by comparing its title
	 * with the localized strings, so the copy, forward and delete titles must stay distinct.
	 */
	private void initDeleteDialog() {
		adtReceiver = new ListDialogAdapter(operationsList, false, mContext, false);
		dialogOperater = new FoxListViewDialog(mContext,R.string.view_conversation_operation, adtReceiver);
		dialogOperater.setOnDialogDisplayListener(new OnDialogDisplayListener() {

			@Override
			public void onDialogShow() {
				dialogOperater.flush();
			}
			
			@Override
			public void onDialogHide() {
				setLinkViewClick(true);
			}
		}).setOnItemClickListener(new OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Uses the position stored by the latest long press, not the position of the
				// tapped dialog item.
				XmppMsg chatMessageItem = mList.get(operatePosition);
				String typeItem = operationsList.get(position).getTitle();
				if (mContext.getString(R.string.copy).equals(typeItem)) {
					if (clipboardManager != null) {
						// Appending "" turns a null message into the text "null" rather than
						// throwing.
						clipboardManager.setPrimaryClip(ClipData.newPlainText("Simple text", chatMessageItem.getMessage() + ""));
					}
				} else if (mContext.getString(R.string.view_title_tweets_relay).equals(typeItem)) {
					if (chatMessageItem == null) {
						return;
					}
					// Forward is allowed for text messages and for messages with a source. The
					// message is sent serialized under ForwardContent, and the current activity
					// finishes. Any other message only shows a toast.
					if ((chatMessageItem.getMessageType() == 0 || chatMessageItem.getSource() != null))
					{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("ForwardContent", chatMessageItem);
						intent.putExtras(bundle);
						intent.setClass(appContext, ForwardActivity.class);
						mContext.startActivity(intent);
						mContext.finish();
					} else {
						FoxToast.showToast(mContext, R.string.message_syn_tips, Toast.LENGTH_SHORT);
					}
				}
				else if (mContext.getString(R.string.delete).equals(typeItem)) {
					// The message is removed from the list and from the database by uuid, then the
					// list is redrawn. Its local file, if one exists, is deleted last.
					mList.remove(chatMessageItem);
					XmppDbTool.getInstance(mContext).deleteOneMessage(chatMessageItem.getUuid());
					notifyDataSetChanged();
					if (!StringUtils.isEmpty(chatMessageItem.getLocalPath())) {
						File pic = new File(chatMessageItem.getLocalPath());
						if (pic.exists()) {
							pic.delete();
						}
					}
				}
				dialogOperater.hide();
			}
		});
	}

	/**
	 * Opens SignatureActivity with the given id and name. An id equal to the string "10" opens
	 * nothing.
	 */
	private void seeProfile(String friendId, String name) {
		if(!friendId.equals("10")){
			Intent intent = new Intent();
			intent.putExtra("key_user_center_id", friendId);
			intent.putExtra(SignatureActivity.NAME, name);
			intent.setClass(mContext, SignatureActivity.class);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Shows the message's time and text. Both views are refilled on every bind.
	 */
	private View getSysMsgView(int pos, View cview) {
		SysMessageHolder holder;
		if (cview == null) {
			holder = new SysMessageHolder();
			cview = mContext.getLayoutInflater().inflate(R.layout.item_chat_friend_news, null);
			holder.tvDate = (TextView) cview.findViewById(R.id.item_chat_system_transtime);
			holder.tvMessage = (TextView) cview.findViewById(R.id.item_chat_system_message);
			cview.setTag(holder);
		} else {
			holder = (SysMessageHolder) cview.getTag();
		}
		XmppMsg xMsg = mList.get(pos);
		holder.tvDate.setText(DateUtils.getDateToStr(xMsg.getTranstime().getTime()));
		holder.tvMessage.setText(xMsg.getMessage());
		return cview;
	}
	
	private View getCusSysMsgView(int pos, View cview) {
		CusSysViewHolder holder;
		if (cview == null) {
			holder = new CusSysViewHolder();
			cview = mContext.getLayoutInflater().inflate(R.layout.item_chat_sys_left, null);
			holder.text = (TextView) cview.findViewById(R.id.tv_file_name);
			holder.ivIcon = (ImageView) cview.findViewById(R.id.image_file);
			holder.ivPhoto = (ImageView) cview.findViewById(R.id.item_chat_photo);
			holder.view = cview.findViewById(R.id.message_body);
			cview.setTag(holder);
		} else {
			holder = (CusSysViewHolder) cview.getTag();
		}
		final XmppMsg msgItem = mList.get(pos);
		holder.text.setText(msgItem.getMessage());
		
		final BaseExtra extra;
		if(SysType.NEW_GROUP_FILE.getSysTypeValue().equals(msgItem.getSysType())){
			extra = fileBuilder.build(msgItem.getExtras());
			holder.ivIcon.setImageResource(R.drawable.icon_upload_file);
		}
		else if(SysType.NEW_GROUP_ALBUM.getSysTypeValue().equals(msgItem.getSysType())){
			extra =  albumBuilder.build(msgItem.getExtras());
			holder.ivIcon.setImageResource(R.drawable.icon_upload_album);
		}
		else{
			extra = noticeBuilder.build(msgItem.getExtras());
			holder.ivIcon.setImageResource(R.drawable.group_notice);
		}
		final String fid = extra.getUid();
		final String name = extra.getName();
		holder.ivPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					seeProfile(fid,name);
			}
		});
		appContext.getBitmapManager().loadAvatarBitmap(appContext,
				Constants.buildLoadAvatarUrl(httpUtils.getHost(), fid), null, null, holder.ivPhoto);
		// The long press is gated on the message's user name but mentions the extra's name.
		if (!StringUtils.isEmpty(msgItem.getUserName())) {
			holder.ivPhoto.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mInputListener != null) {
						mInputListener.onInputListener(InputAction.ACTION_AT_OTHER, name);
					}
					return true;
				}
			});
		}
		else {
			holder.ivPhoto.setOnLongClickListener(null);
		}
		holder.view.setTag(R.id.systype, msgItem.getSysType());
		holder.view.setTag(R.id.extra, extra);
		holder.view.setOnClickListener(this);
		
		return cview;
	}
	/**
	 * Position 0 always gets a time header. Any other row compares its time with the row just
	 * above it.
	 */
	private boolean adjustNeedUpdateTime(int position) {
		if (position == 0) {
			return true;
		} else {
			XmppMsg msgItem = mList.get(position - 1);
			Date date0 = msgItem.getTranstime();
			Date date1 = mList.get(position).getTranstime();
			return DateUtils.adjustNeedUpdate(date0, date1);
		}
	}
	/**
	 * @param listener
	 *            监听消息项上的输入动作事件
	 */
	public void setOnInputListener(InputAcitonListener listener) {
		mInputListener = listener;
	}

	/**
	 * Passes the source URL and the local path so the gallery can show the chat picture in full.
	 */
	private void loadBigPictures(XmppMsg msg) {
		Intent intent = new Intent(mContext, GalleryView.class);
		intent.putExtra("key_url", msg.getSource());
		intent.putExtra("key_picture_path", msg.getLocalPath());
		intent.putExtra("key_picture_download_type", GalleryType.CHAT_PIC.toString());
		mContext.startActivity(intent);
		
	}
	/**
	 * item_chat_file falls through to message_body: both kinds of row set the systype tag before
	 * registering this listener. New group file jumps to the group files, and album jumps with the
	 * stored extra. Any other tag, group notice included, jumps to the notices.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	
		case R.id.item_chat_file:
			
		case R.id.message_body:
			if (mInputListener != null) {
				String sysType = v.getTag(R.id.systype).toString();
				if(SysType.NEW_GROUP_FILE.getSysTypeValue().equals(sysType)){
					mInputListener.onInputListener(InputAction.ACTION_JUMP_GROUP_FILE);
				}
				else if(SysType.NEW_GROUP_ALBUM.getSysTypeValue().equals(sysType)){
					
					mInputListener.onInputListener(InputAction.ACTION_JUMP_GROUP_ALBUM,v.getTag(R.id.extra));
				}
				else{
					mInputListener.onInputListener(InputAction.ACTION_JUMP_GROUP_NOTICE);
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * One parser per extra kind. Each turns a message's extras JSON into a concrete extra with the
	 * gson inherited from JsonBuilder.
	 */
	private AlbumExtraBuilder albumBuilder = new AlbumExtraBuilder();
	private FileExtraBuilder fileBuilder = new FileExtraBuilder();
	private NoticeExtraBuilder noticeBuilder = new NoticeExtraBuilder();
	private class AlbumExtraBuilder extends JsonBuilder<GroupAlbumExtra>{

		@Override
		public GroupAlbumExtra build(String json) {
			return gson.fromJson(json, GroupAlbumExtra.class);
		}
		
	}
	private class FileExtraBuilder extends JsonBuilder<GroupFileExtra>{

		@Override
		public GroupFileExtra build(String json) {
			return gson.fromJson(json, GroupFileExtra.class);
		}
		
	}
	private class NoticeExtraBuilder extends JsonBuilder<GroupNoticeExtra>{

		@Override
		public GroupNoticeExtra build(String json) {
			return gson.fromJson(json, GroupNoticeExtra.class);
		}
		
	}

}
