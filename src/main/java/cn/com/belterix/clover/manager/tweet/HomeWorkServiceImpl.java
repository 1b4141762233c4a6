/*
 * Builds the query parameters of each homework request and hands them to TweetServiceImpl.read,
 * which sends the GET under host + "services/lexin/" and parses the body with Gson into the asked
 * type. read turns a refusal or an empty body into null, while a body Gson cannot parse becomes an
 * HttpException. The order of the students' works is read from the settings on every call, so a
 * new choice applies from the next page loaded.
 */
package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.HomeWorkStdSubmitDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWClassReceiverDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWClassesDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWStudentWorksDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWStudentWorksList;
import cn.com.belterix.clover.manager.homeworkdto.HWTeacherSiftDTO;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkContentDTO;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkDTO;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.service.HomeWorkService;

import com.cysano.foxutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The homework calls of the screens in the build, over host + "services/lexin" (the bean
 * "homeWorkService" of beans.xml): the students' works of a homework, page by page in the order
 * that HomeWorkSiftActivity chose, and one student's work. A refusal of the server gives null.
 * The teacher's calls (giving and collecting homework) have no screen in the build yet.
 */
public class HomeWorkServiceImpl implements HomeWorkService {

	/** The setting that keeps HomeWorkSiftActivity's choice, one of SIFTS. */
	public static final String KEY_SIFT = "key_hw_sift";
	/** Newest hand-in first, by name, only who handed in, only who did not. */
	public static final String[] SIFTS = {"time", "name", "submitted", "unsubmitted"};

	/** The students of the class and their works, the page-th page of limit. */
	@Override
	public HWStudentWorksList loadStudentWorks(String classId, String userId, String workId, int page,
			int limit, Context context) throws HttpException {
		// A fresh map for each call; the work id goes into the path, not into these parameters.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classId", classId);
		params.put("uid", userId);
		// The page number and its size are passed as given; which page number comes first is up to
		// the server.
		params.put("page", page);
		params.put("limit", limit);
		// Falls back to "time" when nothing was chosen. A stored value outside SIFTS is sent as it
		// is, since it is not compared with SIFTS here.
		params.put("sift", AppContext.getInstance().getSettingManager().getString(KEY_SIFT, SIFTS[0]));
		// Null rather than an exception when the server refuses, so callers must test the result
		// before calling getList().
		return TweetServiceImpl.read(context, "homework/" + workId + "/works", params, HWStudentWorksList.class);
	}

	/** The user's own work for the homework. */
	@Override
	public HomeWorkStdSubmitDTO loadHomeWorkAttach(String userId, String workId, Context context)
			throws HttpException {
		// Only the user's id is sent; the work id in the path names the homework.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		// The same rule as in loadStudentWorks applies: a refusal gives null.
		return TweetServiceImpl.read(context, "homework/" + workId + "/answer", params, HomeWorkStdSubmitDTO.class);
	}

	@Override
	public ArrayList<HomeWorkDTO> loadHomeWorks(String userId, String keywrod, int state, int startCode,
			int endCode, Context context) {
		throw unsupported();
	}

	@Override
	public String getHomeWorkClasses(Context context, String userId) {
		throw unsupported();
	}

	@Override
	public ArrayList<HWClassesDTO> loadHWClasses(String userId, Context context) {
		throw unsupported();
	}

	@Override
	public ArrayList<HWClassReceiverDTO> loadHWClassReceivers(String type, Context context) {
		throw unsupported();
	}

	@Override
	public ArrayList<HWTeacherSiftDTO> loadHomeWorkSift(String userId, Context context) {
		throw unsupported();
	}

	@Override
	public ArrayList<HWStudentWorksDTO> loadStudentWorks(String id, String workId, int state, int page,
			Context context) {
		throw unsupported();
	}

	@Override
	public ArrayList<HWClassReceiverDTO> searchReceiver(String string, String string2, Context context) {
		throw unsupported();
	}

	@Override
	public HomeWorkContentDTO loadHomeWorkContent(String wid, String uid, Context context) {
		throw unsupported();
	}

	@Override
	public String sendHomeWorks(String uid, Tweet tweet, String classIds, String receiverIds,
			List<String> attachIds, Context context) {
		throw unsupported();
	}

	@Override
	public boolean markStar(String flag, String rid, int star, Context context) {
		throw unsupported();
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("no screen in the build makes this call yet");
	}
}
