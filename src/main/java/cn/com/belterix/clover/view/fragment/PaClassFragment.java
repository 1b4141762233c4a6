/*
 * Fills a pull-to-refresh, pull-to-load list with pages of up to 15 posts fetched in the
 * background. The list's refresh and load-more callbacks both call loadLearnSituations with a type
 * flag. The flag picks which id cursor is sent to the server and whether the page goes before or
 * after the shared situations list, which is then handed to the adapter. Pull-up loading is
 * switched off or on from the page size and from whether anything is shown yet.
 */
package cn.com.belterix.clover.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.com.belterix.clover.adapter.ClassAppAdapter;
import cn.com.belterix.clover.adapter.PaClassAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.TweetDTO;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PaClassFragment extends ClassAppFragment implements IXListViewRefreshListener,IXListViewLoadMore,View.OnClickListener {

	/**
	 * Type flags for loadLearnSituations; for the cursor and for where a page is inserted, any
	 * value other than LOAD_REFREASH is treated as a load-more.
	 */
	static final int LOAD_MORE = 0x110;
	static final int LOAD_REFREASH = 0x111;
	@Inject
	private HttpUtils httpUtils;
	private IXListView mList;
	private PaClassAdapter mAdapter;
	/**
	 * Every post loaded so far: refresh pages go to the front and load-more pages to the end, so
	 * the first item's id bounds a refresh request and the last item's id bounds a load-more
	 * request.
	 */
	private List<TweetItem> situations = new ArrayList<TweetItem>();

	@Override
	public View onCreateView(FoxIocFragment.FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.class_app_parent_layout, null);
		initListView(v);
		mList.setPullLoadEnable(this);
		mList.startRefresh();
		mList.NotRefreshAtBegin();
		return v;
	}

	private void initListView(View v) {
		mList = (IXListView) v.findViewById(R.id.listview);
		// mGridAdapter and appItems come from ClassAppFragment; the grid adapter is passed into
		// the list adapter, and item taps come back to this fragment through setOnAppItemListener.
		mGridAdapter = new ClassAppAdapter(mainActivity, appItems);
		mAdapter = new PaClassAdapter(mainActivity, httpUtils, mGridAdapter);
        mAdapter.setOnAppItemListener(this);
		mList.setAdapter(mAdapter);
		mList.setPullRefreshEnable(this);
		mList.setPullLoadEnable(this);
	}

	@Override
	public void onLoadMore() {
		loadLearnSituations(LOAD_MORE);

	}
	@Override
	public void onRefresh() {
		loadLearnSituations(LOAD_REFREASH);

	}
	
	/**
	 * Runs one fetch on a BaseTask: the background step returns the converted page, or null after
	 * publishing an AlbumConnectException, and the listener then merges the page into situations.
	 * type is final because both anonymous classes read it.
	 */
	private void loadLearnSituations(final int type) {
		BaseTask<Void, List<TweetItem>> loadTask = new BaseTask<Void, List<TweetItem>>(mainActivity) {

			@Override
			protected List<TweetItem> doInBackground(Void... params) {
				AlbumApiImpl service = new AlbumApiImpl();
				List<TweetItem> datas = null;
				try {
					String minIdNotIncludeSelf = null;
					String maxIdNotIncludeSelf = null;
					// Example: with situations holding ids A to Z, a refresh sends A as
					// minIdNotIncludeSelf and a load-more sends Z as maxIdNotIncludeSelf; a
					// refresh on an empty list sends neither.
					if (type == LOAD_REFREASH) {
						if (situations.size() > 0) {
							minIdNotIncludeSelf = situations.get(0).getId();
						}
					} else {
						maxIdNotIncludeSelf = situations.get(situations.size() - 1).getId();
					}
					String result = service.loadSituations(mContext, minIdNotIncludeSelf, maxIdNotIncludeSelf, 15);
					// Gson returns null for an empty reply, and a null info falls through to
					// return null without publishing anything.
					Situations info = new Gson().fromJson(result, Situations.class);
					if (info != null) {
						if (info.isSuccess() && info.list != null) {
							datas = new ArrayList<TweetItem>();
							TweetItem item;
							for (TweetDTO dto : info.list) {
								// Each DTO becomes a TweetItem through toTweet with the current
								// host, and its type id and extras are copied onto the item.
								item = new TweetItem(dto.toTweet(httpUtils.getHost()));
								item.setTypeId(dto.getTypeId());
								item.setExtras(dto.getExtras());
								datas.add(item);
							}
							
							return datas;
						} else {
							publishProgress(new AlbumConnectException(info.getMsg()));
						}
					}
				} catch (Exception e) {
					// Failures in the request, the parsing or the conversion are all reported
					// through publishProgress with the exception's message.
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return datas;
			}
			
		};
		loadTask.setTaskListener(new BaseTask.TaskListener<List<TweetItem>>() {

			@Override
			public void onSucess(List<TweetItem> result) {
				// Both indicators are stopped whichever type ran.
				mList.stopRefresh();
				mList.stopLoadMore();
				if (!CollectionUtils.isEmpty(result)) {
					if (type == LOAD_REFREASH) {
						situations.addAll(0, result);
					} else {
						situations.addAll(result);
					}
					// A load-more (or first) page shorter than the requested 15 means nothing older
					// remains, so pull-up is turned off. A short refresh says nothing of older posts
					// and leaves pull-up as it was.
					if (result.size() < 15 && (type == LOAD_MORE || situations.size() == result.size())) {
						mList.disablePullLoad();
					} else if (result.size() >= 15) {
						mList.setPullLoadEnable(PaClassFragment.this);
					}
                    mAdapter.setList(situations);
				} else if (situations.size() == 0){
					mList.disablePullLoad();
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				// On failure, pull-up is likewise turned off only while the list is empty, so
				// posts already shown can still be paged.
				if (situations.size() == 0) {
					mList.disablePullLoad();
				}
				mList.stopRefresh();
				mList.stopLoadMore();
			}
		});
		loadTask.execute();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void setTitle(HeaderView headerView) {
		super.setTitle(headerView);
		headerView.setTitle(R.string.pa_classroom);
	}
	
	/**
	 * Gson target for the reply: MsgResult supplies the success flag and message, and the posts
	 * are read from the reply's list key.
	 */
	class Situations extends MsgResult {
		List<TweetDTO> list;
	}

}
