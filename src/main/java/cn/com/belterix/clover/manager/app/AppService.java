/*
 * Builds the version-check GET from the shared HttpUtils host, the platform name and the caller's
 * version code, then parses the body into AppVersion. An empty body, an unsuccessful answer or one
 * without a url all end as null, so callers need only a null check. Malformed JSON is rethrown as
 * HttpException, the same type the transport throws.
 */
package cn.com.belterix.clover.manager.app;

import android.content.Context;

import cn.com.belterix.clover.AppContext;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the newest version of the Android app (GET services/lexin/app/version).
 */
public class AppService {

	/**
	 * The newest version the server offers, or null when it offers none (success false, or an
	 * answer that is not a version).
	 */
	public AppVersion getLatestVersion(Context context, int currentVersionCode) throws HttpException {
		HttpUtils httpUtils = AppContext.getInstance().getHttpUtils();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("platform", "android");
		params.put("versionCode", currentVersionCode);
		// The path is joined to the host with no separator, so the host must end with '/'.
		String url = HttpUtils.formatUrl(httpUtils.getHost() + "services/lexin/app/version", params);
		String json = httpUtils.httpGetForString(context, url);
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			AppVersion version = new Gson().fromJson(json, AppVersion.class);
			return version != null && version.success && version.url != null ? version : null;
		} catch (JsonParseException e) {
			throw new HttpException(e.getMessage());
		}
	}

	/** The fields read from {"success": true, "versionCode": 12, "url": "...apk", ...}. */
	public static class AppVersion {
		boolean success;
		int versionCode;
		String url;

		public int getVersionCode() {
			return versionCode;
		}

		public String getUrl() {
			return url;
		}
	}
}
