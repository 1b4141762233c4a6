/*
 * Turns each API call into one HTTP request. The public methods build a URL from baseUrl or
 * userUrl and an ordered parameter map from params and arg. They then hand both to httpGet or
 * httpPost, which pass through the shared HttpUtils, with ctx supplying a Context when the caller
 * gave none. Methods declared to throw AlbumConnectException go through get, post or upload, which
 * rewrap HttpException; the others let HttpException out unchanged. uid() reads the logged-in host
 * from AppContext on every call, so user-scoped calls need a host to be set. Only getSplashImage
 * parses an answer, and it fetches the picture itself through download.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;
import android.text.TextUtils;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.lidroid.xutils.http.callback.RequestCallBackHandler;
import com.lidroid.xutils.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The album, class, group and account calls, each one HTTP request under
 * host + "services/lexin". Calls for the logged-in user go under "/u/{uid}". GET parameters go in
 * the query string, POST parameters in a form body (multipart when files are sent, as parts
 * "file0", "file1", ...). Null parameters are left out. Transport errors become
 * AlbumConnectException (with the HttpException as cause) where the interface says so.
 */
public class AlbumApiImpl implements AlbumApi {
	/**
	 * Name of the splash picture in the app's files directory; download writes it first as
	 * splash.png.part and then renames it into place.
	 */
	private static final String SPLASH_FILE = "splash.png";

	/**
	 * Shared client from AppContext; every request of this class except the splash picture fetch
	 * goes through it.
	 */
	private final HttpUtils httpUtils;
	private final String baseUrl;

	/**
	 * The host is read once here, so a later host change in HttpUtils does not reach baseUrl. It
	 * is appended with no separator, the same way getSplashImage appends relative picture paths
	 * after stripping their leading slash.
	 */
	public AlbumApiImpl() {
		httpUtils = AppContext.getInstance().getHttpUtils();
		baseUrl = httpUtils.getHost() + "services/lexin";
	}

	// ---- account ----

	/** strings: user name. */
	@Override
	public String validateUsername(Context context, String... strings) throws AlbumConnectException {
		return get(context, baseUrl + "/account/validate/username", params("username", arg(strings, 0)));
	}

	/** params: account (user name or mobile), password, optional invite code. */
	@Override
	public String registerAccout(Context context, boolean isParent, String... params) throws AlbumConnectException {
		// role is always sent, since it is chosen from isParent: true gives "parent", false gives
		// "student". inviteCode is left out when the caller passes only two strings.
		return post(context, baseUrl + "/account/register", params(
				"username", arg(params, 0),
				"password", arg(params, 1),
				"inviteCode", arg(params, 2),
				"role", isParent ? "parent" : "student"));
	}

	/** params: mobile number. */
	@Override
	public String validateMobile(Context context, String... params) throws AlbumConnectException {
		return get(context, baseUrl + "/account/validate/mobile", params("mobile", arg(params, 0)));
	}

	/**
	 * params: school id, window width, window height, latest loading time. Asks for the school's
	 * splash picture and stores it as files/splash.png; true when a picture was stored.
	 */
	@Override
	public boolean getSplashImage(Context context, String... params) throws AlbumConnectException {
		// A transport error here leaves as AlbumConnectException before any parsing is tried.
		String json = get(context, baseUrl + "/config/splash", params(
				"schoolId", arg(params, 0),
				"width", arg(params, 1),
				"height", arg(params, 2),
				"time", arg(params, 3)));
		String url;
		try {
			// An answer that is not a JSON object becomes AlbumConnectException rather than false;
			// a missing or false "success" gives false without a download.
			JSONObject answer = new JSONObject(json);
			if (!answer.optBoolean("success")) {
				return false;
			}
			// The null fallback makes an absent key come back as null, so the next test catches
			// both an absent and an empty url.
			url = answer.optString("url", null);
		} catch (JSONException e) {
			throw new AlbumConnectException(e.getMessage(), e);
		}
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		// A relative path is resolved against the host: with host H, "/img/s.png" loses its
		// leading slash and becomes H + "img/s.png". Any url starting with "http", https included,
		// is used as it is.
		if (!url.startsWith("http")) {
			url = httpUtils.getHost() + (url.startsWith("/") ? url.substring(1) : url);
		}
		// ctx gives the application Context when none was passed, so the picture always goes to
		// the app's own files directory; the result is download's.
		return download(url, new File(ctx(context).getFilesDir(), SPLASH_FILE));
	}

