/*
 * Static helpers that ask the server for class activeness data: the user's classes, supporting a
 * class, a class's detail for one date, and a page of the ranking, plus building an avatar URL.
 * Each request first makes sure the shared HttpUtils exists, builds a URL from its host, adds ids
 * of the current host user from AppContext, posts or gets, and parses the JSON reply with Gson
 * into the matching result type. Exceptions raised while requesting or parsing come back wrapped
 * in AlbumConnectException.
 */
package cn.com.belterix.clover.net.impl;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.ActivenessClassItem;
import cn.com.belterix.clover.entity.ActivenessMyClassesResult;
import cn.com.belterix.clover.entity.ActivenessPowerResult;
import cn.com.belterix.clover.entity.ActivenessRankResult;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class ActivenessNetCommUtil {

	/**
	 * Prefix for the console lines that print server replies.
	 */
	static final String NOAH = "NOAH";
	private static BeanFactory beanFactory;
	private static HttpUtils httpUtils = null;

	/**
	 * Runs the setup once: after that beanFactory is non-null and later calls return at once, so
	 * only the first context is used.
	 */
	public static void initHttpUtil(Context context) {
		if (beanFactory == null) {

			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");

		}
	}

	/**
	 * The host user lookups run before the try, so a failure there is thrown as it is rather than
	 * wrapped.
	 */
	public static ActivenessMyClassesResult getMyClassActvnsInfo(Context context)
			throws AlbumConnectException {
		initHttpUtil(context);

		ActivenessMyClassesResult myClasses = new ActivenessMyClassesResult();
		String uid = AppContext.getInstance().getHost().getId();
		String schId = AppContext.getInstance().getHost().getSchoolId();
		// String.valueOf turns a null host into the text "null" at the start of the URL.
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append(
				"services/lexin/cs/week/class/support").toString();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		params.put("schoolId", schId);

		System.out.println("uid :" + uid);
		System.out.println("schoolId :" + schId);
		System.out.println("URL: + " + url);
		try {
			String jsonString = httpUtils.httpPostForString(context, url,
					params, null);
			System.out.println(NOAH + jsonString);
			Gson gson = new Gson();

			myClasses = gson.fromJson(jsonString,
					new TypeToken<ActivenessMyClassesResult>() {
					}.getType());

			return myClasses;
		} catch (Exception e) {
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * The class id goes both into the path and into the params, so "15" posts to host +
	 * "services/lexin/cs/15/support".
	 */
	public static ActivenessClassItem powerClassActvns(Context context,
			String classId) throws AlbumConnectException {
		initHttpUtil(context);

		ActivenessClassItem classItem = new ActivenessClassItem();

		String uid = AppContext.getInstance().getHost().getId();
		String schId = AppContext.getInstance().getHost().getSchoolId();
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append(
				"services/lexin/cs/").append(classId).append("/support")
				.toString();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classId", classId);
		params.put("uid", uid);
		params.put("schoolId", schId);

		try {
			String jsonString = httpUtils.httpPostForString(context, url,
					params, null);
			System.out.println(NOAH + "powerClassActvns: " + jsonString);
			Gson gson = new Gson();

			classItem = gson.fromJson(jsonString,
					new TypeToken<ActivenessClassItem>() {
					}.getType());

			// Only a successful reply gets the percent copied and the class id set. A non-numeric
			// classId makes parseLong throw, and that is wrapped like a network error.
			if (classItem.getSuccess()) {
				if (null != classItem.getPercent()) {
					classItem.setPrecent(classItem.getPercent());
				}

				classItem.setClassId(Long.parseLong(classId));
			}

			return classItem;
		} catch (Exception e) {
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * Posts only classId and date; a null classId gives "null" in the path.
	 */
	public static ActivenessPowerResult getClassPowerDetail(Context context,
			Long classId, Long date) throws AlbumConnectException {
		initHttpUtil(context);

		ActivenessPowerResult powerDetail = new ActivenessPowerResult();
		AppContext.getInstance().getHost().getId();
		AppContext.getInstance().getHost().getSchoolId();
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append(
				"services/lexin/cs/").append(classId).append("/date/support/detail")
				.toString();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classId", classId);
		params.put("date", date);

		try {
			String jsonString = httpUtils.httpPostForString(context, url,
					params, null);
			System.out.println(NOAH + jsonString);
			Gson gson = new Gson();

			powerDetail = gson.fromJson(jsonString,
					new TypeToken<ActivenessPowerResult>() {
					}.getType());

			return powerDetail;
		} catch (Exception e) {
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * Uses httpUtils without initialising it, so one of the other calls must have run first. The
	 * context is not used; uid 7 gives host + "account/7/avatar".
	 */
	public static String buildAvatarUrl(Context context, Long uid) {
		return new StringBuilder(String.valueOf(httpUtils.getHost())).append("account/")
				.append(uid).append("/avatar").toString();
	}

	/**
	 * Sends a GET request with the school id, page and limit formatted into the URL. Unlike the
	 * others, the host lookups sit inside the try, so their failures are wrapped too.
	 */
	public static ActivenessRankResult getActvnsRank(Context context,
			Integer page, Integer limit) throws AlbumConnectException {

		ActivenessRankResult actvnsRank = new ActivenessRankResult();
		try {
			AppContext.getInstance().getHost().getId();
			initHttpUtil(context);
			String schId = AppContext.getInstance().getHost().getSchoolId();
			String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append(
					"services/lexin/cs/").append(schId).append("/last/week/roll")
					.toString();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("schoolId", schId);
			params.put("page", page);
			params.put("limit", limit);
			url = httpUtils.formatUrl(url, params);
			String resultStr = httpUtils.httpGetForString(context, url);
			System.out.println(NOAH + resultStr);
			Gson gson = new Gson();

			actvnsRank = gson.fromJson(resultStr,
					new TypeToken<ActivenessRankResult>() {
					}.getType());

			return actvnsRank;

		} catch (Exception e) {
			throw new AlbumConnectException(e);
		}
	}

}
