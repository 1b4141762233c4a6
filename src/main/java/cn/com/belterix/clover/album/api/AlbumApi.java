package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;

import com.cysano.foxutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBackHandler;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Client calls for the album, class, group and account screens. Most methods return a response
 * string that the caller parses, as the tasks in this package do with a JsonBuilder. The checked
 * exception differs from method to method, so each caller must catch AlbumConnectException,
 * HttpException or Exception to match.
 */
public interface AlbumApi {
	/**
	 * Varargs strings are positional, so callers must pass them in the order the implementation
	 * reads them.
	 */
	String validateUsername(Context context, String...strings) throws AlbumConnectException;
	String registerAccout(Context context, boolean isParent, String... params) throws AlbumConnectException;
	String validateMobile(Context context, String... params) throws AlbumConnectException;
	/**
	 * This is the only call here that returns a boolean. CheckAccountTask passes school id, window
	 * width, window height and the latest loading time, all as strings in that order, and ignores
	 * the result.
	 */
	boolean getSplashImage(Context context, String... params) throws AlbumConnectException;
	String loadAdInfo(Context context, String... params) throws AlbumConnectException;
	
	String searchSchool(Context context,String...strings) throws AlbumConnectException;
	String joinSchoolById(Context context,String...strings) throws AlbumConnectException;
	String findUserLiveInfos(Context context,String...strings) throws AlbumConnectException;
	String findUserList(Context context,String...strings) throws AlbumConnectException;
	/**
	 * Throws HttpException, not AlbumConnectException. fileCache is a LinkedHashMap, so its
	 * entries keep insertion order.
	 */
	String uploadHomework(Context context, String homeworkId, String content, LinkedHashMap<String, File> fileCache, LinkedList<String> oldFileUrls) throws HttpException;
	String refreshVoteResult(Context context, String...strings) throws AlbumConnectException;

	String findProfile(Context context,String...strings) throws AlbumConnectException;
	String findHonour(Context context,String...strings) throws AlbumConnectException;
	String findAlbumList(Context context,String... strings) throws AlbumConnectException;
	/**
	 * FindPicturesTask forwards its three params unchanged, with ps and pi still as strings.
	 */
	String findPictures(Context context,String albumId,String ps,String pi) throws AlbumConnectException;
	/**
	 * FindDeletePicturesTask and FindDeleteAlbumTask both call this with their first two params.
	 */
	String findDeletePictures(Context context,String albumId,String pictureIds) throws AlbumConnectException;
	/**
	 * Takes four positional strings. FindEditAlbumTask parses the response with
	 * DeletePicturesJsonBuilder.
	 */
	String findEditAlbum(Context context,String albumId,String name,String description,String power) throws AlbumConnectException;
	String findDeleteAlbum(Context context,String albumId) throws AlbumConnectException;
	String findCreatAlbum(Context context,String classId,String name,String description,String power) throws AlbumConnectException;
	/**
	 * FindUploadPicturesTask builds id and des from toString() of its first two params.
	 */
	String findUploadPictures(Context context,String id,String des,List<File> files) throws AlbumConnectException;
	/**
	 * The group calls take numeric ids as long, unlike the String ids of the class album calls.
	 */
	String getGroupAlbum(Context context, long groupId, long userId, long page,long pageSize) throws AlbumConnectException;
	String groupDeleteAlbum(Context context, long groupId,long albumId,long userId) throws AlbumConnectException;

