/*
 * Creation screen driven by three chained requests: the school's levels, then the grades of the
 * chosen level, then the create call with name, grade and school. Choosing a level clears the
 * grades and reloads them. The create button checks that a grade and a name are present before
 * sending. The field task always holds the latest request, which a new grade load and onDestroy
 * cancel. All answers come back through TaskListener callbacks that fill the spinners or show the
 * new code.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.model.JoinGradeModel;
import cn.com.belterix.clover.album.model.JoinLevelModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.task.JoinGetGradeTask;
import cn.com.belterix.clover.album.task.JoinGetLevelTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A teacher creates a class in a grade of the own school and is shown the new class code, which
 * others join with. A created class gives RESULT_OK.
 */
public class ClassCreateActivity extends FoxIocActivity {

	@ViewInject(id = R.id.create_class_level)
	private Spinner levelSpinner;
	@ViewInject(id = R.id.create_class_grade)
	private Spinner gradeSpinner;
	@ViewInject(id = R.id.create_class_name)
	private EditText nameInput;
	@ViewInject(id = R.id.create_class_submit)
	private Button submitBtn;
	@ViewInject(id = R.id.create_class_code)
	private TextView codeText;
	/**
	 * Taken from the host, or from settings when the host has none; empty and "-1" both count as
	 * no school.
	 */
	private String schoolId;
	/**
	 * Kept in step with the spinner entries, so a spinner position indexes straight into these
	 * lists.
	 */
	private final List<JoinLevelModel> levels = new ArrayList<JoinLevelModel>();
	private final List<JoinGradeModel> grades = new ArrayList<JoinGradeModel>();
	/**
	 * Latest request of any kind. Only this one is cancelled when a new grade load starts or the
	 * screen closes.
	 */
	private BaseTask<String, ?> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_class_create);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.profile_create_class);
		AppContext appContext = AppContext.getInstance();
		schoolId = appContext.getHost().getSchoolId();
		// Falls back to the saved setting when the host's id is empty or "-1".
		if (TextUtils.isEmpty(schoolId) || "-1".equals(schoolId)) {
			schoolId = appContext.getSettingManager().getString("key_user_school_id");
		}
		// If there is still no school after the fallback, the screen warns and closes, since
		// levels and grades are asked for per school.
		if (TextUtils.isEmpty(schoolId) || "-1".equals(schoolId)) {
			FoxToast.showWarning(this, R.string.warn_must_join_school, Toast.LENGTH_SHORT);
			finish();
			return;
		}
		levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Setting a non-empty level adapter selects position 0, so the grades of the first
				// level load without a tap.
				loadGrades(levels.get(position).getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create();
			}
		});
		loadLevels();
	}

	private void loadLevels() {
		JoinGetLevelTask levelTask = new JoinGetLevelTask(this);
		levelTask.setFeedListener(new DefaultFeedListener(submitBtn));
		levelTask.setTaskListener(new BaseTask.TaskListener<List<JoinLevelModel>>() {
			@Override
			public void onSucess(List<JoinLevelModel> result) {
				// Cleared before filling, so a repeated load does not double the entries.
				levels.clear();
				levels.addAll(result);
				List<String> names = new ArrayList<String>();
				for (JoinLevelModel level : levels) {
					names.add(level.getName());
				}
				levelSpinner.setAdapter(namesAdapter(names));
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				warn(exception.getMessage());
			}
		});
		task = levelTask;
		// Sends the school id as the only parameter.
		levelTask.execute(schoolId);
	}

	private void loadGrades(String levelId) {
		if (task != null) {
			// Cancels the previous request, so an answer for a level chosen earlier cannot add its
			// grades to this level's list.
			task.cancelTask();
		}
		grades.clear();
		// The grade spinner is emptied at once, so until the new grades arrive, create finds no
		// valid grade.
		gradeSpinner.setAdapter(namesAdapter(new ArrayList<String>()));
		JoinGetGradeTask gradeTask = new JoinGetGradeTask(this);
		gradeTask.setFeedListener(new DefaultFeedListener(submitBtn));
		gradeTask.setTaskListener(new BaseTask.TaskListener<List<JoinGradeModel>>() {
			@Override
			public void onSucess(List<JoinGradeModel> result) {
				grades.addAll(result);
				List<String> names = new ArrayList<String>();
				for (JoinGradeModel grade : grades) {
					names.add(grade.getName());
				}
				gradeSpinner.setAdapter(namesAdapter(names));
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				warn(exception.getMessage());
			}
		});
		task = gradeTask;
		// Grades are asked for by school and level.
		gradeTask.execute(schoolId, levelId);
	}

	private ArrayAdapter<String> namesAdapter(List<String> names) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private void create() {
		final String name = nameInput.getText().toString().trim();
		int gradeIndex = gradeSpinner.getSelectedItemPosition();
		// getSelectedItemPosition gives -1 when nothing is selected. The size check also rejects a
		// position left over from before the list was emptied.
		if (gradeIndex < 0 || gradeIndex >= grades.size()) {
			FoxToast.showWarning(this, R.string.profile_create_no_grade, Toast.LENGTH_SHORT);
			return;
		}
		// The name was trimmed, so a name made only of spaces counts as empty.
		if (name.length() == 0) {
			FoxToast.showWarning(this, R.string.profile_create_name_empty, Toast.LENGTH_SHORT);
			return;
		}
		MsgResultTask<CreateResult> createTask = new MsgResultTask<CreateResult>(this, CreateResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				return service.createClass(mContext, params);
			}
		};
		createTask.setFeedListener(new DefaultFeedListener(submitBtn));
		createTask.setTaskListener(new BaseTask.TaskListener<CreateResult>() {
			@Override
			public void onSucess(CreateResult result) {
				// Shows the entered name and the returned class code; name is final so the
				// listener can still use it after the input is cleared.
				codeText.setText(getString(R.string.profile_create_done, name, result.code));
				codeText.setVisibility(View.VISIBLE);
				nameInput.setText("");
				// RESULT_OK tells the caller a class was created; the screen stays open showing
				// the code.
				setResult(RESULT_OK);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				warn(exception.getMessage());
			}
		});
		task = createTask;
		// The order name, grade id, school id is the params array handed on to createClass.
		createTask.execute(name, grades.get(gradeIndex).getId(), schoolId);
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

	/** Answer of creating a class. */
	static class CreateResult extends MsgResult {
		/**
		 * Only code is read on this screen, to show in the success message.
		 */
		String classId;
		String code;
	}
}
