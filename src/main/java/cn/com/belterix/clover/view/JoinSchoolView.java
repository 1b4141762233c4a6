/*
 * Searches schools by name, confirms a tapped one and joins it. search() and join() each build a
 * MsgResultTask: its call() picks the server request, and its answer arrives as SchoolList or
 * JoinResult. Search results refill schools and the QuickAdapter. A join stores the school with
 * keepSchool() before returning to the caller. task always holds the newest request: a new search
 * cancels the previous one, and onDestroy cancels whatever remains.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.MsgResult;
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
 * Finds schools by name and joins the one picked. A join gives RESULT_OK with the extras
 * "schoolId", "schoolName" and "verify"; a school that must still approve the user is kept as
 * the approved-school setting ("key_approve_school") and the school id as "-1" until then.
 */
public class JoinSchoolView extends FoxIocActivity {
	/**
	 * Sent as text with every search, after the name and "1".
	 */
	private static final String PAGE_SIZE = "50";

	@ViewInject(id = R.id.school_search_input)
	private EditText searchInput;
	@ViewInject(id = R.id.school_search_button)
	private Button searchBtn;
	@ViewInject(id = R.id.school_list)
	private ListView listView;
	@ViewInject(id = R.id.school_empty)
	private View emptyView;
	private final List<School> schools = new ArrayList<School>();
	private QuickAdapter<School> adapter;
	private BaseTask<String, ?> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_join_school);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.profile_join_school);
		// Each row shows only the school's name; the row layout's other two fields are hidden.
		adapter = new QuickAdapter<School>(this, R.layout.profile_list_item, schools) {
			@Override
			protected void convert(BaseAdapterHelper helper, School item) {
				helper.setText(R.id.profile_item_title, item.name);
				helper.setVisible(R.id.profile_item_sub, false);
				helper.setVisible(R.id.profile_item_extra, false);
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				confirmJoin(schools.get(position));
			}
		});
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search key runs the same search as the button. Other editor
				// actions return false, so they get their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	private void search() {
		String name = searchInput.getText().toString().trim();
		// The input is trimmed, so spaces alone warn instead of searching.
		if (name.length() == 0) {
			FoxToast.showWarning(this, R.string.profile_school_search_empty, Toast.LENGTH_SHORT);
			return;
		}
		// A search or join still running is cancelled before the new search replaces it.
		if (task != null) {
			task.cancelTask();
		}
		MsgResultTask<SchoolList> searchTask = new MsgResultTask<SchoolList>(this, SchoolList.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				// params arrive in the order given to execute(): the name, "1" and PAGE_SIZE.
				return service.searchSchool(mContext, params);
			}
		};
		searchTask.setFeedListener(new DefaultFeedListener(searchBtn));
		searchTask.setTaskListener(new BaseTask.TaskListener<SchoolList>() {
			@Override
			public void onSucess(SchoolList result) {
				schools.clear();
				// A missing list clears the results instead of failing.
				if (result.list != null) {
					schools.addAll(result.list);
				}
				adapter.replaceAll(schools); // the adapter keeps its own copy
				// The empty view is tied to the list only once an answer has come back.
				listView.setEmptyView(emptyView);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				warn(exception.getMessage());
			}
		});
		task = searchTask;
		searchTask.execute(name, "1", PAGE_SIZE);
	}

	private void confirmJoin(final School school) {
		FoxConfirmDialog dialog = new FoxConfirmDialog(this, getString(R.string.profile_join_school),
				getString(R.string.profile_join_school_confirm, school.name));
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				join(school);
			}
		});
		dialog.setOnNegativeButtonClickListener(null);
		dialog.show();
	}

	private void join(final School school) {
		MsgResultTask<JoinResult> joinTask = new MsgResultTask<JoinResult>(this, JoinResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				// params holds just the school id, taken as text from the search answer.
				return service.joinSchoolById(mContext, params);
			}
		};
		joinTask.setFeedListener(new DefaultFeedListener(listView));
		joinTask.setTaskListener(new BaseTask.TaskListener<JoinResult>() {
			@Override
			public void onSucess(JoinResult result) {
				// The school is stored before the screen closes, so the choice is kept even if the
				// caller ignores the result.
				keepSchool(school, result.verify);
				FoxToast.showToast(JoinSchoolView.this,
						result.verify ? R.string.profile_join_wait : R.string.profile_join_done, Toast.LENGTH_SHORT);
				Intent data = new Intent();
				data.putExtra("schoolId", school.id);
				data.putExtra("schoolName", school.name);
				data.putExtra("verify", result.verify);
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				warn(exception.getMessage());
			}
		});
		task = joinTask;
		joinTask.execute(school.id);
	}

	/** "-1" as the school id marks a school still awaiting review (PerfectInfoFragment reads it). */
	private void keepSchool(School school, boolean verify) {
		SettingManager setting = AppContext.getInstance().getSettingManager();
		// For example, verify true stores "-1" and keeps the school's name under
		// key_approve_school. verify false calls resertSchoolApprove and stores the real id, such
		// as "305", in both stores.
		String schoolId = verify ? "-1" : school.id;
		if (verify) {
			setting.putConfig("key_approve_school", school.name);
		} else {
			setting.resertSchoolApprove();
			setting.putConfig("key_user_school_id", school.id);
		}
		// Always written to the shared preferences; the setting manager gets the school id only
		// when no approval is pending.
		AppContext.getSharedPreferenceUtils().putString("key_user_school_id", schoolId);
	}

	private void warn(String msg) {
		FoxToast.showWarning(this, msg, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onDestroy() {
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}

	static class School {
		/**
		 * Kept as text; it goes unchanged to joinSchoolById and into the "schoolId" extra.
		 */
		String id;
		String name;
	}

	static class SchoolList extends MsgResult {
		List<School> list;
	}

	static class JoinResult extends MsgResult {
		/**
		 * True when the school must still approve the user. It decides the toast, the stored id
		 * and the "verify" extra.
		 */
		boolean verify;
	}
}
