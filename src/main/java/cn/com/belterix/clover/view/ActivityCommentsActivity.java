/*
 * Shows one activity's header data and its paged comment list, and lets the user attend the
 * activity, reply to comments, delete their own comments and open detail screens. Every network
 * call goes through ActivityNetImpl with mHandler as the callback. The handler's switch updates
 * mMainComment, mCommentsList and isAttend, then calls changeUI, which redraws the attend bar, the
 * pen button and the adapter. Messages broadcast through MsgObservable reach update() and are
 * forwarded into the same handler. Replies typed in ViewSoftInput come back through onSend, which
 * relies on onReplyClick having stored mPosition, mModuleId and mReplyId first.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.CommentAdapter;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.bean.ActivityListBean;
import cn.com.belterix.clover.bean.ActivityListItemBean;
import cn.com.belterix.clover.bean.BriefReplyBean;
import cn.com.belterix.clover.bean.CheckSucceedBean;
import cn.com.belterix.clover.bean.CommentBean;
import cn.com.belterix.clover.bean.CommentListBean;
import cn.com.belterix.clover.bean.ReplyBackBean;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.common.comment.OnSendMessageListener;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.net.impl.ActivityNetImpl;
import cn.com.belterix.clover.utils.ActivityConstant;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.widget.CopyPopuWindow;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 主界面中点击某一个Activity中的评论按钮进入
 * 
 */
@SuppressWarnings("deprecation")
public class ActivityCommentsActivity extends FoxIocActivity implements View.OnClickListener, OnSendMessageListener, Observer {

	/**
	 * List positions 0 and 1 are not comments, so the long-click listener maps a list position to
	 * a comment index by subtracting 2.
	 */
	@ViewInject(id = R.id.rlv_activity_comments)
	private RefreshListView rlv_activity_comments;
	@ViewInject(id = R.id.rl_attend_activity)
	private RelativeLayout rl_attend_activity;

	private HeaderView mHeaderView;
	private AppContext mApplication;

	@Inject
	private HttpUtils httpUtils;
	
	/**
	 * Starts as the "activity_bean" intent extra and is replaced when an edited activity is
	 * broadcast; its id keys every request, and its uid, type and roles decide the permission
	 * checks.
	 */
	private ActivityListItemBean mLastActivityBean;
	private ActivityNetImpl mNetImpl;
	/**
	 * Null until the first page arrives; while null, changeUI skips the attend bar and pen button
	 * logic and only updates the adapter.
	 */
	private CommentListBean mMainComment;// 封装了上级页面的所有信息
	private List<CommentBean> mCommentsList;
	private CommentAdapter mCommentAdapter;
	private RotateImageView rivRight;

	/**
	 * Count of pages loaded so far; requestComments asks for currentPager + 1, so setting it to 0
	 * makes the next request a full reload from page 1.
	 */
	private int currentPager;
	private String mUid;
	/**
	 * Taken from the first page's header and set to true after a successful attend or an added
	 * opus; getAuth uses it to hide the attend bar.
	 */
	private boolean isAttend;

	private TagItem deleteTag;
	private List<TagItem> mOperationsList;
	private FoxListViewDialog mOperateDialog;
	/**
	 * Index into mCommentsList, not a list position, stored on long press and read again both when
	 * building the delete request and when the success response arrives.
	 */
	private int mCommentDeletePosition;

	/**
	 * Recomputed in changeUI, pushed into the adapter, and passed on to CommentDetailActivity.
	 */
	boolean canReply = false;

	private long mModuleId;
	private long mReplyId;// 用来记录是来自那次评论回复
	/**
	 * Index of the comment being replied to; set in onReplyClick and read by changeReplyUI when
	 * the reply succeeds.
	 */
	private int mPosition;

	private ImageSpanUtils imageSpanUtils;