	/** params: school id. */
	@Override
	public String loadAdInfo(Context context, String... params) throws AlbumConnectException {
		return get(context, baseUrl + "/config/ads", params("schoolId", arg(params, 0)));
	}

	// ---- schools and the user's space ----

	/** strings: school name (part of it), page, limit. */
	@Override
	public String searchSchool(Context context, String... strings) throws AlbumConnectException {
		return get(context, baseUrl + "/school/search", params(
				"name", arg(strings, 0), "page", arg(strings, 1), "limit", arg(strings, 2)));
	}

	/** strings: school id. */
	@Override
	public String joinSchoolById(Context context, String... strings) throws AlbumConnectException {
		// The school id goes in the form, and the joining user is the logged-in host, whose id
		// userUrl puts in the path.
		return post(context, userUrl("/school/join"), params("schoolId", arg(strings, 0)));
	}

	/** strings: space owner's uid, page, limit. */
	@Override
	public String findUserLiveInfos(Context context, String... strings) throws AlbumConnectException {
		// The space owner's uid goes in the path and the logged-in user is sent as viewer, so the
		// two ids may differ.
		return get(context, baseUrl + "/u/" + arg(strings, 0) + "/space", params(
				"viewer", uid(), "page", arg(strings, 1), "limit", arg(strings, 2)));
	}

	/** strings: tweet id. */
	@Override
	public String findUserList(Context context, String... strings) throws AlbumConnectException {
		return get(context, baseUrl + "/tweet/" + arg(strings, 0) + "/likes", null);
	}

	@Override
	public String uploadHomework(Context context, String homeworkId, String content,
			LinkedHashMap<String, File> fileCache, LinkedList<String> oldFileUrls) throws HttpException {
		// Old file urls travel as one comma-joined value, e.g. ["a","b"] gives "a,b"; a null list
		// leaves the parameter out.
		String oldFiles = oldFileUrls == null ? null : TextUtils.join(",", oldFileUrls);
		// Unlike the other uploads, fileCache is passed on as it is, so its keys become the part
		// names instead of file0, file1, and so on; transport errors come out as HttpException.
		return httpPost(context, userUrl("/homework/" + homeworkId + "/submit"),
				params("content", content, "oldFiles", oldFiles), fileCache);
	}

	/** strings: vote id. */
	@Override
	public String refreshVoteResult(Context context, String... strings) throws AlbumConnectException {
		// The result is asked for on behalf of the logged-in user, whose id goes as the uid query
		// parameter.
		return get(context, baseUrl + "/vote/" + arg(strings, 0), params("uid", uid()));
	}

	/** strings: uid of the profile (the user's own when absent). */
	@Override
	public String findProfile(Context context, String... strings) throws AlbumConnectException {
		String who = arg(strings, 0);
		// A missing first argument falls back to the host's own uid, so findProfile(context) loads
		// the logged-in user's profile.
		return get(context, baseUrl + "/u/" + (who != null ? who : uid()) + "/profile", null);
	}

	/** strings: class id, page, limit. */
	@Override
	public String findHonour(Context context, String... strings) throws AlbumConnectException {
		return get(context, baseUrl + "/class/" + arg(strings, 0) + "/honours", params(
				"page", arg(strings, 1), "limit", arg(strings, 2)));
	}

	// ---- class albums ----

	/** strings: class id, page, limit. */
	@Override
	public String findAlbumList(Context context, String... strings) throws AlbumConnectException {
		// The class id is in the path; uid is always the host's, and a missing page or limit is
		// dropped.
		return get(context, baseUrl + "/class/" + arg(strings, 0) + "/albums", params(
				"uid", uid(), "page", arg(strings, 1), "limit", arg(strings, 2)));
	}

	@Override
	public String findPictures(Context context, String albumId, String ps, String pi) throws AlbumConnectException {
		return get(context, baseUrl + "/album/" + albumId + "/pictures", params("ps", ps, "pi", pi));
	}

	/** pictureIds: comma-separated, empty to delete the whole album. */
	@Override
	public String findDeletePictures(Context context, String albumId, String pictureIds) throws AlbumConnectException {
		return post(context, baseUrl + "/album/" + albumId + "/pictures/delete", params("uid", uid(), "ids", pictureIds));
	}

