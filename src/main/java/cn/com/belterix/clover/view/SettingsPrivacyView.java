package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The privacy settings of the user's space: whether only classmates may see it (services/lexin/u/{uid}/privacy). */
public class SettingsPrivacyView extends FoxIocActivity {

	@ViewInject(id = R.id.settings_privacy_closed)
	private CheckBox closed;
	@Inject
	private HttpUtils httpUtils;

	private final CompoundButton.OnCheckedChangeListener onChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			closed.setEnabled(false);
			call(!isChecked);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_privacy);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.settings_privacy_title);
		call(null);
	}

	/** open null: asks for the setting; else changes it. The box shows what the server keeps. */
	private void call(final Boolean open) {
		BaseTask<Void, Boolean> task = new BaseTask<Void, Boolean>(this) {
			@Override
			protected Boolean doInBackground(Void... params) {
				String url = httpUtils.getHost() + "services/lexin/u/" + AppContext.getInstance().getHost().getId() + "/privacy";
				try {
					String body;
					if (open == null) {
						body = httpUtils.httpGetForString(mContext, url);
					} else {
						Map<String, Object> form = new HashMap<String, Object>();
						form.put("open", open);
						body = httpUtils.httpPostForString(mContext, url, form, null);
					}
					JSONObject answer = new JSONObject(body);
					if (!answer.optBoolean("success")) {
						throw new IllegalStateException(answer.optString("msg"));
					}
					return open != null ? open : answer.optBoolean("open", true);
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage(), e));
					return null;
				}
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
			@Override
			public void onSucess(Boolean open) {
				show(open);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(SettingsPrivacyView.this, exception.getMessage(), Toast.LENGTH_SHORT);
				if (open != null) {
					show(!open);
				}
			}
		});
		task.execute();
	}

	private void show(boolean open) {
		closed.setOnCheckedChangeListener(null);
		closed.setChecked(!open);
		closed.setEnabled(true);
		closed.setOnCheckedChangeListener(onChange);
	}
}
