/*
 * Shows the files submitted to one activity, either as a paged list or as a single result list,
 * and lets the user download, open, praise and delete them. Every network reply arrives as a
 * message on mHandler, which changes mFileList and calls changeUI to redraw the adapter. Download
 * progress follows the same path: mObserver turns each RemoteManager status change into a
 * DOWNLOAD_BACK message. mCurrentIndex is shared state: a long-press or a praise tap sets it, and
 * the delete and praise replies use it. The observer is registered in onResume and the receiver in
 * initData; onDestroy removes both.
 */
package cn.com.belterix.clover.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.bean.CheckSucceedBean;
import cn.com.belterix.clover.bean.OpusListBean;
import cn.com.belterix.clover.bean.OpusPraise;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.manager.dto.AttachmentDTO;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.dto.WeiKeDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.net.impl.ActivityNetImpl;
import cn.com.belterix.clover.utils.ActivityConstant;
import cn.com.belterix.clover.utils.ViewHolderUtil;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemotoObserver;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.widget.ClassFilePopupWindow;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Attachment.Type;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 类描述 ：作品列表界面
 */
public class OpusActivity extends FoxIocActivity implements
		View.OnClickListener {

	/**
	 * Action this screen listens for. The receiver resets the file whose id is in the ID extra to
	 * status 0, so tapping it starts a new download.
	 */
	public static final String CLASS_FILE_BROADCAST_ACTION = "class_file_broadcast_action";
	public static final String ID = "file_id";
	/**
	 * Page size sent as "limit". The handler also compares each page's row count with it to detect
	 * the last page.
	 */
	private final int OPUS_LIMIT = 20;

	private long activityId;
	private boolean isCreator;
	private boolean isAttend;
	/**
	 * True selects the result list, which is fetched in one request with no paging. False selects
	 * the paged opus list.
	 */
	private boolean isOpusResult;

	private ActivityNetImpl mNetImpl;
	private List<ClassFileDTO> mFileList;
	private OpusAdatepr mAdpater;
	/**
	 * Index in mFileList of the row a long-press or praise tap last targeted, or -1 for none.
	 * Nothing resets it after a reply.
	 */
	private int mCurrentIndex = -1;
	private ClassFilePopupWindow mFileWindow;

	@Inject
	private HttpUtils httpUtils;
	private int mStatus;
	private Context mContext;
	private HeaderView mHeaderView;
	private RotateImageView rivRight;
	private AppContext mApplication;

	@ViewInject(id = R.id.rlv_opus)
	private RefreshListView rlv_opus;
	@ViewInject(id = R.id.pb_opus_load)
	private ProgressBar pb_opus_load;
	@ViewInject(id = R.id.ll_opus_load)
	private LinearLayout ll_opus_load;
	@ViewInject(id = R.id.layout_no_data)
	private LinearLayout layout_no_data;
	@ViewInject(id = R.id.tv_opus_load_name)
	private TextView tv_opus_load_name;
	@ViewInject(id = R.id.tv_opus_load_percents)
	private TextView tv_opus_load_percents;
	/**
	 * Message code that mObserver posts for every download status change.
	 */
	private final int DOWNLOAD_BACK = 1001;

	/**
	 * Zero-based page index. The request sends one more than it, as the server's page number.
	 */
	private int mCurrentPage;
	/** A load-more's page is asked for: mCurrentPage was advanced for it. */
	private boolean mLoadingMore;

	/**
	 * Set again from each list reply. It changes how rows are drawn and what a row tap opens.
	 */
	private boolean isMicroResult = false;

	private FoxListViewDialog mOperateDialog;
	private List<TagItem> mOperationsList;
	private TagItem deleteTag;
	/**
	 * Module id passed to RemoteManager and the download screen. It is 3 for the opus list and
	 * becomes 5 in result mode.
	 */
	private int type = 3;

	/**
	 * Created on the main thread, so network and download callbacks are handled here and UI
	 * changes happen on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case ActivityNetImpl.MSG_OPUS_LIST:
				// Any list reply ends a pending load-more, so the flag is cleared before the early
				// returns below.
				mLoadingMore = false;
				rlv_opus.refreshingDataComplete();
				layout_no_data.setVisibility(View.GONE);
				OpusListBean bean = (OpusListBean) msg.obj;
				// A missing bean is treated as the end of the data. The empty view shows only if
				// it was the first page.
				if (null == bean) {
					rlv_opus.loadMoreDataComplete();
					rlv_opus.noMoreDataToBeLoaded();
					if (mCurrentPage == 0)
						layout_no_data.setVisibility(View.VISIBLE);
					return;
				}
				List<AttachmentDTO> list = bean.getList();
				// Read before the empty check, so micro results hide the download bar and the plus
				// button even when no rows come back.
				isMicroResult = bean.isMicroResult();
				if (isMicroResult) {
					ll_opus_load.setVisibility(View.GONE);
					rivRight.setVisibility(View.GONE);
				}
				if (null == list || list.isEmpty()) {
					rlv_opus.loadMoreDataComplete();
					rlv_opus.noMoreDataToBeLoaded();
					if (mCurrentPage == 0)
						layout_no_data.setVisibility(View.VISIBLE);
					return;
				}
				// Page 0 is a refresh and replaces the list. Later pages append, so after a
				// refresh from page 3 the list holds only the new 20 rows.
				if (mCurrentPage == 0) {
					mFileList.clear();
					for (AttachmentDTO dto : list) {
						ClassFileDTO file = ActivityConstant
								.attachment2ClassFile(dto);
						mFileList.add(file);
					}
				} else {
					for (AttachmentDTO dto : list) {
						ClassFileDTO file = ActivityConstant
								.attachment2ClassFile(dto);
						mFileList.add(file);
					}
				}
				changeUI();
				rlv_opus.loadMoreDataComplete();
				// A page shorter than OPUS_LIMIT is taken as the last one. For example, 20 rows
				// keeps load-more enabled, while 13 rows stops it. The result list comes whole.
				if (list.size() < OPUS_LIMIT || isOpusResult)
					rlv_opus.noMoreDataToBeLoaded();

				break;
			case ActivityNetImpl.MSG_FAILED:
				rlv_opus.refreshingDataComplete();
				// On failure the refresh indicator is stopped, so the list does not stay in the
				// loading state; a failed load-more ends and gives its page back to be asked again.
				if (mLoadingMore) {
					mLoadingMore = false;
					mCurrentPage--;
					rlv_opus.loadMoreDataComplete();
				}
				FoxToast.showWarning(
						OpusActivity.this,
						getResources().getString(R.string.check_network_status),
						Toast.LENGTH_SHORT);
				break;
			case ActivityNetImpl.MSG_DELETE_OPUS:
				// On success the row at mCurrentIndex is removed. A delete on the opus list, but
				// not the result list, also sends message code 128 to the MsgObservable observers.
				CheckSucceedBean checkBean = (CheckSucceedBean) msg.obj;
				if (checkBean.isSuccess()) {
					if (mCurrentIndex != -1) {
						mFileList.remove(mCurrentIndex);
						if (!isOpusResult) {
							Message message = new Message();
							message.what = 128;
							MsgObservable.getInstance().notifyMsgObservers(
									message);
						}
						changeUI();
						FoxToast.showToast(
								OpusActivity.this,
								getString(R.string.delete_activity_opus_success),
								Toast.LENGTH_SHORT);
					}
				} else {
					FoxToast.showWarning(OpusActivity.this,
							checkBean.getMsg(), Toast.LENGTH_SHORT);
				}
				break;
			case ActivityNetImpl.MSG_PRAISE_OPUS:
				// The server returns the new count, and the loved flag is flipped here: a loved
				// value above 0 becomes 0, which cancels the praise, and 0 becomes 1.
				OpusPraise opusPraise = (OpusPraise) msg.obj;
				if (opusPraise.isSuccess()) {
					if (mCurrentIndex != -1) {
						mFileList.get(mCurrentIndex).setLovedCount(
								opusPraise.getLovedCount());
						if (mFileList.get(mCurrentIndex).getLoved() > 0) {
							mFileList.get(mCurrentIndex).setLoved(0);
							FoxToast.showToast(
									OpusActivity.this,
									getString(R.string.item_tweet_cancel_praise_success),
									1000);
						} else {
							mFileList.get(mCurrentIndex).setLoved(1);
							FoxToast.showToast(
									OpusActivity.this,
									getString(R.string.item_tweet_praise_success),
									1000);
						}
						changeUI();
					}
				} else {
					FoxToast.showWarning(OpusActivity.this,
							opusPraise.getMessage(), Toast.LENGTH_SHORT);
				}
				break;

			// Only the first queued job of this type is shown. At 100% the list is redrawn, so
			// isExist marks that row as downloaded. With an empty queue the bar is hidden and page
			// 0 is fetched again.
			case DOWNLOAD_BACK:
				RemoteManager manager = (RemoteManager) msg.obj;
				List<RemoteJob> remoteJobs = manager.getQueuedRemotes(type);
				if (!CollectionUtils.isEmpty(remoteJobs)) {
					RemoteJob remoteJob = remoteJobs.get(0);
					int progress = remoteJob.getProgress();
					showProgressInfo(getFileName(remoteJob),
							remoteJob.getProgress());
					if (progress == 100)
						changeUI();
				} else {
					hideProgressInfo();
					mCurrentPage = 0;
					requestOpusList();
				}
				break;
			}
		}

	};

	/**
	 * Does nothing when there is no activity id, no selected row or no rows. Results are deleted
	 * by id, opus rows by rid.
	 */
	private void deleteOpus() {
		if (0L == activityId || mCurrentIndex == -1 || CollectionUtils.isEmpty(mFileList))
			return;
		ClassFileDTO bean = mFileList.get(mCurrentIndex);

		if (isOpusResult) {
			mNetImpl.deleteOpusResult(activityId + "", bean.getId(), mHandler);
		} else {
			mNetImpl.deleteOpus(activityId + "", bean.getRid(), mHandler);
		}
	}

	/**
	 * Builds a one-entry menu. Tapping the delete entry closes the menu and deletes the row that
	 * the long-press stored in mCurrentIndex.
	 */
	private void initDeleteDialog() {
		mOperationsList = new ArrayList<TagItem>();
		deleteTag = new TagItem(getString(R.string.delete));
		mOperationsList.add(deleteTag);
		ListDialogAdapter adapter = new ListDialogAdapter(mOperationsList,
				false, this, false);
		mOperateDialog = new FoxListViewDialog(this, R.string.operation, adapter);
		mOperateDialog.setOnDialogDisplayListener(
				new FoxListViewDialog.OnDialogDisplayListener() {
				@Override
				public void onDialogShow() {
					mOperateDialog.flush();
				}

				@Override
				public void onDialogHide() {

				}
			}).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				TagItem operationItem = mOperationsList.get(position);
				mOperateDialog.dismiss();
				if (deleteTag.equals(operationItem)) {
					OpusActivity.this.deleteOpus();
				}
			}
		});
	}

	/**
	 * initView must run first, because initData uses mHeaderView and rivRight, which initView
	 * sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opus_main);
		this.initView(savedInstanceState);
		this.initData();

	}

	private void initView(Bundle savedInstanceState) {
		mHeaderView = new HeaderView(this, ViewType.ACTIVITY_OPUS_LIST);
		mHeaderView.onCreate(savedInstanceState);
		mHeaderView.setTitle(getString(R.string.show_opus));
		mHeaderView.setOnButtonClickListener(mBackButtonClickListener);
		// The plus button starts hidden. initData shows it only for users who may add files.
		rivRight = mHeaderView.getRivPlus();
		rivRight.setVisibility(View.GONE);

	}

	/**
	 * 初始化数据对象
	 */
	private void initData() {
		mContext = this;
		mApplication = (AppContext) getApplication();
		// Missing boolean extras fall back to the fields' current values, which are false. The
		// "ativityId" key is read as spelled.
		mStatus = getIntent().getIntExtra("opus_status", 0);
		mNetImpl = new ActivityNetImpl((AppContext) getApplication(), httpUtils);
		activityId = getIntent().getLongExtra("ativityId", 0L);
		isCreator = getIntent().getBooleanExtra("isCreator", isCreator);
		isAttend = getIntent().getBooleanExtra("isAttend", isAttend);
		isOpusResult = getIntent().getBooleanExtra("isOpusResult",
				isOpusResult);
		mFileList = new ArrayList<ClassFileDTO>();
		ll_opus_load.setOnClickListener(this);
		// Only the header loading animation starts here. The first request comes from onResume,
		// once it finds the list empty.
		rlv_opus.setOnTaskDoingListener(new MyTaskDoingListener());
		rlv_opus.showHeaderView();
		rlv_opus.startLoadingAnimation();
		rlv_opus.removeFooterView();
		rlv_opus.setOnItemClickListener(mItemClickListener);
		rlv_opus.setOnItemLongClickListener(mItemLongClickListener);
		// In result mode only the creator gets the plus button. In opus mode it needs status 1 and
		// a user who attends or created the activity.
		if (isOpusResult) {
			if (isCreator) {
				rivRight.setVisibility(View.VISIBLE);
				rivRight.setOnClickListener(mRightClickListener);
			}
			type = 5;
			mHeaderView.setTitle(getString(R.string.activity_result));
		} else {
			if (mStatus == 1) {
				if (isAttend || isCreator){
					rivRight.setVisibility(View.VISIBLE);
					rivRight.setOnClickListener(mRightClickListener);
				}
			}
		}
		initDeleteDialog();
		// Paired with unregisterReceiver in onDestroy.
		registBoradCast();
	}

	private void registBoradCast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CLASS_FILE_BROADCAST_ACTION);
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * Creates and attaches the adapter on the first call, then only notifies it. onResume calls it
	 * before any data arrives, so the adapter always exists.
	 */
	private void changeUI() {
		if (mAdpater == null) {
			mAdpater = new OpusAdatepr();
			rlv_opus.setAdapter(mAdpater);
		} else {
			mAdpater.notifyDataSetChanged();
		}
	}

	private class MyTaskDoingListener implements RefreshListView.OnTaskDoingListener {
		@Override
		public void refreshingData(RefreshListView rlv_announcement) {
			// A refresh restarts at the first page.
			mCurrentPage = 0;
			requestOpusList();
		}

		@Override
		public void loadMoreData(RefreshListView rlv_announcement) {
			// The page is advanced before the request and flagged, so that MSG_FAILED can step it
			// back.
			mCurrentPage++;
			mLoadingMore = true;
			requestOpusList();
		}
	}

	/**
	 * Reads mFileList directly, so every change to that list must be followed by changeUI.
	 */
	private class OpusAdatepr extends BaseAdapter {

		@Override
		public int getCount() {
			return mFileList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View converView,
				ViewGroup parent) {
			// Reuses recycled rows. ViewHolderUtil.get looks up each child view within that row.
			if (converView == null) {
				converView = View.inflate(OpusActivity.this,
						R.layout.opus_list_item, null);
			}
			ImageView iv_opus_item_icon = ViewHolderUtil.get(converView,
					R.id.iv_opus_item_icon);
			TextView tv_opus_item_file_name = ViewHolderUtil.get(converView,
					R.id.tv_opus_item_file_name);
			TextView tv_opus_item_file_size = ViewHolderUtil.get(converView,
					R.id.tv_opus_item_file_size);
			TextView tv_opus_item_file_from = ViewHolderUtil.get(converView,
					R.id.tv_opus_item_file_from);
			TextView tv_opus_item_file_status = ViewHolderUtil.get(converView,
					R.id.tv_opus_item_file_status);
			TextView tv_opus_item_file_praise = ViewHolderUtil.get(converView,
					R.id.tv_opus_item_file_praise);

			final ClassFileDTO bean = mFileList.get(position);
			String fileSize = "";
			String strSuffix = "";
			if (isMicroResult) {
				tv_opus_item_file_status.setVisibility(View.GONE);
				// Micro rows take size and suffix from the attached micro data, whose size is a
				// string parsed as a long. Without micro data they use the file's own fields.
				if (bean.getMicro() != null) {
					fileSize = FileUtils.formatFileSize(Long.parseLong(bean
							.getMicro().getSize()));
					strSuffix = bean.getMicro().getSuffix();
				} else {
					strSuffix = bean.getSuffix();
					fileSize = FileUtils.formatFileSize(bean.getSize());
				}
			} else {
				tv_opus_item_file_status.setVisibility(View.VISIBLE);
				tv_opus_item_file_status.setText(getResources().getString(
						R.string.download));
				strSuffix = bean.getSuffix();
				fileSize = FileUtils.formatFileSize(bean.getSize());
			}

			if (isOpusResult) {
				tv_opus_item_file_praise.setVisibility(View.GONE);
			} else {
				tv_opus_item_file_praise.setVisibility(View.VISIBLE);
			}

			// Joins name and suffix, for example "report" and "pdf" give "report.pdf".
			tv_opus_item_file_name.setText(bean.getName() + "." + strSuffix);

			tv_opus_item_file_size.setText(fileSize);
			tv_opus_item_file_from.setText(bean.getAuthorName());
			// A local copy marks the row as status 1, so a tap opens it. Otherwise status 0 hides
			// the status text and status 2 shows the downloading text.
			if (isExist(bean)) {
				bean.setNotityStatus(1);
				if (!isMicroResult) {
					tv_opus_item_file_status.setVisibility(View.VISIBLE);
				}
			} else {
				switch (bean.getNotityStatus()) {
				case 0:

					tv_opus_item_file_status.setVisibility(View.GONE);
					break;
				case 2:
					if (!isMicroResult) {
						tv_opus_item_file_status.setVisibility(View.VISIBLE);
						tv_opus_item_file_status
								.setText(R.string.classfile_downloading);
					}
					break;
				default:
					break;
				}
			}
			// Picks the icon from the suffix. Unknown suffixes map to LINK and get the generic
			// icon, and in micro mode such rows show the bare name with the web label in place of
			// a size.
			Type fileType = getFileType(strSuffix);

			if (fileType == Type.DOC) {
				iv_opus_item_icon
						.setImageBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.icon_file_doc));
			} else if (fileType == Type.PPT) {
				iv_opus_item_icon
						.setImageBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.icon_file_ppt));
			} else if (fileType == Type.TXT) {
				iv_opus_item_icon
						.setImageBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.icon_file_txt));
			} else if (fileType == Type.XLS) {
				iv_opus_item_icon
						.setImageBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.icon_file_excel));
			} else if (fileType == Type.ZIP) {
				iv_opus_item_icon
						.setImageBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.icon_file_rar));
			} else if (fileType == Type.PNG) {
				iv_opus_item_icon
						.setImageBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.icon_file_image));
			} else if (fileType == Type.VIDEO) {
				iv_opus_item_icon.setImageBitmap(BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.icon_files_vedio));
			} else if (fileType == Type.PDF) {
				iv_opus_item_icon
						.setImageBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.icon_file_pdf));
			} else {
				if (isMicroResult && fileType == Type.LINK) {
					tv_opus_item_file_name.setText(bean.getName());
					tv_opus_item_file_size.setText(getString(R.string.opus_from_web));
				}
				iv_opus_item_icon.setImageBitmap(BitmapFactory
						.decodeResource(mContext.getResources(),
								R.drawable.file_icon_unknow));
			}
			
			tv_opus_item_file_praise.setText(bean.getLovedCount() + "");
			// Made clickable on every bind, because a praise tap disables it until the row is
			// redrawn.
			tv_opus_item_file_praise.setClickable(true);
			if (bean.getLoved() > 0) {
				Drawable left = getResources().getDrawable(
						R.drawable.ic_praise_p);
				left.setBounds(0, 0, left.getIntrinsicWidth(),
						left.getIntrinsicHeight());
				tv_opus_item_file_praise.setCompoundDrawables(left, null, null,
						null);
			} else {
				Drawable left = getResources().getDrawable(
						R.drawable.ic_praise_n);
				left.setBounds(0, 0, left.getIntrinsicWidth(),
						left.getIntrinsicHeight());
				tv_opus_item_file_praise.setCompoundDrawables(left, null, null,
						null);
			}

			tv_opus_item_file_praise
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Blocks repeat taps until changeUI redraws the row. The position here
							// is the adapter position, which has no header offset.
							v.setClickable(false);
							mCurrentIndex = position;
							mNetImpl.praiseOpus(bean.getId(), bean.getRid(),
									mHandler);
						}
					});
			return converView;
		}
	}

	/**
	 * Shows the bar and label with the percentage, for example 42 gives "42%".
	 */
	private void showProgressInfo(String name, int percents) {
		pb_opus_load.setVisibility(View.VISIBLE);
		tv_opus_load_percents.setVisibility(View.VISIBLE);
		tv_opus_load_name.setText(name);
		pb_opus_load.setProgress(percents);
		tv_opus_load_percents.setText(percents + "%");
	}

	/**
	 * Hides the bar and puts the default label back.
	 */
	private void hideProgressInfo() {
		pb_opus_load.setVisibility(View.GONE);
		tv_opus_load_percents.setVisibility(View.GONE);
		tv_opus_load_name.setText(getString(R.string.classfile_tv_loadlist));
	}

	/**
	 * Avoids a doubled dot: the suffix ".mp4" or "mp4" both give "name.mp4".
	 */
	private String getFileName(RemoteJob remoteJob) {
		String name;
		if (remoteJob.getClassFile().getSuffix().startsWith(".")) {
			name = remoteJob.getClassFile().getResName() + remoteJob.getClassFile().getSuffix();
		} else {
			name = remoteJob.getClassFile().getResName() + "." + remoteJob.getClassFile().getSuffix();
		}
		return name;
	}

	/**
	 * Result mode sends only the activity id. Opus mode sends a one-based page, so mCurrentPage 0
	 * requests page 1 with limit 20.
	 */
	private void requestOpusList() {
		if (isOpusResult) {
			mNetImpl.requestOpusResultList(activityId + "", mHandler);
		} else {
			Map<String, Object> map = initMap();
			map.put("id", activityId);
			map.put("page", mCurrentPage + 1);
			map.put("limit", OPUS_LIMIT);
			mNetImpl.requestOpusList(map, mHandler);
		}
	}

	private Map<String, Object> initMap() {
		return new HashMap<String, Object>();
	}

	/**
	 * Undoes the observer registration from onResume and the receiver registration from initData.
	 */
	@Override
	protected void onDestroy() {
		mApplication.getRemoteManager().deregisterRemoteObserver(mObserver);
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/*
	 * 右侧＋按钮点击事件
	 */
	private View.OnClickListener mRightClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup is created once, anchored to the plus button. In result mode its video
			// entry is hidden.
			if (mFileWindow == null)
				mFileWindow = new ClassFilePopupWindow(OpusActivity.this,
						rivRight);
			if (isOpusResult) {
				mFileWindow.hideVideoView();
			}
			mFileWindow.show();
		}
	};

	@Override
	public void onClick(View v) {
		// Each picker entry closes the popup before opening its picker. The download bar opens the
		// download list for the current type.
		switch (v.getId()) {
		case R.id.respondFile:
			if (mFileWindow != null) {
				mFileWindow.dismiss();
			}
			gotoMediaFile();
			break;
		case R.id.respondPic:
			if (mFileWindow != null) {
				mFileWindow.dismiss();
			}
			gotoMediaImage();
			break;
		case R.id.respondVideo:
			if (mFileWindow != null) {
				mFileWindow.dismiss();
			}
			gotoMediaVideo();
			break;
		case R.id.ll_opus_load:
			UIhelper.gotoClassFilesDown(this, type);
			break;
		}
	}

	private void gotoMediaFile() {
		// Passes the activity id. In result mode the picker is limited to one file.
		Intent intent = new Intent(this, ChooseFileActivity.class);
		intent.putExtra("id", activityId);
		if (isOpusResult) {
			intent.putExtra("isOpusResult", true);
			intent.putExtra("maxSize", 1);
		}
		startActivity(intent);
	}

	/**
	 * Same extras as gotoMediaFile, sent to the image picker.
	 */
	private void gotoMediaImage() {
		Intent intent = new Intent();
		intent.setClass(this, ChooseBitmapActivity.class);
		intent.putExtra("id", activityId);
		if (isOpusResult) {
			intent.putExtra("isOpusResult", true);
			intent.putExtra("maxSize", 1);
		}
		startActivity(intent);
	}

	/**
	 * Same extras as gotoMediaFile, sent to the video picker.
	 */
	private void gotoMediaVideo() {
		Intent intent = new Intent();
		intent.setClass(this, ChooseVideoActivity.class);
		intent.putExtra("id", activityId);
		if (isOpusResult) {
			intent.putExtra("isOpusResult", true);
			intent.putExtra("maxSize", 1);
		}
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume. The bar then shows the first queued job of this type, if
		// there is one.
		mApplication.getRemoteManager().registerRemoteObserver(mObserver);
		List<RemoteJob> remoteJobs = mApplication.getRemoteManager()
				.getQueuedRemotes(type);
		if (!CollectionUtils.isEmpty(remoteJobs)) {
			RemoteJob remoteJob = remoteJobs.get(0);
			showProgressInfo(getFileName(remoteJob),
					remoteJob.getProgress());
		} else {
			hideProgressInfo();
		}
		changeUI();

		// Fetches only when nothing is loaded yet, so returning to this screen keeps the current
		// rows.
		if (mFileList.isEmpty()) {
			requestOpusList();

		}

	}

	/**
	 * 侦听事件
	 */
	private HeaderView.OnButtonClickListener mBackButtonClickListener = new HeaderView.OnButtonClickListener() {
		@Override
		public boolean onClick(View v) {
			// Returning false leaves the header's default handling to run.
			return false;
		}
	};

	/**
	 * 区域点击时间
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position - 1 skips the list's header row at position 0.
			ClassFileDTO item = mFileList.get(position - 1);
			if (isMicroResult) {
				if (item.getMicro() != null) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					WeiKeDTO dto = item.getMicro();
					// A micro item with a play URL but no file path gets the URL as its path
					// before it is sent on.
					if (null != dto.getPlayUrl() && dto.getFilepath() == null) {
						dto.setFilepath(dto.getPlayUrl());
					}
					b.putParcelable("WeiKeDTO", dto);
					intent.setClass(OpusActivity.this, ContainFragment.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(b);
					startActivity(intent);
				} else {
					FoxToast.showWarning(OpusActivity.this,
							getString(R.string.access_weike_failed), 2000);
				}
			} else {
				showOrDownloadFile(item);
			}
		}
	};

	/**
	 * 区域长按事件
	 */
	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Only the activity creator or the file's uploader (host id equal to uid) gets the
			// menu. Returning false lets the long-press through.
			if (isCreator
					|| mApplication.getHost().getId()
							.equals(mFileList.get(position - 1).getUid())) {
				mCurrentIndex = position - 1;
				mOperateDialog.show();
				return true;
			}
			return false;
		}
	};

	/**
	 * 打开或下载文件
	 * 
	 * @param bean
	 *            所单击的文件
	 */
	private void showOrDownloadFile(ClassFileDTO bean) {
		// Status 0 queues a download and marks the row as waiting with status 2. Status 1 opens
		// the path that isExist stored. Status 2 only shows the waiting message.
		if (bean != null) {
			switch (bean.getNotityStatus()) {
			case 0:

				/* 将bean添加到管理列表中，类型为下载 */
				bean.setNotityStatus(2);
				LogUtils.v(bean.getId());
				bean.setUrl(Constants
						.buildFileUrl(httpUtils.getHost(), bean.getId()));
				bean.setSavePath(Constants.buildFilePath());
				// Same name that isExist checks, id plus "." plus suffix, so a finished download
				// is found on the next draw.
				bean.setSaveName(bean.getId() + "." + bean.getSuffix());
				bean.setAction("download");

				bean.setModelId(type);
				mApplication.getRemoteManager().remoteLoad(bean);
				break;
			case 1:
				FileUtils.openLocalFile(bean.getSavePath(), mContext);
				break;
			case 2:
				FoxToast.showToast(mContext, R.string.classfile_down_waiting,
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 判断文件在本地是否存在
	 * 
	 * @param classFileDTO
	 *            需要判读本地存放的文件
	 * 
	 * @return true是否为文件
	 */
	private boolean isExist(ClassFileDTO classFileDTO) {
		// Builds the same path that downloads save to. Setting savePath here lets a later tap open
		// the file.
		String filePath = Constants.buildFilePath() + classFileDTO.getId() + "." + classFileDTO.getSuffix();
		File file = new File(filePath);
		boolean flag = false;
		if (file.exists()) {
			flag = true;
			classFileDTO.setSavePath(filePath);
		}
		return flag;
	}

	/**
	 * 获取文件类型
	 * 
	 * @param suffix
	 *            文件后缀名
	 * @return 文件类型
	 */
	private Type getFileType(String suffix) {
		// Case-insensitive. Any other suffix, including null or empty, returns LINK.
		if ("pdf".equalsIgnoreCase(suffix)) {
			return Type.PDF;
		} else if ("ppt".equalsIgnoreCase(suffix)
				|| "pptx".equalsIgnoreCase(suffix)) {
			return Type.PPT;
		} else if ("xls".equalsIgnoreCase(suffix)
				|| "xlsx".equalsIgnoreCase(suffix)) {
			return Type.XLS;
		} else if ("doc".equalsIgnoreCase(suffix)
				|| "docx".equalsIgnoreCase(suffix)) {
			return Type.DOC;
		} else if ("txt".equalsIgnoreCase(suffix)) {
			return Type.TXT;
		} else if ("rar".equalsIgnoreCase(suffix)
				|| "zip".equalsIgnoreCase(suffix)) {
			return Type.ZIP;
		} else if ("png".equalsIgnoreCase(suffix)
				|| "gif".equalsIgnoreCase(suffix)
				|| "bmp".equalsIgnoreCase(suffix)
				|| "jpg".equalsIgnoreCase(suffix)
				|| "jpeg".equalsIgnoreCase(suffix)) {
			return Type.PNG;
		} else if ("mp3".equalsIgnoreCase(suffix)
				|| "mp4".equalsIgnoreCase(suffix)
				|| "wav".equalsIgnoreCase(suffix)
				|| "avi".equalsIgnoreCase(suffix)
				|| "mov".equalsIgnoreCase(suffix)
				|| "amv".equalsIgnoreCase(suffix)
				|| "dmv".equalsIgnoreCase(suffix)
				|| "wmv".equalsIgnoreCase(suffix)
				|| "rmvb".equalsIgnoreCase(suffix)
				|| "rm".equalsIgnoreCase(suffix)
				|| "3gp".equalsIgnoreCase(suffix)) {
			return Type.VIDEO;
		} else {
			return Type.LINK;
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra(ID);
			if (StringUtils.isEmpty(id)) {
				return;
			}
			// Matches by id string. The list is not redrawn here, so the new status shows on the
			// next redraw.
			for (int i = 0; i < mFileList.size(); i++) {
				if (id.equals(mFileList.get(i).getId())) {
					mFileList.get(i).setNotityStatus(0);
					LogUtils.e(id);
					LogUtils.e(mFileList.get(i).getId());
				}
				LogUtils.e(String.valueOf(mFileList.get(i)
						.getStatus()));
				LogUtils.e(mFileList.get(i).getId());
			}
		}

	};

	private RemotoObserver mObserver = new RemotoObserver() {

		@Override
		public void onRemoteStatusChanged(RemoteManager manager, OperatingStatus type) {
			// Sends the manager to the handler, so all progress UI work runs in handleMessage.
			Message message = Message.obtain();
			message.obj = manager;
			message.what = DOWNLOAD_BACK;
			mHandler.sendMessage(message);
		}
	};

}
