/*
 * Lets the user pick a reason, optionally add details, and post a report for the tweet. onCreate
 * closes at once when there is no tweet id. send builds the reason text, then runs a task whose
 * listener toasts and closes on success, or shows the error and stays open for a retry. The latest
 * task is cancelled in onDestroy.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a tweet to the server (POST tweet/{id}/report) with a chosen reason. Extras:
 * key_tweet_id, key_target_uid (its author), key_tweet_type.
 */
public class ReportView extends FoxIocActivity {

	@ViewInject(id = R.id.report_reasons)
	private RadioGroup reasons;
	@ViewInject(id = R.id.report_detail)
	private EditText detail;
	private String tweetId;
	private BaseTask<String, MsgResult> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tweetId = getIntent().getStringExtra("key_tweet_id");
		// Checked before setContentView, so a screen with no tweet id closes without building any
		// views.
		if (TextUtils.isEmpty(tweetId)) {
			finish();
			return;
		}
		setContentView(R.layout.screen_report);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.report_title);
		TextView operate = header.getOperateTextView();
		operate.setVisibility(View.VISIBLE);
		operate.setText(R.string.report_send);
		operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(v);
			}
		});
	}

	private void send(View anchor) {
		int checked = reasons.getCheckedRadioButtonId();
		// -1 is RadioGroup's value for no button checked; nothing is sent until a reason is
		// chosen.
		if (checked == -1) {
			FoxToast.showWarning(this, R.string.report_choose_reason, Toast.LENGTH_SHORT);
			return;
		}
		String reason = ((RadioButton) findViewById(checked)).getText().toString();
		String more = detail.getText().toString().trim();
		if (more.length() > 0) {
			// Details are appended to the chosen button's label, e.g. "Spam" with "ads here"
			// becomes "Spam: ads here"; blank details leave the label as it is.
			reason = reason + ": " + more;
		}
		task = new MsgResultTask<MsgResult>(this, MsgResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				HttpUtils http = AppContext.getInstance().getHttpUtils();
				Map<String, Object> form = new HashMap<String, Object>();
				// The author's uid and the tweet type are read from the extras when the request
				// runs; only the reason travels as the task parameter.
				form.put("uid", getIntent().getStringExtra("key_target_uid"));
				form.put("type", getIntent().getStringExtra("key_tweet_type"));
				form.put("reason", params[0]);
				return http.httpPostForString(mContext,
						http.getHost() + "services/lexin/tweet/" + tweetId + "/report", form);
			}
		};
		task.setFeedListener(new DefaultFeedListener(anchor));
		task.setTaskListener(new BaseTask.TaskListener<MsgResult>() {
			@Override
			public void onSucess(MsgResult result) {
				FoxToast.showToast(ReportView.this, R.string.report_sent, Toast.LENGTH_SHORT);
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				// The screen stays open on failure so the user can send again.
				FoxToast.showWarning(ReportView.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute(reason);
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps a late answer from toasting or finishing after the screen is gone.
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}
}
