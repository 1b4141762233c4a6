/*
 * Shows a list of parents and lets the user add one. onCreateView inflates and caches the view,
 * binds a QuickAdapter over data and starts loadParentInfo, which fetches the list on a BaseTask
 * and replaces the rows on success. The header's add button opens RegistFragment with this
 * fragment as its target. A RESULT_OK reply pops that screen, triggers another load and is
 * forwarded to this fragment's own target.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 家长管理
 */
public class ParentListFragment extends FoxIocFragment implements View.OnClickListener {
	
	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.header_back)
	private View back;
	
	@ViewInject(id = R.id.header_title)
	private TextView title;
	
	@ViewInject(id = R.id.header_operate)
	private TextView operateTv;
	
	@ViewInject(id = R.id.class_listview)
	private ListView listView;
	
	@ViewInject(id = R.id.emptyView)
	private View emptyView;
	
	private QuickAdapter<ParentInfo> adapter;
	
	/**
	 * List the adapter is built over; it is cleared and refilled on each successful non-empty
	 * load.
	 */
	private List<ParentInfo> data = new ArrayList<ParentListFragment.ParentInfo>();
	/**
	 * Kept so that a later load can cancel one that is still running.
	 */
	private BaseTask<Void, ParentList> loadTask;
	/**
	 * Cached root view, non-null after the first onCreateView.
	 */
	private View view;
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached and reused, so the adapter setup and the first call to
		// loadParentInfo run only on first creation; an added parent loads the list again.
		if (view == null) {
			view = inflater.inflate(R.layout.single_listview, null);
			initHeader(view);
			adapter = new QuickAdapter<ParentInfo>(getActivity(), R.layout.item_class_members, data) {

				@Override
				protected void convert(BaseAdapterHelper helper, ParentInfo item) {
					// Each row's avatar URL is built from the server host and the parent's id; the
					// stu_code field of the shared row layout is hidden.
					String url = Constants.buildLoadAvatarUrl(httpUtils.getHost(), item.id);
					helper.setImageUrl(R.id.stu_avatar, url);
					helper.setText(R.id.stu_name, item.name);
					helper.setVisible(R.id.stu_code, false);
				}
			};
			listView.setAdapter(adapter);
			loadParentInfo();
		} else {
			// A reused view may still be attached to the previous container, and Android lets a
			// view have only one parent, so the old parent is emptied before the view is returned
			// again.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeAllViews();
			}
		}
		return view;
	}
	
	private void initHeader(View view) {
		title.setText(R.string.My_parent);
		operateTv.setVisibility(View.VISIBLE);
		operateTv.setText(R.string.add);
		
		back.setOnClickListener(this);
		operateTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_back:
				// Back pops the top back-stack entry.
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case R.id.header_operate:
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// RegistFragment is created with no prefilled values and TYPE_STUDENT, and this
				// fragment is set as its target.
				RegistFragment fragment = RegistFragment.newInstance(null, null, null, RegistFragment.TYPE_STUDENT);
				fragment.setTarget(ParentListFragment.this);
				
				ft.replace(R.id.fragment_container, fragment);
				// Added to the back stack so that onActivityResult's popBackStack, or the back
				// button, returns here.
				ft.addToBackStack(null);
				ft.commit();
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled: the registration screen is popped, the list is loaded again and
		// the result is passed on to this fragment's own target, if it has one.
		if (resultCode == Activity.RESULT_OK) {
			// The activity check skips the pop and the reload when this fragment is no longer
			// attached as the result arrives.
			if (getActivity() != null) {
				getActivity().getSupportFragmentManager().popBackStack();
				loadParentInfo();
			}
			if (getTargetFragment() != null) {
				getTargetFragment().onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	private void loadParentInfo() {
		
		// Only one load runs at a time: a task still RUNNING is cancelled with interruption before
		// the new one replaces it, while a PENDING task is left alone.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		loadTask = new BaseTask<Void, ParentList>(
				AppContext.getInstance()) {

			@Override
			protected ParentList doInBackground(Void... params) {
				AlbumApiImpl service = new AlbumApiImpl();
				try {
					String json = service.loadParentInfos();
					// A null reply returns null without publishing an error.
					if (json != null) {
						Gson gson = new Gson();
						return gson.fromJson(json, ParentList.class);
					}
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		loadTask.setTaskListener(new BaseTask.TaskListener<ParentList>() {

			@Override
			public void onSucess(ParentList result) {
				// A reply that reports failure changes nothing; a successful reply with an empty
				// or missing parentsList attaches the empty view and leaves the old rows in data.
				if (result.isSuccess()) {
					if (!CollectionUtils.isEmpty(result.parentsList)) {
						// The list is replaced, so a load after an added parent shows each
						// parent once.
						data.clear();
						data.addAll(result.parentsList);
						adapter.replaceAll(result.parentsList);
					} else {
						listView.setEmptyView(emptyView);
					}
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				// Every failure shows the same short server-not-responding warning, whatever the
				// exception holds.
				FoxToast.showWarning(AppContext.getInstance(), R.string.ex_login_failed_server_not_response, Toast.LENGTH_SHORT);
			}
		});
		// getActivity() must be non-null here, because the feed listener is built from the
		// activity's decor view.
		loadTask.setFeedListener(new DefaultFeedListener(getActivity().getWindow().getDecorView()));
		loadTask.execute();
	}
	
	/**
	 * Gson target: MsgResult supplies the success flag, and the rows are read from the reply's
	 * parentsList key.
	 */
	class ParentList extends MsgResult {
		List<ParentInfo> parentsList;
	}
	
	/**
	 * One parent row: id feeds the avatar URL and name the row label.
	 */
	static class ParentInfo {
		String id;
		String name;
		String relation;
	}
}