	String groupUpPicture(Context context, String name, String description,String albumId, String userId,String groupId, List<File> files, RequestCallBackHandler handler) throws AlbumConnectException;
	String getGroupPic(Context context, long groupId, long pageSize,long page, long albumId, long userId) throws AlbumConnectException;
	/**
	 * FindClassesTask supplies uid and role as its first two params.
	 */
	String findClassesByUid(Context context,String uid,String role) throws AlbumConnectException; 
	String findCourseList(Context context,String...strings) throws AlbumConnectException;
	String getClassLevel(Context context,String...strings) throws AlbumConnectException;
	String getClassNamesByCode(Context context,String...strings) throws AlbumConnectException;
	String getClassNameByCode(Context context,String...strings) throws AlbumConnectException;
	String getJoinGradeString(Context context,String...strings) throws AlbumConnectException;
	String getJoinLevelString(Context context,String...strings) throws AlbumConnectException;
	String getJoinClassString(Context context,String...strings) throws AlbumConnectException;
	String JoinClassByCode(Context context,String...strings) throws AlbumConnectException;
	String JoinClassById(Context context,String...strings) throws AlbumConnectException;
	String createClass(Context context,String...strings) throws AlbumConnectException;
	String updateSign(Context context,String...strings) throws AlbumConnectException;
	/**
	 * Throws HttpException while its neighbours throw AlbumConnectException.
	 */
	String perfectPerInfo(Context context,String...strings) throws HttpException;
	String findPowerAlbumList(Context context) throws AlbumConnectException;
	String UpdateBackPicture(Context context, File file, String...strings) throws AlbumConnectException;
	String deleteClassAlbum(Context context,String albumId) throws AlbumConnectException;
	String getExamClasses(Context context,String examId) throws AlbumConnectException;
    
	String getPhoneCaptcha(Context context, String phoneNumber) throws AlbumConnectException;
    String userBindList(Context context) throws HttpException;
	String userBindRole(Context context, String phone, long studentId,
			String name, int type) throws HttpException;
	String boundRelation(Context context, int type) throws HttpException;
	/**
	 * Takes no Context, and the user id is an int.
	 */
	String childBindParent(int userId,String phone,String captcha) throws HttpException;
	
	
	String bindParentSendPhoneCaptcha(int userId, String phone) throws HttpException;
	
	String joinMyClass(Context context, String classCode) throws HttpException;
	/**
	 * Declares plain Exception, so callers must catch broadly.
	 */
	String freshSinature(Context context) throws Exception;
	String joinChildrenClass(Context context, String studentId, String classCode) throws HttpException;
	/**
	 * Declares no checked exception.
	 */
	String test(Context context, String date);
	
	/**
	 * 成绩查询接口
	 * @param context
	 * @param strings
	 * @return
	 * @throws HttpException
	 */
	String loadScore(Context context, String...strings)  throws HttpException;
	String loadExamResults(Context context, String... params) throws  HttpException;
	
	
	/**
	 * 加载老师列表
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	String loadTaCourseInfo(Context context) throws  HttpException;
	String loadHomeWeiKeItems(Context context,int pageSize, int pageIndex) throws  HttpException;
	
	/**
	 * 加载个人信息
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	String loadPersonalInfo(Context context) throws  HttpException;

	
	/**
	 * 加载班级成员
	 * @param context
	 * @param classId
	 * @return
	 * @throws HttpException
	 */	
	String loadClassMembers(Context context, String classId) throws  HttpException;
	
	/**
	 * 加载班级评价排行
	 * @param context
	 * @param classId
	 * @param date
	 * @return
	 * @throws HttpException
	 */
	String getClassEvaluateRanking(Context context, String classId, String date) throws HttpException;
	
	/**
	 * 加载班级日常行为评价数据
	 * @param context
	 * @param classId
	 * @param date
	 * @return
	 * @throws HttpException
	 */
	String getBehaviorEvaluateList(Context context, String classId, String date) throws HttpException;
	
	/**
	 * 加载时间轴情况
	 * @param context
	 * @param minId
	 * @param maxId
	 * @param rn
	 * @return
	 * @throws HttpException
	 */
	String loadSituations(Context context, String minId, String maxId, int rn) throws HttpException;
	
	/**
	 * 加载成长记录
	 * @param context
	 * @param studentId
	 * @return
	 * @throws HttpException
	 */
	String getGrowthRecord(Context context, String studentId) throws HttpException;

	/**
	 * 加载消息中心过滤条件
	 * @return
	 * @throws HttpException
	 */
	String loadNoticeConfig(Context ctx) throws HttpException;
	
