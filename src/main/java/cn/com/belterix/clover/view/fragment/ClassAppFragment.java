/*
 * Loads the class's apps into a grid that subclasses build. onCreate captures the host Main and a
 * LoadAppUtils for it. onViewCreated starts a MsgResultTask whose call uses CourseApiImpl.getApps
 * rather than the AlbumApiImpl it is given, and the listener refills appItems and refreshes
 * mGridAdapter. Tapping an item hands its ClassApp to LoadAppUtils.getUUID.
 */
package cn.com.belterix.clover.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.com.belterix.appstore.bean.ClassApp;
import cn.com.belterix.clover.adapter.ClassAppAdapter;
import cn.com.belterix.clover.album.HttpConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.MsgResultTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.course.api.CourseApiImpl;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Main's class-apps tab: the web apps of the user's class (loaded from the server once the page
 * is made; a failure shows a tip) in a grid whose taps open the app's page with the user's uuid.
 * Subclasses make the page around the grid (mGridAdapter over appItems).
 */
public class ClassAppFragment extends FoxIocFragment implements AdapterView.OnItemClickListener {

	/**
	 * Set in onCreate by casting the host activity, so any host other than Main throws
	 * ClassCastException there.
	 */
	protected Main mainActivity;
	/**
	 * Final, and only cleared and refilled, never replaced.
	 */
	protected final List<ClassApp> appItems = new ArrayList<ClassApp>();
	/**
	 * Must be set by the subclass before the load finishes, because onSucess calls
	 * notifyDataSetChanged on it.
	 */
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
		MsgResultTask<Apps> task = new MsgResultTask<Apps>(mainActivity, Apps.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				return new CourseApiImpl().getApps();
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Apps>() {
			@Override
			public void onSucess(Apps result) {
				// Clearing before adding makes a reload replace the list instead of appending; a
				// null list leaves it empty.
				appItems.clear();
				if (result.list != null) {
					appItems.addAll(result.list);
				}
				mGridAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed(HttpConnectException exception) {
				// On failure appItems keeps whatever it held before.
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
		// The tapped item is taken from the parent's adapter at that position.
		loadAppUtils.getUUID((ClassApp) parent.getItemAtPosition(position));
	}
}
