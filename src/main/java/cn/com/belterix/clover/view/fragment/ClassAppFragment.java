package cn.com.belterix.clover.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.com.belterix.appstore.bean.ClassApp;
import cn.com.belterix.clover.adapter.ClassAppAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.HttpConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.course.api.CourseApiImpl;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Main's class-apps tab: the web apps of the user's class (loaded from the server once the page
 * is made; a failure shows a tip) in a grid whose taps open the app's page with the user's uuid.
 * Subclasses make the page around the grid (mGridAdapter over appItems).
 */
public class ClassAppFragment extends FoxIocFragment implements AdapterView.OnItemClickListener {

	protected Main mainActivity;
	protected final List<ClassApp> appItems = new ArrayList<ClassApp>();
	protected ClassAppAdapter mGridAdapter;
	private LoadAppUtils loadAppUtils;

	/** The server's answer: {"success": true, "list": [apps]}. */
	static class Apps extends MsgResult {
		List<ClassApp> list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (Main) getActivity();
		loadAppUtils = new LoadAppUtils(mainActivity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BaseTask<Void, List<ClassApp>> task = new BaseTask<Void, List<ClassApp>>(mainActivity) {
			@Override
			protected List<ClassApp> doInBackground(Void... params) {
				try {
					Apps apps = new Gson().fromJson(new CourseApiImpl().getApps(), Apps.class);
					if (apps.isSuccess() && apps.list != null) {
						return apps.list;
					}
					publishProgress(new AlbumConnectException(apps.getMsg()));
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<ClassApp>>() {
			@Override
			public void onSucess(List<ClassApp> result) {
				appItems.clear();
				appItems.addAll(result);
				mGridAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed(HttpConnectException exception) {
				FoxToast.showWarning(mainActivity, R.string.class_apps_load_failed, Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/** The header while the tab shows. */
	public void setTitle(HeaderView headerView) {
		headerView.setTitle(R.string.class_apps);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		loadAppUtils.getUUID((ClassApp) parent.getItemAtPosition(position));
	}
}
