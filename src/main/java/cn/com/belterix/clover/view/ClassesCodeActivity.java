/*
 * Lists the host's classes with each class's code, loaded by FindClassesTask for the host's id and
 * role. onCreate sets up the header and the adapter, then calls loadClasses. A successful load
 * refills the shared classes list and pushes it to the adapter. When the header's join screen
 * comes back with RESULT_OK, that result is handed on to this screen's caller and the list is
 * loaded again. At most one task is kept: each new load and onDestroy cancel the one before it.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.ClassModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.task.FindClassesTask;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's classes with their codes. With the action "join_class" the header offers joining
 * another class by its code (JoinClassByCodeActivity); a join gives RESULT_OK.
 */
public class ClassesCodeActivity extends FoxIocActivity {
	/**
	 * Matches the join screen's answer in onActivityResult.
	 */
	private static final int REQUEST_JOIN = 1;

	@ViewInject(id = R.id.class_listview)
	private ListView listView;
	@ViewInject(id = R.id.emptyView)
	private View emptyView;
	/**
	 * Backing list that each successful load clears and refills as a whole.
	 */
	private final List<ClassModel> classes = new ArrayList<ClassModel>();
	private QuickAdapter<ClassModel> adapter;
	private FindClassesTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.profile_my_classes);
		// The join action exists only when the screen was started with the action "join_class";
		// otherwise the header's operate view keeps its default visibility.
		if ("join_class".equals(getIntent().getAction())) {
			TextView operate = header.getOperateTextView();
			operate.setVisibility(View.VISIBLE);
			operate.setText(R.string.profile_join_class);
			operate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ClassesCodeActivity.this, JoinClassByCodeActivity.class);
					startActivityForResult(intent, REQUEST_JOIN);
				}
			});
		}
		adapter = new QuickAdapter<ClassModel>(this, R.layout.profile_list_item, classes) {
			@Override
			protected void convert(BaseAdapterHelper helper, ClassModel item) {
				helper.setText(R.id.profile_item_title, item.getName());
				// The subtitle merges school and grade through joinNames, so a missing part leaves
				// no stray space.
				helper.setText(R.id.profile_item_sub, joinNames(item.getSchoolName(), item.getGradeName()));
				helper.setText(R.id.profile_item_extra, getString(R.string.profile_class_code, item.getCode()));
			}
		};
		listView.setAdapter(adapter);
		loadClasses();
	}

	/**
	 * Puts one space between school and grade and drops an empty side: ("A", "B") gives "A B",
	 * ("", "B") gives "B", ("A", null) gives "A", and (null, null) gives "" rather than null.
	 */
	private static String joinNames(String school, String grade) {
		if (TextUtils.isEmpty(school)) {
			return grade == null ? "" : grade;
		}
		return TextUtils.isEmpty(grade) ? school : school + " " + grade;
	}

	private void loadClasses() {
		// Cancelling the earlier load keeps a slow older answer from overwriting the list fetched
		// after a join.
		if (task != null) {
			task.cancelTask();
		}
		ContactItem host = AppContext.getInstance().getHost();
		task = new FindClassesTask(this);
		task.setFeedListener(new DefaultFeedListener(listView));
		task.setTaskListener(new BaseTask.TaskListener<List<ClassModel>>() {
			@Override
			public void onSucess(List<ClassModel> result) {
				classes.clear();
				classes.addAll(result);
				adapter.replaceAll(classes); // the adapter keeps its own copy
				// The empty view is attached only once an answer has come, so the empty state does
				// not show while the first load is still running.
				listView.setEmptyView(emptyView);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(ClassesCodeActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		// The host's id and role are the task's parameters.
		task.execute(host.getId(), host.getRole());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_JOIN && resultCode == RESULT_OK) {
			// The join's data goes on to this screen's caller, so it sees RESULT_OK even if the
			// user then leaves with back; the reload shows the new class.
			setResult(RESULT_OK, data);
			loadClasses();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps the listener from touching the views of a destroyed activity.
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}
}