	/** power: the album's visibility. */
	@Override
	public String findEditAlbum(Context context, String albumId, String name, String description, String power)
			throws AlbumConnectException {
		// Null name, description or power are dropped, so an edit may send only the fields that
		// were given.
		return post(context, baseUrl + "/album/" + albumId + "/edit", params(
				"uid", uid(), "name", name, "description", description, "power", power));
	}

	@Override
	public String findDeleteAlbum(Context context, String albumId) throws AlbumConnectException {
		return post(context, baseUrl + "/album/" + albumId + "/delete", params("uid", uid()));
	}

	/** power: the album's visibility. */
	@Override
	public String findCreatAlbum(Context context, String classId, String name, String description, String power)
			throws AlbumConnectException {
		return post(context, baseUrl + "/class/" + classId + "/album/create", params(
				"uid", uid(), "name", name, "description", description, "power", power));
	}

	@Override
	public String findUploadPictures(Context context, String id, String des, List<File> files)
			throws AlbumConnectException {
		// Pictures go as multipart parts file0, file1, ... in list order; a null list gives no
		// parts.
		return upload(context, baseUrl + "/album/" + id + "/pictures/upload",
				params("uid", uid(), "description", des), fileParts(files));
	}

	// ---- group albums ----

	/** Sends page and page size as SelectAlbumFragment passes them (page first). */
	@Override
	public String getGroupAlbum(Context context, long groupId, long userId, long page, long pageSize)
			throws AlbumConnectException {
		// The long arguments are boxed and never null, so uid, page and limit are always sent.
		return get(context, baseUrl + "/group/" + groupId + "/albums", params(
				"uid", userId, "page", page, "limit", pageSize));
	}

	@Override
	public String groupDeleteAlbum(Context context, long groupId, long albumId, long userId)
			throws AlbumConnectException {
		return post(context, baseUrl + "/group/" + groupId + "/album/" + albumId + "/delete", params("uid", userId));
	}

	/** The handler gets no progress: the upload is one request that returns when done. */
	@Override
	public String groupUpPicture(Context context, String name, String description, String albumId,
			String userId, String groupId, List<File> files, RequestCallBackHandler handler)
			throws AlbumConnectException {
		// The user and group ids come from the caller as strings, not from the host, and the album
		// id goes as a form field instead of in the path.
		return upload(context, baseUrl + "/group/" + groupId + "/album/upload", params(
				"uid", userId, "albumId", albumId, "name", name, "description", description), fileParts(files));
	}

	@Override
	public String getGroupPic(Context context, long groupId, long pageSize, long page, long albumId, long userId)
			throws AlbumConnectException {
		// pageSize comes before page in this signature, unlike getGroupAlbum; both still end up as
		// "limit" and "page".
		return get(context, baseUrl + "/group/" + groupId + "/album/" + albumId + "/pictures", params(
				"uid", userId, "page", page, "limit", pageSize));
	}

	// ---- classes ----

	@Override
	public String findClassesByUid(Context context, String uid, String role) throws AlbumConnectException {
		// uid here is the caller's, so the classes of any user can be asked for; a null role is
		// left out.
		return get(context, baseUrl + "/u/" + uid + "/classes", params("role", role));
	}

	/** strings: page, limit (SelectCourseView). */
	@Override
	public String findCourseList(Context context, String... strings) throws AlbumConnectException {
		return get(context, userUrl("/courses"), params("page", arg(strings, 0), "limit", arg(strings, 1)));
	}

	/** strings: school id. */
	@Override
	public String getClassLevel(Context context, String... strings) throws AlbumConnectException {
		return get(context, baseUrl + "/school/" + arg(strings, 0) + "/levels", null);
	}

	/** strings: class codes. */
	@Override
	public String getClassNamesByCode(Context context, String... strings) throws AlbumConnectException {
		// Codes are comma-joined, e.g. {"A1","B2"} gives "A1,B2"; a null array leaves codes out.
		String codes = strings == null ? null : TextUtils.join(",", strings);
		return get(context, baseUrl + "/class/names", params("codes", codes));
	}

	/** strings: class code. */
	@Override
	public String getClassNameByCode(Context context, String... strings) throws AlbumConnectException {
		return get(context, baseUrl + "/class/name", params("code", arg(strings, 0)));
	}

	/** strings: school id, level id. */
	@Override
	public String getJoinGradeString(Context context, String... strings) throws AlbumConnectException {
		// The school id is in the path and the level id is a query parameter; a missing second
		// string drops that parameter.
		return get(context, baseUrl + "/school/" + arg(strings, 0) + "/grades", params("levelId", arg(strings, 1)));
	}

