/*
 * Shows a paged list of notices for the current host user, with pull-to-refresh at the top and
 * load-more at the bottom. A refresh resets to page 1 and runs RefreshTweetItems on the app
 * executor. A load-more builds a pager for the next page and submits loadTweetsTask. Both workers
 * call TweetService.loadSimpleNoticeList, wrap each Tweet in a TweetItem and post the result to
 * tweetHandler, which then changes tweetItems and the views. The volatile isRefreshing and
 * isLoadingMore flags, together with the loadMoreF future, stop a load-more from starting while a
 * refresh or another load-more is running.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.NoticeListAdapter;
import cn.com.belterix.clover.common.listener.OnPubNoticeListener;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.ClassCreateActivity;
import cn.com.belterix.clover.view.JoinClassByCodeActivity;
import cn.com.belterix.clover.view.NoticeDetailView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.model.XmppMsgController;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class NoticeFragment extends FoxIocFragment implements OnPubNoticeListener {

	public static final String TAG = "Clover-TweetView";

	/**
	 * Message codes read by MyHandler; its switch also takes the resource ids
	 * R.id.VIEW_TWEETS_REFRESH_TOP and R.id.SHOW_NET_ERROR_PAGE as codes.
	 */
	public static final int VIEW_STATE_TWEETS_ERROR = -1;
	public static final int VIEW_STATE_TWEETS_LOAD_SUCCESS = 0;
	public static final int VIEW_STATE_TWEETS_REFRESH_SUCCESS = 1;
	public static final int VIEW_STATE_EMPTY_LIST = 2;
	public static final int VIEW_STATE_SHOW_PICTURES_IN_TWEET = 0x1f;
	public static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 0x0a;
	public static final int VIEW_STATE_FILE_DOWNLOAD_SUCCESS = 0x29;
	public static final int VIEW_STATE_FILE_FLUSH_RATE = 0x2a;

	/**
	 * Set by the workers from the size of the page that came back, and read on the handler side to
	 * choose between noMoreDataToBeLoaded and loadMoreDataComplete; it is also passed to the
	 * detail screen.
	 */
	private boolean isExistMoreData = false;
	/**
	 * Last page that has actually been shown: 1 after a refresh, and moved to the pager's page
	 * only when a load-more result reaches the handler.
	 */
	private int currentPage = 1;
	/**
	 * isRefreshing is true from refreshTweetItems until RefreshTweetItems finishes or fails, and
	 * loadTweetsFromServer refuses a load-more while it is set; isLoadingMore covers the body of
	 * loadTweetsTask.
	 */
	private volatile boolean isRefreshing;
	private volatile boolean isLoadingMore;
	
	@ViewInject(id = R.id.view_tweets_listview)
	private RefreshListView lvTweets;
	private NoticeListAdapter adtTweets;
	@ViewInject(id = R.id.pull_to_refresh_header_view)
	private View vRefreshHeaderView;//更新头
	
	@ViewInject(id = R.id.pull_to_refresh_header_view_icon)
	private View vCloverLoading;
	/**
	 * Non-null only when showRefreshView started the full-size loading header on an empty list;
	 * the first result shown clears it.
	 */
	private AnimationDrawable animCloverLoading;
	
	@ViewInject(id = R.id.view_load_fail)
	private View emptyView;

	@ViewInject(id = R.id.view_http_err)
	private View httpErrView;
	
	@ViewInject(id = R.id.refresh_page)
	private View refreshView;
	
	@ViewInject(id = R.id.download_box)
	private View vFileDownload;
	
	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	
	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;
	
	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	
	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	
	@ViewInject(id = R.id.widget_attachment_download_cancel)
	private ImageView tvFileDownloadCancel;

	@ViewInject(id = R.id.add_layout)
	private View addLayout;
	@ViewInject(id = R.id.add_class)
	private TextView addTextView;
	@ViewInject(id = R.id.tv1)
	private TextView addTtitle;
	@ViewInject(id = R.id.create_class)
	private TextView createTextView;
	
	/**
	 * Backing list of the adapter, cleared and refilled in place rather than replaced after
	 * onCreateView, so the instance given to the adapter and to setNoticeItems is the one being
	 * filled.
	 */
	private List<TweetItem> tweetItems;
	private View newNoticeTip;
	@Inject
	private TweetService tweetService;
	@Inject
	private HttpUtils httpUtils;
	/**
	 * Pager of the current load-more; the handler reads its page number when that load succeeds,
	 * and the guard in loadMoreData keeps it from being replaced while loadMoreF is running.
	 */
	private Pager<Tweet> pager;
	private AppContext appContext;
	/**
	 * Future of the last submitted loadTweetsTask, used both to skip a new load-more while one
	 * runs and to cancel it when the fragment is hidden.
	 */
	private Future<?> loadMoreF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.e("notice oncreate");
		appContext = AppContext.getInstance();
	}

	private void showEmptyTips() {
		emptyView.setVisibility(View.VISIBLE);
	}
	
	private void hideEmptyTips() {
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * The retry listener is set each time the page is shown, and a tap starts a fresh page-1
	 * refresh.
	 */
	private void showNetErrPage() {
		httpErrView.setVisibility(View.VISIBLE);
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshTweetItems();
			}
		});
	}
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_notice_list, null);
		
		view.findViewById(R.id.header).setVisibility(View.GONE);
		//通知单击事件
		lvTweets.setOnItemClickListener(noticeItemClickListener);
		// Each created view starts with a new empty list and paging back on the first page.
		tweetItems = new ArrayList<TweetItem>();
		appContext.setNoticeItems(tweetItems);
		currentPage = 1;
		//数据加载监听
		lvTweets.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {
			@Override
			public void refreshingData(RefreshListView listView) {
				refreshTweetItems();
			}
			
			@Override
			public void loadMoreData(RefreshListView listView) {
				// Starts only when no load-more is flagged and the previous future has finished or
				// was never made, so reaching the bottom again while a request is in flight is
				// ignored.
				if(!isLoadingMore && (loadMoreF == null || loadMoreF.isDone())){
					// The next page is asked for, and the page number goes up only when it has
					// come (the handler), so the first load-more after a refresh asks for page 2
					// and one that backs off or fails asks for the same page again.
					pager = new Pager<Tweet>(15, currentPage + 1);
					loadTweetsFromServer();
				}
			}
			
		});
		// The first refresh on view creation runs only when the app list includes "classSquare";
		// otherwise the list stays empty until setUserVisibleHint finds it empty and refreshes.
		if(appContext.getApps().contains("classSquare")){
			showRefreshView();
			refreshTweetItems();
		}
		
		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		//界面可见且已经show
		if(isVisibleToUser && lvTweets!=null){
			// A notice reported through onPub forces a refresh now, and the pending refreshNotice
			// is removed first so the same notice does not start a second refresh.
			if(hasNotice){
				mHandler.removeCallbacks(refreshNotice);
				refresh();
			}else{
				//没有刷新线程则刷新数据
				if(!isRefreshing 
						&& tweetItems.size() == 0) {
					refresh();
				}
			}
		} else if(!isVisibleToUser){
			// Hiding the fragment interrupts an unfinished load-more and resets the list's footer
			// state.
			if(loadMoreF != null && !loadMoreF.isDone()){
				loadMoreF.cancel(true);
				lvTweets.setLoadingMoreDataState(false);
			}
		}
	}
	
	private void refreshNewNoticeTips() {
		// Run after each successful refresh to reset the controller's NEW_NOTICE state and then
		// refresh it.
		XmppMsgController.Factory.create(0).resert(SysType.NEW_NOTICE);
		XmppMsgController.Factory.create(0).refresh();
	}

	//显示刷新view
	private void showRefreshView() {
		// Scrolling to the top is queued on tweetHandler instead of done here.
		tweetHandler.sendEmptyMessage(R.id.VIEW_TWEETS_REFRESH_TOP);
		
		// An empty list has nothing to pull, so the separate header with the animated background
		// is shown; a filled list uses its own pull header, and animCloverLoading stays unset.
		if(CollectionUtils.isEmpty(tweetItems)){
			vRefreshHeaderView.setVisibility(View.VISIBLE);
			animCloverLoading = (AnimationDrawable) vCloverLoading.getBackground();
			animCloverLoading.start();
		}else{
			lvTweets.showHeaderView();
			lvTweets.startLoadingAnimation();
		}
	}
	
	private void loadTweetsFromServer() {
		// A load-more that arrives during a refresh is dropped and its footer reset, because the
		// refresh result will replace the whole list.
		if(!isRefreshing) {
			loadMoreF = appContext.getExecutor().subit(loadTweetsTask);
		}else{
			//正在刷新中，加载更多结束
			lvTweets.setLoadingMoreDataState(false);
		}
	}
	
	//数据刷新方法
	public void refresh(){
		// Guards calls that arrive before the list view exists.
		if(lvTweets!=null){
			showRefreshView();
			refreshTweetItems();
		}
	}
	
	/**
	 * Resets paging state and hides the error and empty pages on the calling thread, then loads
	 * page 1 of 15 items on the executor. isRefreshing is raised before the task is queued, so any
	 * load-more that starts in between is already refused.
	 */
	public void refreshTweetItems(){
		currentPage = 1;
		Pager<Tweet> newPager = new Pager<Tweet>(15, currentPage);
		isExistMoreData = false;
		httpErrView.setVisibility(View.GONE);
		hideEmptyTips();
		isRefreshing = true;
		appContext.getExecutor().execute(new RefreshTweetItems(newPager));
	}
	
	/**
	 * On refresh success, the first call creates the adapter over tweetItems and removes the
	 * full-size loading header; later calls only notify the adapter. It then ends the pull state,
	 * scrolls to the top, sets the footer from isExistMoreData and clears hasNotice.
	 */
	private void onTweetsRefreshedSuccess() {
		//展示数据
		if(adtTweets == null) {
			if(tweetItems == null) {
				tweetItems = new ArrayList<TweetItem>();
			}
			adtTweets = new NoticeListAdapter(getActivity());
			adtTweets.setList(tweetItems);
			lvTweets.setAdapter(adtTweets);
			lvTweets.setOnScrollListener(onScrollListener);
			if(animCloverLoading != null) {
				vRefreshHeaderView.setVisibility(View.GONE);
				animCloverLoading.stop();
				animCloverLoading = null;
			}
		} else {
			adtTweets.notifyDataSetChanged();
		}
		//刷新完成
		lvTweets.refreshingDataComplete();
		lvTweets.setSelection(0);
		//是否可加载更多
		if(!isExistMoreData) {
			lvTweets.noMoreDataToBeLoaded();
		}else{
			lvTweets.loadMoreDataComplete();
		}
		refreshNewNoticeTips();
		hasNotice = false;
	}
	
	/**
	 * Load-more counterpart of onTweetsRefreshedSuccess: it does not end the pull state, scroll to
	 * the top or touch the notice state, so the user keeps their place while the new page is
	 * appended.
	 */
	private void showTweetView(){
		//展示数据
		if(adtTweets == null) {
			if(tweetItems == null) {
				tweetItems = new ArrayList<TweetItem>();
			}
			adtTweets = new NoticeListAdapter(getActivity());
			lvTweets.setAdapter(adtTweets);
			adtTweets.setList(tweetItems);
			lvTweets.setOnScrollListener(onScrollListener);
			if(animCloverLoading != null) {
				vRefreshHeaderView.setVisibility(View.GONE);
				animCloverLoading.stop();
				animCloverLoading = null;
			}
		} else {
			adtTweets.notifyDataSetChanged();
		}
		//是否可加载更多
		if(!isExistMoreData) {
			lvTweets.noMoreDataToBeLoaded();
		}else{
			lvTweets.loadMoreDataComplete();
		}
		lvTweets.setExistMoreData(true);
	}
	
	/**
	 * Called from worker threads; the message carries the exception text, which MyHandler shows as
	 * a warning toast before resetting the footer.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		tweetHandler.sendMessage(msg);
	}
	
	private void showErrorMessage(String errorMsg) {
		FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		hideRefreshView();
	}
	
	private void hideRefreshView() {
		if(animCloverLoading != null && animCloverLoading.isRunning()) {
			animCloverLoading.stop();
		}
		vRefreshHeaderView.setVisibility(View.GONE);
	}
	
	private boolean isAuth() {
		return true;
	}
	
	@Override
	public void onResume() {
		if(!isAuth()){
			lvTweets.setVisibility(View.GONE);
			addLayout.setVisibility(View.VISIBLE);
			if(appContext.getHost().isParent()){
				addTextView.setText(R.string.child_no_classid);
				addTtitle.setText("");
			}else{
				addTtitle.setText(R.string.no_class_id_warning);
				addTextView.setText(Html.fromHtml("<u>"+getString(R.string.join_code_title)+"</u>"));
				addTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), JoinClassByCodeActivity.class);
						startActivity(intent);
					}
				});
				if(appContext.getHost().isTeacher() && AppContext.getSharedPreferenceUtils().getBoolean("key_createClass", false)) {
					createTextView.setVisibility(View.VISIBLE);
					createTextView.setText(Html.fromHtml("<u>"+getString(R.string.create_class_title)+"</u>"));
					createTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), ClassCreateActivity.class);
							startActivity(intent);
						}
					});
				}
			}
		}else{
			addLayout.setVisibility(View.GONE);
			lvTweets.setVisibility(View.VISIBLE);
		}
		// Redraws rows on return, which also shows the read counts changed by the item click
		// listener.
		if(adtTweets!=null){
			adtTweets.notifyDataSetChanged();
		}
		StatService.onResume(getActivity());
		// Registered here and cleared only in onDestroy, so onPub can still arrive while the
		// fragment is paused.
		appContext.setOnPubNoticeListener(this);
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Drops queued results so that no tweetHandler message reaches the destroyed fragment.
		tweetHandler.removeCallbacksAndMessages(null);
		appContext.setOnPubNoticeListener(null);
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener noticeItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is taken from the list's adapter, and a position with no item is ignored.
			TweetItem item = (TweetItem) parent.getAdapter().getItem(position);
			if(item == null){
				return;
			}
			int readCount = item.getReadCount();
			int notReadCount = item.getNotReadCount();
			// Marks an unread notice as read on the in-memory item before the detail opens:
			// readCount 3 and notReadCount 5 become 4 and 4, and the status goes from NOT_READ (1)
			// to HAS_READ (2).
			if(NOT_READ == item.getReadStatus()){
				++readCount;
				--notReadCount;
				item.setReadCount(readCount);
				item.setNotReadCount(notReadCount);
				item.setReadStatus(HAS_READ);
			}
			Intent intent = new Intent(getActivity(),NoticeDetailView.class);
			intent.putExtra("position", position);
			intent.putExtra("isExistMoreData", isExistMoreData);
			intent.putExtra("currentPage", currentPage);
			startActivity(intent);
		}
	};

	private MyHandler tweetHandler = new MyHandler(this);

	/**
	 * Static, so queued messages hold only a weak reference to the fragment.
	 */
	static class MyHandler extends Handler{

		WeakReference<NoticeFragment> reference;

		public MyHandler(NoticeFragment fragment){
			reference = new WeakReference<NoticeFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NoticeFragment fragment = reference.get();
			switch(msg.what){
				case R.id.VIEW_TWEETS_REFRESH_TOP://置顶
					fragment.lvTweets.setSelection(0);
					break;
				case VIEW_STATE_TWEETS_ERROR: // 从服务器获取消息时发生错误
					String errorMsg = (String) msg.obj;
					fragment.showErrorMessage(errorMsg);
					fragment.lvTweets.setLoadingMoreDataState(false);// 加载失败
					break;
				case VIEW_STATE_TWEETS_LOAD_SUCCESS:
					// The page number is committed only now that the page has arrived. A null obj
					// (an empty page) still advances it and, since the worker cleared
					// isExistMoreData, ends in the no-more footer.
					fragment.currentPage = fragment.pager.getCurrentPage();
					if(msg.obj != null){
						List<TweetItem> _items = (List<TweetItem>) msg.obj;
						fragment.tweetItems.addAll(_items);
					}
					fragment.showTweetView();
					break;
				case R.id.SHOW_NET_ERROR_PAGE:
					fragment.lvTweets.refreshingDataComplete();
					// When AppContext's square item list is empty, the full error page with its
					// retry button is shown; otherwise only a toast appears.
					if(AppContext.getInstance().getSquareTweetItems().size()==0){
						fragment.showNetErrPage();
						fragment.hideRefreshView();
					}else{
						errorMsg = (String) msg.obj;
						fragment.showErrorMessage(errorMsg);
					}
					break;
				case VIEW_STATE_TWEETS_REFRESH_SUCCESS:
					if(msg.obj != null){
						List<TweetItem> _items = (List<TweetItem>) msg.obj;
						// Refresh replaces the whole list: 40 shown items and a 15-item page 1
						// leave 15.
						fragment.tweetItems.clear();
						fragment.tweetItems.addAll(0, _items);
					}
					fragment.onTweetsRefreshedSuccess();
					break;
				case VIEW_STATE_EMPTY_LIST:
					// An empty first page ends the pull state and shows the empty page, leaving
					// tweetItems and the adapter as they were.
					fragment.lvTweets.refreshingDataComplete();
					fragment.hideRefreshView();
					fragment.showEmptyTips();
					break;
				default: break;
			}
			super.handleMessage(msg);
		}
	};

	private Runnable loadTweetsTask = new Runnable(){

		@Override
		public void run() {
			// The flags are set on the worker thread, so right after submit isLoadingMore can
			// still be false; loadMoreData also checks loadMoreF, which covers that gap.
			isLoadingMore = true;
			isExistMoreData = false;
			// Fallback when no pager was set: it loads currentPage itself, not the next page.
			if(pager==null){
				pager = new Pager<Tweet>(15, currentPage);
			}
			try {
				tweetService.loadSimpleNoticeList(appContext.getHost().getId(), pager, getActivity());
			} catch (final Exception e){
				// isLoadingMore is cleared before the error is posted, so a retry is allowed as
				// soon as the toast shows.
				isLoadingMore = false;
				sendErrorMessage(e.getMessage());
				return;
			}
			List<Tweet> tweets = pager.getContent();
			if(!CollectionUtils.isEmpty(tweets)){
				List<TweetItem> tempTweetItems = new ArrayList<TweetItem>();
				TweetItem tweetItem = null;
				for (Tweet tweet : tweets) {
					tweetItem = new TweetItem(tweet);
					tempTweetItems.add(tweetItem);
				}
				// 满一页则可能还有更多数据
				if (tempTweetItems.size() == 15) {
					isExistMoreData = true;
				} else {
					isExistMoreData = false;
				}
				tweetHandler.obtainMessage(
						VIEW_STATE_TWEETS_LOAD_SUCCESS,tempTweetItems).sendToTarget();
			}else{
				isExistMoreData = false;
				tweetHandler.sendEmptyMessage(VIEW_STATE_TWEETS_LOAD_SUCCESS);
			}
			isLoadingMore = false;
		}

	};

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Scroll events are passed on to RefreshListView's own handlers, and the switch below
			// adds nothing for any state.
			lvTweets.onScrollStateChanged(view,scrollState);
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			default:
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			lvTweets.onScroll(view,firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	};

	/**
	 * Page-1 loader used by every refresh, with its own pager so it never shares the load-more
	 * pager field.
	 */
	private class RefreshTweetItems implements Runnable {

		private Pager<Tweet> newPager;

		private RefreshTweetItems(Pager<Tweet> newPager) {
			this.newPager = newPager;
		}

		@Override
		public void run() {
			try {
				tweetService.loadSimpleNoticeList(appContext.getHost().getId(),newPager, getActivity());
			} catch (Exception e) {
				// Failure clears isRefreshing so load-more is allowed again, and reports through
				// SHOW_NET_ERROR_PAGE, the code that can show the full error page.
				isRefreshing = false;
				Message msg = tweetHandler.obtainMessage(
						R.id.SHOW_NET_ERROR_PAGE, e.getMessage());
				msg.sendToTarget();
				return;
			}
			List<Tweet> tweets = newPager.getContent();
			List<TweetItem> tempTweetItems = new ArrayList<TweetItem>();
			if (!CollectionUtils.isEmpty(tweets)) {
				TweetItem tweetItem = null;
				for (Tweet tweet : tweets) {
					tweetItem = new TweetItem(tweet);
					// Items that TweetItem.equals finds equal are dropped, and the check below
					// counts what is left: 15 tweets with two equal ones give 14 items, which
					// turns load-more off.
					if (!tempTweetItems.contains(tweetItem)) {
						tempTweetItems.add(tweetItem);
					}
				}
				// 满一页则可能还有更多数据
				if(tempTweetItems.size() >= 15){
					isExistMoreData = true;
				}else{
					isExistMoreData = false;
				}
				Message msg = tweetHandler.obtainMessage(
						VIEW_STATE_TWEETS_REFRESH_SUCCESS,tempTweetItems);
				msg.sendToTarget();
			}else{
				// An empty page 1 only posts VIEW_STATE_EMPTY_LIST, and isExistMoreData keeps the
				// false set by refreshTweetItems.
				tweetHandler.sendEmptyMessage(VIEW_STATE_EMPTY_LIST);
			}
			isRefreshing = false ;
		}

	}
	/**
	 * Used only to post refreshNotice from onPub; setUserVisibleHint removes that runnable when it
	 * refreshes first.
	 */
	Handler mHandler=new Handler();
	private Runnable refreshNotice = new Runnable() {
		@Override
		public void run() {
			refreshTweetItems();
		}
	};
	@Override
	public void onPub() {
		showRefreshView();
		hasNotice = true;
		mHandler.post(refreshNotice);
	}

	/**
	 * Read-status values compared with TweetItem.getReadStatus in the click listener.
	 */
	static final int NOT_READ = 1;//未读
	static final int HAS_READ = 2;//已读

	private boolean hasNotice;
	public boolean isRefreshing() {
		return isRefreshing;
	}
}
