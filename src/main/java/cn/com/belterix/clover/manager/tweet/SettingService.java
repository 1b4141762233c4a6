/*
 * Checks the local file first, then posts it as the part "file0" to host +
 * "services/lexin/u/<userId>/avatar" and reads the JSON answer. Every refusal or unreadable answer
 * ends as a SettingException, while failures of the transfer itself stay HttpException.
 */
package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.lechat.core.entity.Contact;
import cn.com.belterix.tweet.exception.SettingException;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own settings on the server. Injected as the bean "settingService" of beans.xml.
 */
public class SettingService {

	/**
	 * Uploads the avatar file that contact.getAvatarUrl() names (a local path) as the user's new
	 * head picture, which the server then serves at Constants.buildLoadAvatarUrl. A refusal from
	 * the server becomes a SettingException with its message.
	 */
	public void changeHeadPicture(String userId, Contact contact, Context context)
			throws SettingException, HttpException {
		// A null avatar path, or one that is not an existing regular file, fails here, before any
		// network traffic.
		File file = contact.getAvatarUrl() == null ? null : new File(contact.getAvatarUrl());
		if (file == null || !file.isFile()) {
			throw new SettingException("no picture: " + contact.getAvatarUrl());
		}
		HttpUtils httpUtils = AppContext.getInstance().getHttpUtils();
		String url = httpUtils.getHost() + "services/lexin/u/" + userId + "/avatar";
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("file0", file);
		// No form fields are sent besides the file; the user is named only in the path.
		String json = httpUtils.httpPostForString(context, url, new HashMap<String, Object>(), files);
		try {
			// A null body is parsed as "", which JSONObject rejects, so a missing answer also ends
			// as a SettingException.
			JSONObject result = new JSONObject(json == null ? "" : json);
			// optBoolean gives false when the key is missing, so an answer without success counts
			// as a refusal.
			if (!result.optBoolean("success")) {
				throw new SettingException(result.optString("msg"));
			}
		} catch (JSONException e) {
			throw new SettingException(e.getMessage());
		}
	}
}