	private final int COMMENT_REQUEST_CODE = 1;
	private final int NUM_LIMIT_EVERYPAGER = 10;// 分页加载时，每页显示的评论数。
	/**
	 * Created with the no-argument constructor, so it handles messages on the thread that built
	 * the activity; both network results and observer broadcasts end up here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ActivityNetImpl.MSG_COMMENTS:
				rlv_activity_comments.refreshingDataComplete();

				// A null result ends paging and leaves the list and header data unchanged.
				CommentListBean backBean = (CommentListBean) msg.obj;
				if (backBean == null) {
					rlv_activity_comments.loadMoreDataComplete();
					rlv_activity_comments.noMoreDataToBeLoaded();
					break;
				}
				// Only page 1 carries header data that replaces mMainComment; later pages only add
				// comments.
				if (currentPager == 0) {
					mMainComment = backBean;
					if (backBean != null && !StringUtils.isEmpty(backBean.getRoles())) {
						mLastActivityBean.setRoles(backBean.getRoles());
					}
					mCommentAdapter.setmMainComment(mMainComment);
					isAttend = backBean.isAttend();
				}
				List<CommentBean> backCommentList = backBean.getList();
				if (backCommentList == null || backCommentList.isEmpty()) {
					rlv_activity_comments.loadMoreDataComplete();
					rlv_activity_comments.noMoreDataToBeLoaded();
					// An empty first page still needs changeUI so the attend bar and the pen
					// button reflect the fresh header data, and leaves no comment listed.
					if (currentPager == 0) {
						mCommentsList.clear();
						changeUI();
					}
					break;
				}
				// Page 1 replaces the list reference rather than merging into it; changeUI hands
				// the new reference to the adapter through setmList.
				if (currentPager == 0) {
					mCommentsList = backCommentList;
				} else {
					mCommentsList.addAll(backCommentList);
				}

				// Advanced only after a non-empty page. For example, after pages 1 and 2 load,
				// currentPager is 2 and the next load-more asks for page 3.
				currentPager++;

				changeUI();
				rlv_activity_comments.loadMoreDataComplete();
				// A short page marks the end of the list; for example, 7 comments against a limit
				// of 10 turns off further loading.
				if (backCommentList.size() < NUM_LIMIT_EVERYPAGER) {
					rlv_activity_comments.noMoreDataToBeLoaded();
				}

				break;
			case ActivityNetImpl.MSG_ATTEND:
				ActivityListBean attendBack = (ActivityListBean) msg.obj;
				if (attendBack.isSuccess()) {
					FoxToast.showToast(ActivityCommentsActivity.this, getString(R.string.attend_activity_success),
							Toast.LENGTH_SHORT);
					// The attend count is raised locally instead of reloading the header.
					mMainComment.setAttends(mMainComment.getAttends() + 1);
					isAttend = true;
					changeUI();
				} else {
					FoxToast.showToast(ActivityCommentsActivity.this, attendBack.getMsg(), Toast.LENGTH_SHORT);
				}
				break;
			case ActivityNetImpl.MSG_REPLY:
				ReplyBackBean replyBack = (ReplyBackBean) msg.obj;
				if (replyBack.isSuccess()) {
					FoxToast.showToast(ActivityCommentsActivity.this, getString(R.string.reply_success),
							Toast.LENGTH_SHORT);
					changeReplyUI(replyBack);
				} else {
					FoxToast.showToast(ActivityCommentsActivity.this, getString(R.string.reply_fail), Toast.LENGTH_SHORT);
				}
				break;
			case ActivityNetImpl.MSG_DELETE_COMMENT:
				CheckSucceedBean bean = (CheckSucceedBean) msg.obj;
				if (bean.isSuccess()) {
					// Removes the comment at the index stored on long press, and lowers the
					// discussion count by one to match.
					mCommentsList.remove(mCommentDeletePosition);
					mMainComment.setDiscuss(mMainComment.getDiscuss() - 1);
					changeUI();
					FoxToast.showToast(ActivityCommentsActivity.this, getString(R.string.delete_comment_success),
							Toast.LENGTH_SHORT);
				} else {
					FoxToast.showWarning(ActivityCommentsActivity.this, getString(R.string.delete_comment_fail),
							Toast.LENGTH_SHORT);
				}
				break;

			// Adding an opus raises the results count and also counts as attending, but only if
			// the user had not attended yet.
			case ActivityNetImpl.OBSERVED_OPUS_ADDED:
				if (mMainComment != null) {
					mMainComment.setResults(mMainComment.getResults() + 1);
					if (!isAttend) {
						mMainComment.setAttends(mMainComment.getAttends() + 1);
						isAttend = true;
					}
					changeUI();
				}
				break;
			// Lowers the results count by one, and does nothing while no header data has arrived.
			case 128:
				if (mMainComment != null) {
					mMainComment.setResults(mMainComment.getResults() - 1);
					changeUI();
				}
				break;
			// The edited bean replaces the current one; changeUI then hands it to the adapter and
			// re-runs the permission checks.
			case ActivityNetImpl.OBSERVED_ACTIVITY_EDITED:
				mLastActivityBean = (ActivityListItemBean) msg.obj;
				changeUI();
				break;
			// Only the pull-to-refresh indicator is stopped; the load-more state is left as it
			// was.
			case ActivityNetImpl.MSG_FAILED:
				rlv_activity_comments.refreshingDataComplete();
				FoxToast.showWarning(ActivityCommentsActivity.this, getResources().getString(R.string.check_network_status), Toast.LENGTH_SHORT);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments_main);
		initView(savedInstanceState);
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered again on every start, not only in initData, so text sent from the input
		// screen is delivered here when this screen returns to the front.
		AppContext.getInstance().setOnSendMessageListener(this);
		// A shared static flag; it is cleared before the reload so that one successful publish
		// causes only one reload from page 1.
		if (ActivityConstant.publishCommentSucceed) {
			ActivityConstant.publishCommentSucceed = false;
			currentPager = 0;
			requestComments();
		}
	}

	/**
	 * 视图控件的初始化
	 * 
	 * @param savedInstanceState
	 */
	private void initView(Bundle savedInstanceState) {

		mHeaderView = new HeaderView(this, ViewType.COMMENT_LIST);
		mHeaderView.onCreate(savedInstanceState);
		mHeaderView.setTitle(getString(R.string.activity_details));
		mHeaderView.setOnButtonClickListener(mBackButtonClickListener);

		// The pen button stays hidden until changeUI has header data to decide on.
		rivRight = mHeaderView.getRivPlus();
		rivRight.setImageResource(R.drawable.icon_pen_white);
		rivRight.setVisibility(View.GONE);
	}