	/** strings: school id; the same levels as getClassLevel. */
	@Override
	public String getJoinLevelString(Context context, String... strings) throws AlbumConnectException {
		// Passes the same varargs on, so the request is identical to getClassLevel's.
		return getClassLevel(context, strings);
	}

	/** strings: school id, grade id. */
	@Override
	public String getJoinClassString(Context context, String... strings) throws AlbumConnectException {
		return get(context, baseUrl + "/school/" + arg(strings, 0) + "/classes", params("gradeId", arg(strings, 1)));
	}

	/** strings: class code. */
	@Override
	public String JoinClassByCode(Context context, String... strings) throws AlbumConnectException {
		// Same endpoint and parameter as joinMyClass; this one rewraps transport errors as
		// AlbumConnectException, while joinMyClass lets HttpException out.
		return post(context, userUrl("/class/join/code"), params("code", arg(strings, 0)));
	}

	/** strings: class id, role. */
	@Override
	public String JoinClassById(Context context, String... strings) throws AlbumConnectException {
		return post(context, userUrl("/class/join/id"), params("classId", arg(strings, 0), "role", arg(strings, 1)));
	}

	/** strings: class name, grade id, school id (the user's school when absent). */
	@Override
	public String createClass(Context context, String... strings) throws AlbumConnectException {
		// Passing only two strings leaves schoolId out of the form, which is the case the comment
		// above describes.
		return post(context, userUrl("/class/create"), params(
				"name", arg(strings, 0), "gradeId", arg(strings, 1), "schoolId", arg(strings, 2)));
	}

	/** strings: the new signature. */
	@Override
	public String updateSign(Context context, String... strings) throws AlbumConnectException {
		return post(context, userUrl("/sign"), params("sign", arg(strings, 0)));
	}

	/** strings: name, student number (as PerfectInfoFragment sends them). */
	@Override
	public String perfectPerInfo(Context context, String... strings) throws HttpException {
		// Uses httpPost directly, so failures reach the caller as HttpException, not
		// AlbumConnectException.
		return httpPost(context, userUrl("/info"), params("name", arg(strings, 0), "stdno", arg(strings, 1)), null);
	}

	@Override
	public String findPowerAlbumList(Context context) throws AlbumConnectException {
		return get(context, userUrl("/albums"), null);
	}

	@Override
	public String UpdateBackPicture(Context context, File file, String... strings) throws AlbumConnectException {
		// The single file goes as part file0, with no form fields besides it.
		return upload(context, userUrl("/space/background"), params(), fileParts(Collections.singletonList(file)));
	}

	@Override
	public String deleteClassAlbum(Context context, String albumId) throws AlbumConnectException {
		// Same request as findDeleteAlbum, including the host uid.
		return findDeleteAlbum(context, albumId);
	}

	@Override
	public String getExamClasses(Context context, String examId) throws AlbumConnectException {
		return get(context, baseUrl + "/exam/" + examId + "/classes", null);
	}

	// ---- binding accounts ----

	@Override
	public String getPhoneCaptcha(Context context, String phoneNumber) throws AlbumConnectException {
		// Shares /account/captcha with getEmailCaptcha; the two calls differ only in sending
		// mobile or email.
		return post(context, baseUrl + "/account/captcha", params("mobile", phoneNumber));
	}

	@Override
	public String userBindList(Context context) throws HttpException {
		// A GET with no query under the user path; failures reach the caller as HttpException.
		return httpGet(context, userUrl("/bind/list"), null);
	}

	@Override
	public String userBindRole(Context context, String phone, long studentId, String name, int type)
			throws HttpException {
		// studentId and type are primitives, so they are always sent; a null phone or name is
		// dropped.
		return httpPost(context, userUrl("/bind/role"), params(
				"mobile", phone, "studentId", studentId, "name", name, "type", type), null);
	}

	/** type: 1 father, 2 mother. */
	@Override
	public String boundRelation(Context context, int type) throws HttpException {
		return httpPost(context, userUrl("/relation"), params("relation", type), null);
	}

	@Override
	public String childBindParent(int userId, String phone, String captcha) throws HttpException {
		// Has no Context, so ctx substitutes the application one; the user id in the path is the
		// caller's, not the host's.
		return httpPost(null, baseUrl + "/u/" + userId + "/parent/bind", params("mobile", phone, "captcha", captcha), null);
	}

