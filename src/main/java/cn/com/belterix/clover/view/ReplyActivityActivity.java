/*
 * Sends a trimmed, non-empty comment for the activity id from the intent through
 * ActivityNetImpl.publishComment and receives the outcome on a Handler. The send button is
 * disabled while a request is out and re-enabled by whatever message arrives. A successful publish
 * toasts and closes, a failed one shows the server's reason, and any other message is reported as
 * a network problem.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.bean.CheckSucceedBean;
import cn.com.belterix.clover.net.impl.ActivityNetImpl;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a comment on the class activity "id" (ActivityNet.publishComment). On success the
 * comment list reloads (ActivityConstant.publishCommentSucceed) and this gives RESULT_OK.
 */
public class ReplyActivityActivity extends FoxIocActivity {

	@ViewInject(id = R.id.reply_activity_input)
	private EditText input;
	@Inject
	private HttpUtils httpUtils;
	private TextView operate;

	/**
	 * Built while the activity is constructed on the main thread, so the no-argument Handler
	 * delivers answers there, where views may be touched.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Re-enabled for every message, success or not, undoing the disable done in publish.
			operate.setEnabled(true);
			if (msg.what == ActivityNetImpl.MSG_PUBLISH_COMMENT && ((CheckSucceedBean) msg.obj).isSuccess()) {
				FoxToast.showToast(ReplyActivityActivity.this, R.string.reply_activity_sent, Toast.LENGTH_SHORT);
				setResult(RESULT_OK);
				finish();
			} else if (msg.what == ActivityNetImpl.MSG_PUBLISH_COMMENT) {
				String why = ((CheckSucceedBean) msg.obj).getMsg();
				FoxToast.showWarning(ReplyActivityActivity.this, why != null ? why : getString(R.string.reply_fail),
						Toast.LENGTH_SHORT);
			} else {
				FoxToast.showWarning(ReplyActivityActivity.this, R.string.check_network_status, Toast.LENGTH_SHORT);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_reply_activity);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.reply_activity_title);
		operate = header.getOperateTextView();
		operate.setVisibility(View.VISIBLE);
		operate.setText(R.string.reply_activity_send);
		operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
	}

	private void publish() {
		String words = input.getText().toString().trim();
		if (words.length() == 0) {
			FoxToast.showWarning(this, R.string.reply_activity_empty, Toast.LENGTH_SHORT);
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// A missing id extra is sent as 0.
		params.put("id", getIntent().getLongExtra("id", 0));
		params.put("msg", words);
		// Disabled before the request so repeated taps cannot send the same comment again while
		// one is pending.
		operate.setEnabled(false);
		new ActivityNetImpl((AppContext) getApplication(), httpUtils).publishComment(params, null, handler);
	}
}
