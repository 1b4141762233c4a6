package cn.com.belterix.course.api;

import cn.com.belterix.clover.album.HttpConnectException;
import cn.com.belterix.course.CourseMaterialResult;
import cn.com.belterix.course.CourseResult;
import cn.com.belterix.exception.HttpException;

/**
 * Server calls for course lists, course materials, the app list and the message center. Course
 * methods wrap transport errors in HttpConnectException and return parsed results. The other
 * methods throw HttpException and return the raw response body for the caller to parse.
 */
public interface CourseApi {

	/**
	 * @param levelId
	 *            小初高
	 * @param subjectId
	 *            数理化
	 * @param versionId
	 *            版本
	 * @param gradeId
	 *            年级
	 * @param searchParam
	 *            用户输入的搜索参数(老结构为题目搜索,新结构为术语搜索)
	 * @param page
	 *            页数
	 * @param limit
	 *            页容量
	 * @return
	 */
	public CourseResult getNewStructCourseList(String levelId,
			String subjectId, String versionId, String gradeId,
			String searchParam, Integer page, Integer limit)
			throws HttpConnectException;

	/**
	 * @param levelId
	 *            小初高
	 * @param subjectId
	 *            数理化
	 * @param gradeId
	 *            年级
	 * @param searchParam
	 *            用户输入的搜索参数(老结构为题目搜索,新结构为术语搜索)
	 * @param page
	 *            页数
	 * @param limit
	 *            页容量
	 * @return
	 */
	public CourseResult getOldStructCourseList(String levelId,
			String subjectId, String gradeId, String searchParam,
			Integer page, Integer limit) throws HttpConnectException;

	/**
	 * @param courseId
	 *            课程id
	 * @param type
	 *            课程类型 (range_point考点 teach_courseware教案 ppt课件 knowledge
	 *            知识点 autonomous自主学习 big_method解题大法)
	 * @return
	 */
	public CourseMaterialResult getCourseMaterialList(Long courseId,
			String type, Integer page, Integer limit)
			throws HttpConnectException;
	
	/**
	 * Raw response body listing the user's web apps. The school id, uid and role are sent as query
	 * parameters.
	 */
	public String getApps() throws HttpException;
	
	// 取应用对应的uuid
	public String getUUID() throws HttpException;
	
	// 以下接口用于自信息中心
	/**
	 * 获取应用最近的消息
	 * @param page
	 * @param limit
	 * @param appId 为空获取全部应用对应的最近消息
	 * @return
	 * @throws HttpException
	 */
	public String getAppMsgs(int page, int limit, String appId) throws HttpException;
	/**
	 * 获取应用分类(大类,不可用于分组)
	 * @return
	 * @throws HttpException
	 */
	public String getAppCategory()throws HttpException;
	/**
	 * 取应用的子分类(可用于群组)
	 * @param typeId 应用大类id
	 * @return
	 * @throws HttpException
	 */
	public String getChildAppCategory(String typeId) throws HttpException;
	/**
	 * 推送回调,推送点击回调
	 */
	public String syncMsgReadStatus(String mssageId) throws HttpException;
	
}
