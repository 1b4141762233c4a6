/*
 * Opens a ClassApp's page in a web view with a "uuid" query parameter added to its URL. The uuid
 * comes from the setting manager when one is cached. Otherwise it is fetched in a background
 * BaseTask through CourseApiImpl.getUUID. A fetched uuid is stored and added to the URL before the
 * page opens. If the task reports failure, the page opens with the URL unchanged.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.Context;
import android.text.TextUtils;

import cn.com.belterix.appstore.bean.ClassApp;
import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.HttpConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.course.api.CourseApi;
import cn.com.belterix.course.api.CourseApiImpl;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoadAppUtils {

	private AppContext appContext;
	private Context context;
	/**
	 * Holds the latest uuid fetch so that a repeated call can cancel it before starting another.
	 */
	private BaseTask<Void, String> mGetTask;

	public LoadAppUtils(Context context) {
		this.appContext = AppContext.getInstance();
		this.context = context;
	}

	public void getUUID(final ClassApp item) {
		String uuid = appContext.getSettingManager().getUuid();
		if (!TextUtils.isEmpty(uuid)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uuid", uuid);
			// The extended URL is written back into item, so the caller's ClassApp keeps the uuid
			// parameter after this call.
			item.setUrl(HttpUtils.formatUrl(item.getUrl(), params));
			UIhelper.goToWebView(context, item.getUrl(), item.getName(), false);
		} else {
			// Cancelling the earlier task keeps only one fetch in flight, so two rapid taps do not
			// each open a web view.
			if (mGetTask != null) {
				mGetTask.cancelTask();
			}
			mGetTask = new BaseTask<Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					CourseApi service = new CourseApiImpl();
					try {
						String json = service.getUUID();
						JSONObject jsonObject = new JSONObject(json);
						// The response must carry "success" true and a "data" object holding
						// "uuid". In any other case, including a parse error swallowed below, this
						// returns null.
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							JSONObject data = (JSONObject) jsonObject
									.get("data");
							return data.getString("uuid");
						}
					} catch (Exception e) {
					}
					return null;
				}
			};
			mGetTask.setTaskListener(new BaseTask.TaskListener<String>() {
				@Override
				public void onSucess(String uuid) {
					// Caching the uuid lets later calls take the first branch and skip the
					// network.
					appContext.getSettingManager().putUuid(uuid);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("uuid", uuid);
					item.setUrl(HttpUtils.formatUrl(item.getUrl(), params));
					UIhelper.goToWebView(context, item.getUrl(), item.getName(), false);
				}
				@Override
				public void onFailed(HttpConnectException exception) {
					UIhelper.goToWebView(context, item.getUrl(), item.getName(), false);
				}
			});
			mGetTask.execute();
		}
	}
}