	/**
	 * 数据的初始化
	 */
	private void initData() {
		// 数据的初始化
		mApplication = (AppContext) getApplication();
		// The permission checks and every request read this bean without a null check, so the
		// screen expects this extra to be present.
		mLastActivityBean = (ActivityListItemBean) getIntent().getSerializableExtra("activity_bean");
		currentPager = 0;
		mNetImpl = new ActivityNetImpl((AppContext) getApplication(), httpUtils);
		AppContext.getInstance().setOnSendMessageListener(this);
		// The host id is kept as a string; it is compared with the activity uid plus "" and parsed
		// with Long.parseLong on long press.
		mUid = mApplication.getHost().getId();

		initDeleteDialog();

		imageSpanUtils = new ImageSpanUtils(this, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(),
				getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium),
				getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium));

		// 监听器的设置
		rivRight.setOnClickListener(mHeaderRightButtonClickListener);
		// ListView的初始化
		mCommentsList = new ArrayList<CommentBean>();
		rlv_activity_comments.showHeaderView();
		rlv_activity_comments.startLoadingAnimation();
		rlv_activity_comments.removeFooterView();

		// A refresh resets the pager to 0 while a load-more keeps it. The following changeUI call
		// creates the adapter over the still-empty list before the first page is requested.
		rlv_activity_comments.setOnTaskDoingListener(new MyOnTaskDoingListener());
		rlv_activity_comments.setOnItemLongClickListener(new MyOnItemLongClickListener());
		rl_attend_activity.setOnClickListener(this);
		// 视图的设定
		changeUI();
		// 加载一页评论
		requestComments();
	}

	/**
	 * 删除活动的评论大段对话框的初始化
	 */
	private void initDeleteDialog() {
		// The dialog offers a single entry; a tap is matched against deleteTag before
		// deleteComment runs.
		mOperationsList = new ArrayList<TagItem>();
		deleteTag = new TagItem(getString(R.string.delete));
		mOperationsList.add(deleteTag);
		ListDialogAdapter adapter = new ListDialogAdapter(mOperationsList, false, this, false);
		mOperateDialog = new FoxListViewDialog(this, R.string.operation, adapter);
		mOperateDialog.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {

			@Override
			public void onDialogShow() {
				// The dialog contents are flushed each time it is shown.
				mOperateDialog.flush();
			}

			@Override
			public void onDialogHide() {

			}
		}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TagItem operationItem = mOperationsList.get(position);
				mOperateDialog.dismiss();
				if (deleteTag.equals(operationItem)) {
					deleteComment();
				}
			}
		});
	}

	/**
	 * 评论回复成功后的ui更改
	 * 
	 * @param replyBack
	 */
	private void changeReplyUI(ReplyBackBean replyBack) {
		// The new reply is put first and the older replies follow in their old order. For example,
		// a comment with 2 replies ends with 3, the new one at index 0, and its count goes up by
		// one.
		CommentBean bean = mCommentsList.get(mPosition);
		List<BriefReplyBean> comments = bean.getComments();
		List<BriefReplyBean> newComments = new ArrayList<BriefReplyBean>();
		newComments.add(replyBack.getComment());
		if (comments != null) {
			for (BriefReplyBean b : comments) {
				newComments.add(b);
			}
		}
		bean.setCommentCount(bean.getCommentCount() + 1);
		bean.setComments(newComments);
		mCommentAdapter.setmList(mCommentsList, mLastActivityBean);
		mCommentAdapter.notifyDataSetChanged();
	}

	/**
	 * 主页面的视图更新
	 */
	private void changeUI() {

		// 视图判断
		if (mMainComment != null) {
			// 通过网络返回的数据判定Activity的显示状态
			int status = mMainComment.getStatus();
			// Status -1 and 1 hide the attend bar, and 0 shows it in orange only when getAuth
			// allows. Any other value leaves the bar as it was. canReply first becomes true for
			// status 0 or -1 only.
			switch (status) {
			case -1:
				rl_attend_activity.setVisibility(View.GONE);
				break;
			case 0:
				rl_attend_activity.setBackgroundColor(getResources().getColor(R.color.orange_normal));
				showAttendView(rl_attend_activity);
				break;
			case 1:
				rl_attend_activity.setVisibility(View.GONE);
				break;
			}

			// 判定是否可以回复评论
			canReply = (status == 0) || (status == -1);
			// 判断是否有头像右侧的编辑按钮的显示
			if (canReply && (getRoleAuth()
					|| mUid.equals(mLastActivityBean.getUid() + "") || (1 == mLastActivityBean.getType()))) {
				// The pen button needs a reply-allowing status plus one of these: a matching role,
				// being the creator, or an activity of type 1. In every other case canReply is
				// forced to false.
				rivRight.setVisibility(View.VISIBLE);
				canReply = true;
			} else {
				rivRight.setVisibility(View.GONE);
				canReply = false;
			}
		}
		// The adapter is built once, on the first call; later calls push the current list, bean
		// and canReply into it and redraw.
		if (mCommentAdapter == null) {
			mCommentAdapter = new CommentAdapter(mCommentsList, this, httpUtils.getHost(), httpUtils, mLastActivityBean, mMainComment);
			mCommentAdapter.setCanReply(canReply);
			rlv_activity_comments.setAdapter(mCommentAdapter);
			mCommentAdapter.setmRlvList(rlv_activity_comments);
			mCommentAdapter.setCommentAdapterBackListenner(commentAdapterBackListenner);
		} else {
			mCommentAdapter.setCanReply(canReply);
			mCommentAdapter.setmList(mCommentsList, mLastActivityBean);
			mCommentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * @param view
	 *            该方法用来判定是否显示用户参与按钮
	 */
	private void showAttendView(View view) {
		if (getAuth()) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * @return 判断用户的角色是否拥有权限
	 */
	private boolean getRoleAuth() {
		// Roles are comma-separated and compared exactly with the host role. For example, "2,5"
		// matches role "5" but not "55". A null bean or null roles yields false.
		if (mLastActivityBean != null && mLastActivityBean.getRoles() != null) {
			String[] roles = mLastActivityBean.getRoles().split(",");
			for (int i = 0; i < roles.length; i++) {
				if (mApplication.getHost().getRole().equals(roles[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return 用来判定用户是否对应的Activity拥有参与权限
	 */
	private boolean getAuth() {
		// The checks run in order: the creator, an activity of type 1 and a user who has already
		// attended all get false; only then does role membership decide.
		if (mUid.equals(mLastActivityBean.getUid() + "")) {// 自己是创建者不用参与
			return false;
		} else if (1 == mLastActivityBean.getType()) {
			return false;
		} else if (isAttend) {// 已经参与过不用再参与
			return false;
		} else {// 判断角色
			return getRoleAuth();
		}
	}

	/**
	 * 用于请求活动的评论 该方法当下拉刷新或者上提加载时被调用
	 */
	private void requestComments() {
		Map<String, Object> map = initMap();
		map.put("id", mLastActivityBean.getId());
		// The server page is 1-based, so currentPager 0 requests page 1.
		int page = currentPager + 1;
		map.put("page", page);
		map.put("limit", NUM_LIMIT_EVERYPAGER);
		mNetImpl.requestCommentList(map, mHandler);
	}

	/**
	 * 用于活动的用户参与 该方法当且仅当未参与的参与活动界面被点击时调用
	 */
	private void attendActivity() {
		Map<String, Object> map = initMap();
		map.put("id", mLastActivityBean.getId());
		mNetImpl.attendActivity(map, mHandler);
	}

	/**
	 * 用于回复评论
	 * 
	 * @param words
	 *            评论内容
	 */
	private void repleyComment(String words) {
		Map<String, Object> map = initMap();
		map.put("moduleId", mModuleId);
		map.put("module", "activity");
		map.put("msg", words);
		// A replyId of 0 means the reply goes to the comment itself, so the key is left out.
		if (mReplyId != 0) {
			map.put("replyId", mReplyId);
		}
		mNetImpl.replyComment(map, null, mHandler);
	}

	/**
	 * 用于删除评论
	 */
	private void deleteComment() {
		Map<String, Object> map = initMap();
		map.put("activityId", mLastActivityBean.getId());
		// The comment id is read at the index stored on long press.
		map.put("id", mCommentsList.get(mCommentDeletePosition).getId());
		mNetImpl.deleteComment(map, mHandler);
	}

	@Override
	protected void onResume() {
		// java.util.Observable ignores an observer that is already registered, so repeated resumes
		// add it only once; it is removed in onDestroy.
		MsgObservable.getInstance().addObserver(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The send listener is cleared and the adapter's media player listener is unbound before
		// teardown.
		AppContext.getInstance().setOnSendMessageListener(null);
		if (mCommentAdapter != null) {
			AppContext.getInstance().unbindPlayerListener(mCommentAdapter.getmMediaplayerListener());
		}
		MsgObservable.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	private Map<String, Object> initMap() {
		return new HashMap<String, Object>();
	}

	/**
	 * 用来进行列表项目点击跳转，排除可能仍在加载状态的两项加载框
	 * 
	 */
	private class MyOnItemClickListener implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position != 0 && position != 1 && position < mCommentsList.size() + 2) {
				mIntoNextPagerPosition = position - 2;
				CommentBean commentBean = mCommentsList.get(mIntoNextPagerPosition);
				Intent intent = new Intent(ActivityCommentsActivity.this, CommentDetailActivity.class);
				intent.putExtra("activity_bean_comment_detail", commentBean);
				intent.putExtra("activityId", mLastActivityBean.getId());
				ActivityConstant.tempTweetItem = mCommentAdapter.getmTweentList().get(position - 2);
				startActivityForResult(intent, COMMENT_REQUEST_CODE);
			}
		}
	}

	/**
	 * 用来进行长按评论删除操作
	 * 
	 */
	private class MyOnItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the user's own comments open the delete dialog. The event is consumed in every
			// case because the method returns true.
			if (position != 0 && position != 1 && position < mCommentsList.size() + 2) {
				CommentBean bean = mCommentsList.get(position - 2);
				long uid = bean.getUid();
				// mUid must be numeric here, since Long.parseLong throws on any other text.
				long createUid = Long.parseLong(mUid);
				if (uid == createUid) {
					mCommentDeletePosition = position -2;
					mOperateDialog.show();
				}
			}
			return true;
		}

	}

	private class MyOnTaskDoingListener implements RefreshListView.OnTaskDoingListener {

		@Override
		public void refreshingData(RefreshListView listView) {
			// Pull-to-refresh resets the pager so the handler treats the response as page 1.
			currentPager = 0;
			requestComments();
		}

		@Override
		public void loadMoreData(RefreshListView listView) {
			// Load-more keeps currentPager, so it requests the page after the last one loaded.
			requestComments();
		}

	}

	/**
	 * 该回调接口用于HeaderView的返回键点击
	 */
	private HeaderView.OnButtonClickListener mBackButtonClickListener = new HeaderView.OnButtonClickListener() {
		@Override
		public boolean onClick(View view) {
			return false;
		}
	};

	/**
	 * 该回调接口用于HeaderView右侧Button的点击
	 */
	private View.OnClickListener mHeaderRightButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the compose screen for this activity id, using the same request code as the
			// comment detail screen.
			Intent intent = new Intent(ActivityCommentsActivity.this, ReplyActivityActivity.class);
			intent.putExtra("id", mLastActivityBean.getId());
			startActivityForResult(intent, COMMENT_REQUEST_CODE);
		}
	};

	/**
	 * 用来进行把本页页面布局的操作反馈到本页
	 */
	private CommentAdapter.CommentAdapterBack commentAdapterBackListenner = new CommentAdapter.CommentAdapterBack() {

		@Override
		public void onReplyClick(int position, long commentId, long replyId) {// 编辑回調
			// The reply target is stored before the input screen opens; onSend and changeReplyUI
			// read these values once the text comes back.
			mPosition = position;
			mModuleId = commentId;
			mReplyId = replyId;
			Intent intent = new Intent(ActivityCommentsActivity.this, ViewSoftInput.class);
			intent.putExtra("id", 0);
			intent.putExtra("sendType", 1);
			intent.putExtra("isPublishButton", true);
			startActivity(intent);
		}

		@Override
		public void onIntoDetailClick() {
			Intent intent = new Intent(ActivityCommentsActivity.this, BriefActivityDescribe.class);
			intent.putExtra("activity_bean_2", mLastActivityBean);
			intent.putExtra("desc_bean", mMainComment);
			intent.putExtra("isCreator",
					(mUid.equals(mLastActivityBean.getUid() + "") ? true : false));
			startActivity(intent);
		}

		@Override
		public void onItemClick(int position) {
			// Here the position is used directly as an index into mCommentsList, with no offset of
			// 2.
			CommentBean commentBean = mCommentsList.get(position);
			mIntoNextPagerPosition = position;
			Intent intent = new Intent(ActivityCommentsActivity.this, CommentDetailActivity.class);
			intent.putExtra("activity_bean_comment_detail", commentBean);
			intent.putExtra("activityId", mLastActivityBean.getId());
			intent.putExtra("canReply", canReply);
			// The matching adapter item is left in a shared static for the detail screen to read.
			ActivityConstant.tempTweetItem = mCommentAdapter.getmTweentList().get(position);
			startActivityForResult(intent, COMMENT_REQUEST_CODE);
		}

		@Override
		public void onOpusClick(boolean isResult) {
			Intent intent = new Intent(ActivityCommentsActivity.this, OpusActivity.class);
			intent.putExtra("ativityId", mLastActivityBean.getId());
			// opus_status is 0 when no header has arrived yet or the status is 1, and 1 otherwise.
			if (mMainComment == null || mMainComment.getStatus() == 1) {
				intent.putExtra("opus_status", 0);
			} else {
				intent.putExtra("opus_status", 1);
			}
			intent.putExtra("isCreator",
					(mUid.equals(mLastActivityBean.getUid() + "") ? true : false));
			intent.putExtra("isAttend", isAttend);
			if (isResult) {
				intent.putExtra("isOpusResult", true);
			}
			startActivity(intent);
		}
	};

	/**
	 * Index of the comment last opened in the detail screen, -1 until one is opened;
	 * onActivityResult reads it.
	 */
	private int mIntoNextPagerPosition = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case COMMENT_REQUEST_CODE:
			// Result 1 replaces the comment's replies with ActivityConstant.tempList and sets the
			// count to its size, when that list is not null. Result 2 removes the comment and
			// lowers the discussion count. Both then redraw.
			if (resultCode != RESULT_CANCELED) {
				if (resultCode == 1) {
					if (ActivityConstant.tempList != null) {
						CommentBean commentBean = mCommentsList.get(mIntoNextPagerPosition);
						commentBean.setComments(ActivityConstant.tempList);
						commentBean.setCommentCount(ActivityConstant.tempList.size());
					}
					changeUI();
				} else if (resultCode == 2) {
					mCommentsList.remove(mIntoNextPagerPosition);
					mMainComment.setDiscuss(mMainComment.getDiscuss() - 1);
					changeUI();
				}
			}

			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_attend_activity:
			attendActivity();
			break;
		}
	}

	@Override
	public void onSend(Map<String, Object> datas) {
		String words = (String) datas.get("words");
		// The map must hold a Boolean under "sendFlag"; a missing value fails when it is unboxed.
		boolean sendFlag = (Boolean) datas.get("sendFlag");
		if (sendFlag) {
			repleyComment(words);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only Message payloads are forwarded, so broadcast events are handled by the same switch
		// as network results; any other data is ignored.
		if (data instanceof Message) {
			mHandler.sendMessage((Message) data);
		}
	}

	/**
	 * 长按文本时弹出复制窗口
	 */
	private View.OnLongClickListener mCopyLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View tv) {
			final CopyPopuWindow copyPopuWindow = new CopyPopuWindow(ActivityCommentsActivity.this, tv);
			copyPopuWindow.setTvOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(imageSpanUtils.getImageSpan((TextView) tv, false));
					copyPopuWindow.dismiss();
				}
			});
			copyPopuWindow.show();
			return true;
		}
	};
}