	@Override
	public String bindParentSendPhoneCaptcha(int userId, String phone) throws HttpException {
		return httpPost(null, baseUrl + "/u/" + userId + "/parent/bind/captcha", params("mobile", phone), null);
	}

	@Override
	public String joinMyClass(Context context, String classCode) throws HttpException {
		return httpPost(context, userUrl("/class/join/code"), params("code", classCode), null);
	}

	@Override
	public String freshSinature(Context context) throws Exception {
		// Reads the signature that updateSign writes, on the same path with GET instead of POST.
		return httpGet(context, userUrl("/sign"), null);
	}

	@Override
	public String joinChildrenClass(Context context, String studentId, String classCode) throws HttpException {
		return httpPost(context, userUrl("/child/class/join"), params("studentId", studentId, "code", classCode), null);
	}

	/** Null when the server cannot be reached. */
	@Override
	public String test(Context context, String date) {
		// Only HttpException is turned into null; other exceptions from the request still
		// propagate.
		try {
			return httpGet(context, baseUrl + "/test", params("date", date));
		} catch (HttpException e) {
			return null;
		}
	}

	// ---- school results and courses ----

	/** strings: exam id, student id. */
	@Override
	public String loadScore(Context context, String... strings) throws HttpException {
		return httpGet(context, userUrl("/scores"), params("examId", arg(strings, 0), "studentId", arg(strings, 1)));
	}

	/** params: page, limit. */
	@Override
	public String loadExamResults(Context context, String... params) throws HttpException {
		return httpGet(context, userUrl("/exam/results"), params("page", arg(params, 0), "limit", arg(params, 1)));
	}

	@Override
	public String loadTaCourseInfo(Context context) throws HttpException {
		return httpGet(context, userUrl("/teachers"), null);
	}

	@Override
	public String loadHomeWeiKeItems(Context context, int pageSize, int pageIndex) throws HttpException {
		// pageIndex goes as "page" and pageSize as "limit", the reverse of the parameter order.
		return httpGet(context, userUrl("/weike/home"), params("page", pageIndex, "limit", pageSize));
	}

	@Override
	public String loadPersonalInfo(Context context) throws HttpException {
		return httpGet(context, userUrl("/info"), null);
	}

	@Override
	public String loadClassMembers(Context context, String classId) throws HttpException {
		return httpGet(context, baseUrl + "/class/" + classId + "/members", null);
	}

	@Override
	public String getClassEvaluateRanking(Context context, String classId, String date) throws HttpException {
		return httpGet(context, baseUrl + "/class/" + classId + "/evaluate/ranking", params("date", date));
	}

	@Override
	public String getBehaviorEvaluateList(Context context, String classId, String date) throws HttpException {
		return httpGet(context, baseUrl + "/class/" + classId + "/evaluate/behavior", params("date", date));
	}

	/**
	 * PaClassFragment passes the newest id it holds (refresh: only newer posts) or the oldest
	 * (load more: only older posts), and the page size.
	 */
	@Override
	public String loadSituations(Context context, String minId, String maxId, int rn) throws HttpException {
		// Whichever of minId and maxId the caller leaves null is not sent; limit is an int and
		// always sent.
		return httpGet(context, userUrl("/situations"), params("minId", minId, "maxId", maxId, "limit", rn));
	}

	@Override
	public String getGrowthRecord(Context context, String studentId) throws HttpException {
		return httpGet(context, baseUrl + "/u/" + studentId + "/growth", null);
	}

	@Override
	public String loadNoticeConfig(Context ctx) throws HttpException {
		return httpGet(ctx, userUrl("/notice/config"), null);
	}

	@Override
	public String loadLetters(int type, int page, int num) throws HttpException {
		// Called without a Context; ctx falls back to the application one.
		return httpGet(null, userUrl("/letters"), params("type", type, "page", page, "limit", num));
	}

	@Override
	public String learningBeanConfig(Context ctx) throws HttpException {
		return httpGet(ctx, baseUrl + "/bean/config", null);
	}

	@Override
	public String loadTradeNo(Context context, String fee, String subject) throws HttpException {
		return httpPost(context, userUrl("/bean/trade"), params("fee", fee, "subject", subject), null);
	}

	@Override
	public String recharge(Context context, String money) throws HttpException {
		return httpPost(context, userUrl("/bean/recharge"), params("money", money), null);
	}