	/**
	 * 加载消息集合
	 * @param type
	 * @param page
	 * @param num
	 * @return
	 * @throws HttpException 
	 */
	String loadLetters(int type, int page ,int num) throws HttpException;
	

	/**
	 * 学豆相关
	 */
	//加载学豆配置信息
	String learningBeanConfig(Context ctx) throws HttpException;
	
	
	/**
	 * 请求订单信息
	 * @param fee
	 * @param subject
	 * @return
	 * @throws HttpException
	 */
	String loadTradeNo(Context context, String fee, String subject) throws  HttpException;
	
	
	/**
	 * 充值学豆
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	String recharge(Context context, String money) throws  HttpException;
	
	
	/**
	 * 账单记录
	 * @param params
	 * @return
	 * @throws HttpException
	 */
	String loadBillRecord(Context context, Integer...params) throws  HttpException;
	
	
	/**
	 * 漏洞报告
	 * @param params
	 * @return
	 * @throws HttpException
	 */
	String leakPm(String params) throws  HttpException;
	
	/**
	 * 家长信息列表
	 * @return
	 * @throws HttpException
	 */
	String loadParentInfos() throws  HttpException;
	
	/**
	 * 老师/家长/学生 接口
	 * @param context
	 * @param params
	 * @return
	 * @throws HttpException
	 */
	String loadTaResource(Context context, String...params) throws  HttpException;
	
	/**
	 * 记录微课最后播放时间位置
	 * @param context
	 * @param params
	 * @return
	 * @throws HttpException
	 */
	String saveVideoPlayHistory(Context context, Object...params) throws  HttpException;
	
	/**
	 * 老师微课列表
	 * @param context
	 * @param params
	 * @return
	 * @throws HttpException
	 */
	String loadTaWeiKeItems(Context context, String...params) throws  HttpException;
	
	/**
	 * 加载联系人列表
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public String loadContacts(Context context) throws  HttpException;
	
	
	/**
	 * 加载课程表信息
	 * 
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	String loadSchedulerInfo(Context context) throws  HttpException;
	
	
	
	
	/**
	 * 同步组文件
	 * @param context
	 * @param groupId
	 * @param userId
	 * @param files
	 * @param handler
	 * @throws HttpException
	 */
	public void syncGroupFile(Context context, String groupId,String userId,List<File> files,RequestCallBackHandler handler) throws  HttpException;
	
	
	/**
	 * The group file and notice calls declare Exception, except groupDelFile, groupDelPictures and
	 * getNoticeDetail, which throw AlbumConnectException.
	 */
	public String getGroupFile(Context context, long groupId, long userId,int page,String type,String token) throws Exception;
	public String upGroupFile(Context context, long groupId, long userId,List<File> files) throws Exception;
	public String groupDelFile(Context context, String groupId,String userId,String path) throws AlbumConnectException;
	
	public String pubGroupNotice (Context context,long groupId,long userId,String content,String title,String token,List<File> files) throws Exception;
	public String deletGroupNotice(Context context,long groupId, long noticeId,String token) throws Exception;
	
	String groupDelPictures(Context context, String group_id, String user_id,  String aids, String creator) throws AlbumConnectException;

	public String getNoticeDetail(Context c, String noticeId) throws AlbumConnectException;
	public String getGroupNotice(Context context, long groupId,long userId,int page,int ps) throws Exception;
	
	String getNoticeClasses(Context context, String noticeId) throws AlbumConnectException;
	
	
	/**
	 * 获取短语列表
	 * @param context 上下文
	 * @return
	 * @throws Exception
	 */
	public String getPhrase(Context context) throws Exception;


	/**
	 * 删除短语列表
	 * @param context 上下文
	 * @param phraseId 短语Id
	 * @return sucess表示删除成功 其它表示失败
	 * @throws Exception
	 */
	public String deletePhrase(Context context,String phraseId) throws Exception;


	/**
	 * 保存短语
	 * @param context 上下文
	 * @param title 短语标题
	 * @param pContext 短语内容
	 * @return
	 * @throws Exception
	 */
	public String savePhrase(Context context,String title,String pContext) throws Exception;
}
