/*
 * Shows a pageable list of albums for one group and hands the album the user taps to the hosting
 * ImageGridActivity. The group and sheild ids come in through the fragment arguments set by
 * newInstance, and every request sends them with a page number and PAGE_SIZE. Pull-to-refresh and
 * load-more both go through loadAlbums and share one page counter and one task listener. That
 * listener appends each page to albumList, feeds the adapter and switches the list's pull modes
 * off once the data runs out. A tapped row is passed to selectAlbum on the host.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.album.model.GroupAlbumModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.GetGroupAlbumTask;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.sslcs.multiselectalbum.ImageGridActivity;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

public class SelectAlbumFragment extends FoxIocFragment implements View.OnClickListener, IXListViewRefreshListener, IXListViewLoadMore, AdapterView.OnItemClickListener {
	
	/**
	 * Rows asked for per request; a reply with fewer rows than this is taken as the last page.
	 */
	private static final long PAGE_SIZE = 20;
	@Inject HttpUtils httpUtils;
	/**
	 * Holds every page received, in arrival order, and is given whole to the adapter after each
	 * successful page.
	 */
	List<GroupAlbumListModel> albumList = new ArrayList<GroupAlbumListModel>();
	AlbumAdapter mAdapter;
	BitmapManager bitmapManager;
	/**
	 * One-based number of the next page to request; loadAlbums advances it and onFailed steps it
	 * back.
	 */
	int page = 1;
	long sheildId;
	long groupId;
	IXListView listview;
	/**
	 * Host cast once in onCreate; it builds each task and receives the chosen album.
	 */
	ImageGridActivity activity;
	
	/**
	 * Arguments are stored under "gId" and "sId" and read back in onCreate, so the fragment must
	 * be built here: without arguments, getArguments returns null and onCreate throws.
	 */
	public static SelectAlbumFragment newInstance(long gId, long sId) {
    	SelectAlbumFragment fragment = new SelectAlbumFragment();
    	Bundle extra = new Bundle();
    	extra.putLong("gId", gId);
    	extra.putLong("sId", sId);
    	fragment.setArguments(extra);
    	return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmapManager = AppContext.getInstance().getBitmapManager();
		// Throws ClassCastException if the host is not an ImageGridActivity.
		activity = (ImageGridActivity)getActivity();
		Bundle extra = getArguments();
		groupId = extra.getLong("gId");
		sheildId = extra.getLong("sId");
	}
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_select_album, null);
		view.findViewById(R.id.header_back).setOnClickListener(this);
		listview = (IXListView)view.findViewById(R.id.xlistview);
		mAdapter = new AlbumAdapter(getActivity());
		listview.setAdapter(mAdapter);
		// This fragment serves as both the refresh and the load-more listener, and both callbacks
		// call loadAlbums.
		listview.setPullRefreshEnable(this);
		listview.setPullLoadEnable(this);
		listview.setOnItemClickListener(this);
		listview.startRefresh();
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// The header back button is the only view with this listener, so any click pops this
		// fragment.
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onRefresh() {
		loadAlbums();
	}
	
	@Override
	public void onLoadMore() {
		loadAlbums();
	}
	
	private void loadAlbums() {
		GetGroupAlbumTask mTask = new GetGroupAlbumTask(activity);
		mTask.setTaskListener(taskFreshListener);
		// Post-increment sends the current page and then advances it, so the first call asks for
		// page 1 and the next for page 2. Refresh and load-more share this counter, so each call
		// fetches the page after the previous one; a failed call gives its page back.
		mTask.execute(new Long[]{groupId, sheildId, (long) page++, PAGE_SIZE});
	}
	
	/**
	 * Shared by every request, whether it came from refresh or from load-more.
	 */
	private BaseTask.TaskListener<GroupAlbumModel> taskFreshListener = new BaseTask.TaskListener<GroupAlbumModel>() {

		@Override
		public void onSucess(GroupAlbumModel result) {
			// After any response, pull-to-refresh stays off, so further pages come only through
			// load-more.
			listview.disablePullRefreash();
			listview.stopLoadMore();
			if (result.isSuccess()) {
				if (CollectionUtils.isEmpty(result.getList())) {
					listview.disablePullLoad();
				} else {
					// With PAGE_SIZE 20, a reply of 7 rows marks the end and disables load-more. A
					// reply of exactly 20 keeps it on, and if the next request returns no rows,
					// the empty branch above disables it.
					if (result.getList().size() < PAGE_SIZE) {
						listview.disablePullLoad();
					}
					albumList.addAll(result.getList());
					mAdapter.setList(albumList);
				}
			} else {
				// The request arrived but the server reported failure, so only its message is
				// shown.
				FoxToast.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			// Returns the page number that the post-increment in loadAlbums used, so the next
			// attempt asks for the same page again.
			page--;
			listview.setLoadFailed();
			listview.disablePullRefreash();
			FoxToast.showWarning(activity, exception.getMessage(), Toast.LENGTH_SHORT);
		}};
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is read through the list's own adapter, and a null item is ignored.
			GroupAlbumListModel item = (GroupAlbumListModel)parent.getAdapter().getItem(position);
			if (item != null) {
				activity.selectAlbum(item);
			}
		}
	
	@Override
	public void onResume() {
		super.onResume();
		// Opens page tracking under the same label that onPause closes.
		StatService.trackBeginPage(getActivity(), getString(R.string.class_album_select));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(getActivity(), getString(R.string.class_album_select));
	}
	
	/**
	 * Draws one row per album from mList, the list last passed to setList.
	 */
	class AlbumAdapter extends ArrayListAdapter<GroupAlbumListModel> {
		
		public AlbumAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			GroupAlbumListModel group;
			// A new row is inflated and its views are cached in a ViewHolder tag. A recycled row
			// reuses the views from its tag.
			if (row == null) {
				holder = new ViewHolder();
				row = mContext.getLayoutInflater().inflate(R.layout.item_select_album, null);
				holder.text = (TextView)row.findViewById(R.id.album_text);
				holder.image = (ImageView)row.findViewById(R.id.album_icon);
				row.setTag(holder);
			} else {
				holder = (ViewHolder)row.getTag();
			}
			group = mList.get(position);
			// The thumbnail URL is built from the HTTP host and the album's rId turned into a
			// string.
			String url = Constants.buildThumbPictureUrl(httpUtils.getHost(), "" + group.getrId());
			bitmapManager.loadBitmap(url, null, null, holder.image);
			// For example, an album named "Trip" with count 12 shows as "Trip (12)".
			holder.text.setText(group.getName() + " (" + group.getCount() + ")");
			return row;
		}
		
	}
	
	/**
	 * Caches a row's text and icon views so that recycled rows skip findViewById.
	 */
	static class ViewHolder{
		TextView text;
		ImageView image; 
	}
	
}