	/** params: page, limit. */
	@Override
	public String loadBillRecord(Context context, Integer... params) throws HttpException {
		// Integer arguments: arg yields null for a missing one, so loadBillRecord(ctx, 1) sends
		// page=1 and no limit.
		return httpGet(context, userUrl("/bean/bills"), params("page", arg(params, 0), "limit", arg(params, 1)));
	}

	@Override
	public String leakPm(String params) throws HttpException {
		// Called without a Context; the whole report string goes as one form field.
		return httpPost(null, baseUrl + "/leak", params("report", params), null);
	}

	@Override
	public String loadParentInfos() throws HttpException {
		return httpGet(null, userUrl("/parents"), null);
	}

	/** params: resource type, page, limit. */
	@Override
	public String loadTaResource(Context context, String... params) throws HttpException {
		return httpGet(context, userUrl("/resources"), params(
				"type", arg(params, 0), "page", arg(params, 1), "limit", arg(params, 2)));
	}

	/** params: video id, position played to. */
	@Override
	public String saveVideoPlayHistory(Context context, Object... params) throws HttpException {
		// Arguments are Objects and are passed on as they are; a missing position is left out.
		return httpPost(context, userUrl("/weike/history"), params("videoId", arg(params, 0), "position", arg(params, 1)), null);
	}

	/** params: teacher id, page, limit. */
	@Override
	public String loadTaWeiKeItems(Context context, String... params) throws HttpException {
		return httpGet(context, userUrl("/weike"), params(
				"teacherId", arg(params, 0), "page", arg(params, 1), "limit", arg(params, 2)));
	}

	@Override
	public String loadContacts(Context context) throws HttpException {
		// Contacts sit under "/pm/{uid}", not userUrl's "/u/{uid}"; version is a fixed value and
		// is always sent.
		return httpGet(context, baseUrl + "/pm/" + uid() + "/receivers/group/classify", params("version", 1));
	}

	@Override
	public String loadSchedulerInfo(Context context) throws HttpException {
		return httpGet(context, userUrl("/schedule"), null);
	}

	// ---- group files and notices ----

	@Override
	public void syncGroupFile(Context context, String groupId, String userId, List<File> files,
			RequestCallBackHandler handler) throws HttpException {
		// The server's answer is discarded; only a transport failure, as HttpException, reaches
		// the caller.
		httpPost(context, baseUrl + "/group/" + groupId + "/files/sync", params("uid", userId), fileParts(files));
	}

	@Override
	public String getGroupFile(Context context, long groupId, long userId, int page, String type, String token)
			throws Exception {
		// A null type or token is dropped; uid and page are primitives and are always sent.
		return httpGet(context, baseUrl + "/group/" + groupId + "/files", params(
				"uid", userId, "page", page, "type", type, "token", token));
	}

	@Override
	public String upGroupFile(Context context, long groupId, long userId, List<File> files) throws Exception {
		// Files go as file0, file1, ... through fileParts; a null list sends the uid alone.
		return httpPost(context, baseUrl + "/group/" + groupId + "/files/upload", params("uid", userId), fileParts(files));
	}

	@Override
	public String groupDelFile(Context context, String groupId, String userId, String path)
			throws AlbumConnectException {
		return post(context, baseUrl + "/group/" + groupId + "/file/delete", params("uid", userId, "path", path));
	}

	@Override
	public String pubGroupNotice(Context context, long groupId, long userId, String content, String title,
			String token, List<File> files) throws Exception {
		// The notice text and its attachments share one multipart request; a null title or token
		// is left out.
		return httpPost(context, baseUrl + "/group/" + groupId + "/notice/publish", params(
				"uid", userId, "title", title, "content", content, "token", token), fileParts(files));
	}

	@Override
	public String deletGroupNotice(Context context, long groupId, long noticeId, String token) throws Exception {
		return httpPost(context, baseUrl + "/group/" + groupId + "/notice/" + noticeId + "/delete",
				params("token", token), null);
	}

	/** aids: comma-separated picture ids; creator: uid of the album's creator. */
	@Override
	public String groupDelPictures(Context context, String group_id, String user_id, String aids, String creator)
			throws AlbumConnectException {
		// creator is sent beside the acting user's uid, so both ids reach the server; a null
		// creator is left out.
		return post(context, baseUrl + "/group/" + group_id + "/album/pictures/delete", params(
				"uid", user_id, "ids", aids, "creator", creator));
	}

	@Override
	public String getNoticeDetail(Context c, String noticeId) throws AlbumConnectException {
		return get(c, baseUrl + "/notice/" + noticeId, params("uid", uid()));
	}

