/*
 * Joins a class in two server steps tied by the code typed in. lookUp() sends the code to
 * GetClassNameTask. On success the class name is shown, and confirmJoin() asks the user; only a
 * yes runs join() with JoinClassByCodeTask. At either step, a refused answer or a connection error
 * goes through showMessage(). task always points at the latest request so onDestroy() can cancel
 * it.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.task.GetClassNameTask;
import cn.com.belterix.clover.album.task.JoinClassByCodeTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.JoinClassResult;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * Joins a class by its code: the code is looked up first and the user confirms the class it
 * names; an unknown code shows the server's message. A join gives RESULT_OK with the extras
 * "classId" and "className".
 */
public class JoinClassByCodeActivity extends FoxIocActivity {

	@ViewInject(id = R.id.join_code_input)
	private EditText codeInput;
	@ViewInject(id = R.id.join_code_submit)
	private Button submitBtn;
	@ViewInject(id = R.id.join_code_message)
	private TextView messageText;
	/**
	 * Holds the most recent request, either the lookup or the join; onDestroy cancels it.
	 */
	private BaseTask<String, ?> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_join_class_code);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.profile_join_class);
		UIhelper.registAccountFilter(codeInput);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lookUp();
			}
		});
	}

	private void lookUp() {
		// Spaces around the code are dropped, so input of only spaces counts as empty.
		final String code = codeInput.getText().toString().trim();
		if (code.length() == 0) {
			FoxToast.showWarning(this, R.string.profile_join_code_empty, Toast.LENGTH_SHORT);
			return;
		}
		GetClassNameTask nameTask = new GetClassNameTask(this);
		nameTask.setFeedListener(new DefaultFeedListener(submitBtn));
		nameTask.setTaskListener(new BaseTask.TaskListener<Result>() {
			@Override
			public void onSucess(Result result) {
				if (result.isSuccess()) {
					// On success result.getData() holds the class name; it is shown here and
					// reused in the confirm text.
					messageText.setText(getString(R.string.profile_join_code_found, result.getData()));
					// The looked-up code is passed on, not the input's text at confirm time, so
					// edits after the lookup do not change which class is joined.
					confirmJoin(code, result.getData());
				} else {
					showMessage(result.getMsg());
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				showMessage(exception.getMessage());
			}
		});
		task = nameTask;
		nameTask.execute(code);
	}

	private void confirmJoin(final String code, String className) {
		FoxConfirmDialog dialog = new FoxConfirmDialog(this, getString(R.string.profile_join_class),
				getString(R.string.profile_join_confirm, className));
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				join(code);
			}
		});
		dialog.setOnNegativeButtonClickListener(null);
		dialog.show();
	}

	private void join(String code) {
		JoinClassByCodeTask joinTask = new JoinClassByCodeTask(this);
		joinTask.setFeedListener(new DefaultFeedListener(submitBtn));
		joinTask.setTaskListener(new BaseTask.TaskListener<JoinClassResult>() {
			@Override
			public void onSucess(JoinClassResult result) {
				// A refused join keeps the screen open with the server's message, so the user can
				// retry.
				if (!result.isSuccess()) {
					showMessage(result.getMsg());
					return;
				}
				FoxToast.showToast(JoinClassByCodeActivity.this,
						result.isVerify() ? R.string.profile_join_wait : R.string.profile_join_done, Toast.LENGTH_SHORT);
				Intent data = new Intent();
				data.putExtra("classId", result.getClassId());
				data.putExtra("className", result.getClassName());
				// The caller gets the class id and name that the server returned, not the code.
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				showMessage(exception.getMessage());
			}
		});
		task = joinTask;
		joinTask.execute(code);
	}

	private void showMessage(String msg) {
		// The message stays in the text line after the toast fades.
		messageText.setText(msg);
		FoxToast.showWarning(this, msg, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onDestroy() {
		// task is still null if no lookup was ever started.
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}
}
