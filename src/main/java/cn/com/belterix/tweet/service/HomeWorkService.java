package cn.com.belterix.tweet.service;

import android.content.Context;

import cn.com.belterix.clover.manager.dto.HomeWorkStdSubmitDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWClassReceiverDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWClassesDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWStudentWorksDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWStudentWorksList;
import cn.com.belterix.clover.manager.homeworkdto.HWTeacherSiftDTO;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkContentDTO;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkDTO;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.exception.TweetException;

import com.cysano.foxutils.exception.HttpException;

import java.util.ArrayList;
import java.util.List;

public interface HomeWorkService {

	/**
	 * 获取老师的作业回收列表
	 */
	ArrayList<HomeWorkDTO> loadHomeWorks(String userId, String keywrod, int state, int startCode,
			int endCode, Context context) throws HttpException, TweetException;

	String getHomeWorkClasses(Context context, String userId)throws HttpException;

	ArrayList<HWClassesDTO> loadHWClasses(String userId, Context context) throws HttpException,TweetException;
	ArrayList<HWClassReceiverDTO> loadHWClassReceivers(String type, Context context) throws HttpException,TweetException;
	ArrayList<HWTeacherSiftDTO> loadHomeWorkSift(String userId, Context context) throws HttpException,TweetException;

	HWStudentWorksList loadStudentWorks(String classId, String userId, String workId,
			int page, int limit, Context context) throws HttpException,TweetException;

	ArrayList<HWStudentWorksDTO> loadStudentWorks(String id, String workId,
			int state, int page, Context context) throws HttpException,TweetException;

	ArrayList<HWClassReceiverDTO> searchReceiver(String string, String string2,
			Context context)throws HttpException,TweetException;

	HomeWorkStdSubmitDTO loadHomeWorkAttach(String id, String workId,Context context)throws HttpException,TweetException;

	HomeWorkContentDTO loadHomeWorkContent(String wid, String uid, Context context)throws HttpException,TweetException;

	String sendHomeWorks(String uid, Tweet tweet, String classIds, String receiverIds,
			List<String> attachIds, Context context) throws HttpException,TweetException;

    boolean markStar(String flag, String rid, int star, Context context) throws HttpException,TweetException;
}