	@Override
	public String getGroupNotice(Context context, long groupId, long userId, int page, int ps) throws Exception {
		return httpGet(context, baseUrl + "/group/" + groupId + "/notices", params(
				"uid", userId, "page", page, "limit", ps));
	}

	@Override
	public String getNoticeClasses(Context context, String noticeId) throws AlbumConnectException {
		return get(context, baseUrl + "/notice/" + noticeId + "/classes", null);
	}

	/** Accepts the friend request of friendId (the server answered the request of UserCenterRoom). */
	public String acceptFriend(Context context, String friendId) throws HttpException {
		// Sends an empty form, since both ids are in the path.
		return httpPost(context, baseUrl + "/" + uid() + "/friend/" + friendId + "/accept", params(), null);
	}

	/** The answer's "open" tells whether all may see the host's space (else only classmates). */
	public String getPrivacy(Context context) throws AlbumConnectException {
		return get(context, userUrl("/privacy"), null);
	}

	public String setPrivacy(Context context, boolean open) throws AlbumConnectException {
		// open is boxed from a boolean, so it is always sent, whether true or false.
		return post(context, userUrl("/privacy"), params("open", open));
	}

	// ---- chat groups (forums) ----

	/** Makes a group of the host (a teacher) and the users picked (ids comma-separated). */
	public String createForum(Context context, String name, String ids) throws AlbumConnectException {
		// Posts under the base path without the host's uid; ids is one comma-separated string
		// built by the caller.
		return post(context, baseUrl + "/forum/create", params("name", name, "ids", ids));
	}

	public String getForumMembers(Context context, long forumId) throws AlbumConnectException {
		return get(context, baseUrl + "/forum/" + forumId + "/members", null);
	}

	/** Puts the host in the group whose code was scanned. */
	public String joinForum(Context context, String forumId, String code) throws AlbumConnectException {
		// The forum id is in the path and the scanned code goes as a form field.
		return post(context, baseUrl + "/forum/" + forumId + "/join", params("code", code));
	}

	// ---- phrases ----

	@Override
	public String getPhrase(Context context) throws Exception {
		return httpGet(context, userUrl("/phrases"), null);
	}

	@Override
	public String deletePhrase(Context context, String phraseId) throws Exception {
		// Empty form, because the phrase id is in the user-scoped path.
		return httpPost(context, userUrl("/phrase/" + phraseId + "/delete"), params(), null);
	}

	@Override
	public String savePhrase(Context context, String title, String pContext) throws Exception {
		return httpPost(context, userUrl("/phrase/save"), params("title", title, "content", pContext), null);
	}

	// ---- account screens (register code, password reset, mobile change) ----

	/** Sends a registration code to a mobile that has no account yet. */
	public String getRegistCaptcha(Context context, String mobile) throws AlbumConnectException {
		return post(context, baseUrl + "/account/register/captcha", params("mobile", mobile));
	}

	/** Checks the registration code sent to the mobile; success lets the mobile register. */
	public String verifyRegistCaptcha(Context context, String mobile, String captcha) throws AlbumConnectException {
		return post(context, baseUrl + "/account/register/captcha/verify", params("mobile", mobile, "captcha", captcha));
	}

	/**
	 * Asks how an account's password can be reset: the answer names its account, e-mail and mobile.
	 * role may be null.
	 */
	public String findPasscodeRetrieve(Context context, String account, String role) throws AlbumConnectException {
		// When role is null, params drops it and only account is sent.
		return get(context, baseUrl + "/account/retrieve", params("account", account, "role", role));
	}

	/** Sends a password-reset code to the e-mail of an account. */
	public String getEmailCaptcha(Context context, String email) throws AlbumConnectException {
		return post(context, baseUrl + "/account/captcha", params("email", email));
	}

	/** account: the mobile or e-mail the reset code was sent to. */
	public String resetPassword(Context context, String account, String captcha, String password)
			throws AlbumConnectException {
		// The request names no user id; account and captcha identify the account.
		return post(context, baseUrl + "/account/password/reset", params(
				"account", account, "captcha", captcha, "password", password));
	}

	/** Sends a code to the new mobile the logged-in user wants to use. */
	public String getAlterMobileCaptcha(Context context, String mobile) throws AlbumConnectException {
		return post(context, userUrl("/mobile/captcha"), params("mobile", mobile));
	}

