/*
 * Builds REST requests under the host's "services/lexin" path for course lists, course materials,
 * the app list, the uuid and message-center calls, and sends them through a shared HttpUtils bean.
 * Every public method calls initBeans first, which fills httpUtils, baseUrl and uid once per
 * instance. The three course methods parse the JSON with Gson into result objects and wrap
 * HttpException as HttpConnectException. The remaining methods return the raw response string and
 * let HttpException propagate to the caller.
 */
package cn.com.belterix.course.api;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.HttpConnectException;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.course.CourseMaterialResult;
import cn.com.belterix.course.CourseResult;
import cn.com.belterix.exception.HttpException;
import com.cysano.foxutils.data.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class CourseApiImpl implements CourseApi {

	/**
	 * httpUtils, baseUrl and uid are all null until the first initBeans call and are never
	 * reassigned afterwards.
	 */
	private HttpUtils httpUtils;
	private String baseUrl;
	private String uid;
	
	@Override
	public CourseResult getNewStructCourseList(String levelId, String subjectId,
			String versionId, String gradeId, String searchParam,
			Integer page, Integer limit) throws HttpConnectException {
		initBeans(AppContext.getInstance());

		CourseResult courseResult = new CourseResult();
		// The user id sits in the path; with uid "42" the path ends
		// "/course/micro/42/newstruct/list".
		String url = baseUrl + "/course/micro/" + uid + "/newstruct/list";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// Empty or null filters are left out so the server only sees filters that are set. Page
		// and limit are always put, even when null.
		if(!StringUtils.isEmpty(levelId)) {
			paramsMap.put("levelId", levelId);
		}
		if(!StringUtils.isEmpty(subjectId)) {
			paramsMap.put("subjectId", subjectId);
		}
		if(!StringUtils.isEmpty(versionId)) {
			paramsMap.put("versionId", versionId);
		}
		if(!StringUtils.isEmpty(gradeId)) {
			paramsMap.put("gradeId", gradeId);
		}
		if(!StringUtils.isEmpty(searchParam)) {
			paramsMap.put("searchParam", searchParam);
		}
		paramsMap.put("page", page);
		paramsMap.put("limit", limit);
		
		try {
			String jsonString = httpUtils.httpPostForString(
					AppContext.getInstance(), url, paramsMap);
			
			Gson gson = new Gson();
			// A response that is not JSON is not an error here; the caller gets the empty
			// CourseResult created above.
			if(StringUtils.isJson(jsonString)){
				courseResult = gson.fromJson(jsonString,new TypeToken<CourseResult>(){}.getType());
			}
			return courseResult;
		} catch (HttpException e) {
			throw new HttpConnectException(e);
		}
	}
	
	@Override
	public CourseResult getOldStructCourseList(String levelId,
			String subjectId, String gradeId, String searchParam,
			Integer page, Integer limit) throws HttpConnectException {
		initBeans(AppContext.getInstance());

		CourseResult courseResult = new CourseResult();
		// Same request as the new-structure list but without versionId and with an "oldstruct"
		// path.
		String url = baseUrl + "/course/micro/" + uid + "/oldstruct/list";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		if(!StringUtils.isEmpty(levelId)) {
			paramsMap.put("levelId", levelId);
		}
		if(!StringUtils.isEmpty(subjectId)) {
			paramsMap.put("subjectId", subjectId);
		}
		if(!StringUtils.isEmpty(gradeId)) {
			paramsMap.put("gradeId", gradeId);
		}
		if(!StringUtils.isEmpty(searchParam)) {
			paramsMap.put("searchParam", searchParam);
		}
		paramsMap.put("page", page);
		paramsMap.put("limit", limit);
		
		try {
			String jsonString = httpUtils.httpPostForString(
					AppContext.getInstance(), url, paramsMap);
			
			Gson gson = new Gson();
			if(StringUtils.isJson(jsonString)){
				courseResult = gson.fromJson(jsonString,new TypeToken<CourseResult>(){}.getType());
			}
			return courseResult;
		} catch (HttpException e) {
			throw new HttpConnectException(e);
		}
	}
	
	@Override
	public CourseMaterialResult getCourseMaterialList(Long courseId,
			String type, Integer page, Integer limit) throws HttpConnectException {
		initBeans(AppContext.getInstance());

		CourseMaterialResult courseMaterialResult = new CourseMaterialResult();
		// courseId and type go into the path, e.g. courseId 7 and type "ppt" give
		// "/course/7/ppt/list". The uid, page and limit are then added as query parameters for a
		// GET request.
		String url = baseUrl + "/course/" + courseId + "/" + type + "/list";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("uid", uid);
		paramsMap.put("page", page);
		paramsMap.put("limit", limit);
		url=HttpUtils.formatUrl(url,paramsMap);
		try {
			String jsonString = httpUtils.httpGetForString(
					AppContext.getInstance(), url);
			Gson gson = new Gson();
			// A response that is not JSON leaves the empty CourseMaterialResult to be returned.
			if(StringUtils.isJson(jsonString)){
				courseMaterialResult = gson.fromJson(jsonString,new TypeToken<CourseMaterialResult>(){}.getType());
			}
			return courseMaterialResult;
		} catch (HttpException e) {
			throw new HttpConnectException(e);
		}
	}

	private void initBeans(Context context) {
		// Only httpUtils is tested, so once it is set baseUrl and uid keep the values from the
		// first call even if the host later changes.
		if (httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			// The host string is joined directly to "services/lexin" with no separator added.
			baseUrl = httpUtils.getHost() + "services/lexin";
			uid = AppContext.getInstance().getHost().getId();
		}
	}
		
	@Override
	public String getApps() throws HttpException {
		initBeans(AppContext.getInstance());
		String url = baseUrl + "/u/"+ uid +"/new/web/apps";
		Map<String, Object> params = new HashMap<String, Object>();
		// The school id falls back to "-1" when the setting is absent. The uid and role query
		// values are read fresh from the host, while the uid in the path is the cached one.
		params.put("schoolId", AppContext.getInstance().getSettingManager().getString("key_user_school_id", "-1"));
		params.put("uid", AppContext.getInstance().getHost().getId());
		params.put("role", AppContext.getInstance().getHost().getRole());
		url = HttpUtils.formatUrl(url, params);
		return httpUtils.httpGetForString(AppContext.getInstance(), url);
	}

	@Override
	public String getUUID() throws HttpException {
		initBeans(AppContext.getInstance());
		// LoadAppUtils parses this raw response, expecting "success" and "data.uuid".
		String url = baseUrl + "/u/"+ uid +"/uuid";
		return httpUtils.httpGetForString(AppContext.getInstance(), url);
	}

	@Override
	public String getAppMsgs(int page, int limit, String appid)
			throws HttpException {
		initBeans(AppContext.getInstance());
		String url = baseUrl + "/msgcenter/"+ uid +"/list";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("limit", limit);
		// A null appid omits the filter, which the interface documents as fetching messages for
		// all apps; an empty string is still sent.
		if(appid!=null)
			params.put("appid", appid);
		params.put("device", "android");
		params.put("uid", uid);
		url = HttpUtils.formatUrl(url, params);
		return httpUtils.httpGetForString(AppContext.getInstance(), url);
	}
	@Override
	public String getAppCategory() throws HttpException {
		initBeans(AppContext.getInstance());
		String url = baseUrl + "/msgcenter/"+ uid +"/category/list";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("device", "android");
		url = HttpUtils.formatUrl(url, params);
		return httpUtils.httpGetForString(AppContext.getInstance(), url);
	}

	@Override
	public String getChildAppCategory(String typeid) throws HttpException {
		initBeans(AppContext.getInstance());
		String url = baseUrl + "/msgcenter/"+ uid +"/type/list";
		Map<String, Object> params = new HashMap<String, Object>();
		// A null typeid is left out of the query; uid is always sent.
		if(typeid!=null)
			params.put("typeid", typeid);
		params.put("uid", uid);
		url = HttpUtils.formatUrl(url, params);
		return httpUtils.httpGetForString(AppContext.getInstance(), url);
	}

	@Override
	public String syncMsgReadStatus(String id) throws HttpException {
		initBeans(AppContext.getInstance());
		String url = baseUrl + "/msgcenter/"+ uid +"/change/readed";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("messageId", id);
		// This POST uses the overload without a context argument, unlike every other request here,
		// and sends messageId as a request parameter rather than in the URL.
		return httpUtils.httpPostForString(url, params);
	}

}