	/** Changes the logged-in user's mobile to the one the code was sent to. */
	public String alterMobile(Context context, String mobile, String captcha) throws AlbumConnectException {
		// Both mobile-change steps are user-scoped; this one sends the mobile together with the
		// code it received.
		return post(context, userUrl("/mobile"), params("mobile", mobile, "captcha", captcha));
	}

	// ---- profile screens ----

	/** Changes the logged-in user's e-mail; the answer tells whether it still awaits confirmation. */
	public String alterEmail(Context context, String email) throws AlbumConnectException {
		return post(context, userUrl("/email"), params("email", email));
	}

	// ---- helpers ----

	private static String uid() {
		// Reads the logged-in host on every call, so any request built after a login or logout
		// uses the current user's id.
		return AppContext.getInstance().getHost().getId();
	}

	private String userUrl(String path) {
		return baseUrl + "/u/" + uid() + path;
	}

	private static Context ctx(Context context) {
		// Lets methods without a Context, such as childBindParent, loadLetters and leakPm, still
		// reach HttpUtils and getFilesDir.
		return context != null ? context : AppContext.getInstance();
	}

	/** The i-th positional argument, or null when the caller passed fewer. */
	private static <T> T arg(T[] args, int i) {
		// Example: arg({"x"}, 1) gives null, as does any index on a null array; together with
		// params, this turns missing trailing arguments into parameters that are left out.
		return args != null && args.length > i ? args[i] : null;
	}

	/** Name/value pairs in order; pairs with a null value are left out. */
	private static Map<String, Object> params(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// The i + 1 < length test skips a trailing name that has no value; e.g. ("a", null, "b",
		// 2) gives {b=2}. LinkedHashMap keeps the pairs in call order, and a name that is not a
		// String makes the cast throw ClassCastException.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				map.put((String) pairs[i], pairs[i + 1]);
			}
		}
		return map;
	}

	private static Map<String, File> fileParts(List<File> files) {
		Map<String, File> parts = new LinkedHashMap<String, File>();
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				// Parts are numbered from 0 in list order; an empty or null list yields an empty
				// map, never null.
				parts.put("file" + i, files.get(i));
			}
		}
		return parts;
	}

	private String httpGet(Context context, String url, Map<String, Object> params) throws HttpException {
		// formatUrl merges params into the url's query string before the GET is sent.
		return httpUtils.httpGetForString(ctx(context), HttpUtils.formatUrl(url, params));
	}

	private String httpPost(Context context, String url, Map<String, Object> params, Map<String, File> files)
			throws HttpException {
		// With files null the request is a plain form; with a map of parts it is multipart, as the
		// class comment says.
		return httpUtils.httpPostForString(ctx(context), url, params, files);
	}

	private String get(Context context, String url, Map<String, Object> params) throws AlbumConnectException {
		try {
			// The HttpException's message is kept and the exception becomes the cause, so callers
			// can still inspect the transport error.
			return httpGet(context, url, params);
		} catch (HttpException e) {
			throw new AlbumConnectException(e.getMessage(), e);
		}
	}

	private String post(Context context, String url, Map<String, Object> params) throws AlbumConnectException {
		// A post is an upload with no files, so it shares upload's error handling.
		return upload(context, url, params, null);
	}

	private String upload(Context context, String url, Map<String, Object> params, Map<String, File> files)
			throws AlbumConnectException {
		try {
			return httpPost(context, url, params, files);
		} catch (HttpException e) {
			throw new AlbumConnectException(e.getMessage(), e);
		}
	}

	/** Fetches url into target (through a temporary file, so a broken download leaves no file). */
	private static boolean download(String url, File target) throws AlbumConnectException {
		// The .part sibling takes the bytes first, so target is replaced only by a finished file.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts are in milliseconds; a timeout shows up as an IOException and so leaves as
			// AlbumConnectException.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 returns false before part is created, so there is nothing
			// to clean up.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(part);
			// Copies in 8 KB chunks until read returns -1 at the end of the body.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Closing before the rename ensures every byte is in the file; out is then set to null
			// so the finally block does not close it a second time.
			out.close();
			out = null;
			// The result is renameTo's: false when the rename fails, true when target now holds
			// the picture.
			return part.renameTo(target);
		} catch (IOException e) {
			// Removes any partial file; a malformed url also arrives here, since
			// MalformedURLException is an IOException.
			part.delete();
			throw new AlbumConnectException(e.getMessage(), e);
		} finally {
			// Runs on every path, the early false included, and releases both streams and the
			// connection.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
