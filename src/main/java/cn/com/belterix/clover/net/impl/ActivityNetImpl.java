/*
 * Maps each ActivityNet request to a services/lexin/ path and runs it on one of two background
 * paths. call() sends a GET with the params in the url, or a POST with params and files, then
 * parses the answer with Gson into the given bean class. It applies a few side effects and posts
 * the bean to the caller's Handler. upload() turns a file into a ClassFileDTO job, lists it in
 * ActivityConstant.uploads while it runs, and ends with a toast on the main thread instead of a
 * Handler message. Several methods write into the params map they are given.
 */
package cn.com.belterix.clover.net.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.bean.ActivityListBean;
import cn.com.belterix.clover.bean.CheckSucceedBean;
import cn.com.belterix.clover.bean.CommentBean;
import cn.com.belterix.clover.bean.CommentListBean;
import cn.com.belterix.clover.bean.OpusListBean;
import cn.com.belterix.clover.bean.OpusPraise;
import cn.com.belterix.clover.bean.ReplyBackBean;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.dto.ClassFilePathDTO;
import cn.com.belterix.clover.net.ActivityNet;
import cn.com.belterix.clover.utils.ActivityConstant;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActivityNet over the server's services/lexin/ calls. Each call runs on the app's executor and
 * hands the parsed answer to the Handler as Message(what, bean), with the codes below; MSG_FAILED
 * when the server could not be reached or gave no readable answer. The params maps are sent as
 * they are; the ids that name a resource ("id", "classId", "moduleId") also go into the path.
 */
public class ActivityNetImpl implements ActivityNet {

	public static final int MSG_ACTIVITY_LIST = 1; // ActivityListBean
	public static final int MSG_ATTENDS = 2; // List<LikeUser>
	public static final int MSG_COMMENTS = 3; // CommentListBean
	public static final int MSG_ATTEND = 4; // ActivityListBean
	public static final int MSG_PUBLISH_COMMENT = 5; // CheckSucceedBean
	public static final int MSG_REPLY = 6; // ReplyBackBean
	public static final int MSG_REPLIES = 7; // CommentBean with all its replies
	public static final int MSG_DELETE_REPLY = 8; // CheckSucceedBean
	public static final int MSG_DELETE_COMMENT = 9; // CheckSucceedBean
	public static final int MSG_PUBLISH_ACTIVITY = 10; // ActivityListBean holding the new activity
	public static final int MSG_EDIT_ACTIVITY = 11; // ActivityListBean holding the edited activity
	public static final int MSG_OPUS_LIST = 12; // OpusListBean
	public static final int MSG_DELETE_OPUS = 13; // CheckSucceedBean
	public static final int MSG_DELETE_ACTIVITY = 14; // CheckSucceedBean
	public static final int MSG_PRAISE_OPUS = 15; // OpusPraise
	/**
	 * Sent with no obj; it covers network errors, parse errors and any other exception thrown
	 * while fetching or parsing.
	 */
	public static final int MSG_FAILED = 999;
	/** Told to MsgObservable: an opus was uploaded; an activity was edited (obj the ActivityListItemBean). */
	public static final int OBSERVED_OPUS_ADDED = 64;
	public static final int OBSERVED_ACTIVITY_EDITED = 256;

	/** Model ids of the uploads: opus, results. */
	private static final int OPUS = 3;
	private static final int RESULT = 5;

	/**
	 * Supplies the executor, the host's class id and the strings; it is also passed to HttpUtils
	 * on every request.
	 */
	private final AppContext app;
	private final HttpUtils httpUtils;
	/**
	 * One Gson shared by all worker runs; a Gson instance can be used from several threads.
	 */
	private final Gson gson = new Gson();

	public ActivityNetImpl(AppContext app, HttpUtils httpUtils) {
		this.app = app;
		this.httpUtils = httpUtils;
	}

	/** The answer of the attendee list. */
	private static class Attends {
		/**
		 * Only the list is passed on: call() unwraps it, so MSG_ATTENDS carries a List<LikeUser>,
		 * or null when the answer has no list.
		 */
		List<LikeUser> list;
	}

	/** params may name "classId"; the signed-in user's class otherwise. */
	@Override
	public void requestActivityList(Map<String, Object> params, Handler handler) {
		// Fills in and stores the host's class id, so the caller's map also gains "classId", and
		// the id goes into the path as well as the params.
		Object classId = params.get("classId");
		if (classId == null) {
			classId = app.getHost().getClassId();
			params.put("classId", classId);
		}
		call(false, "class/" + classId + "/activities", params, null, ActivityListBean.class, MSG_ACTIVITY_LIST, handler);
	}

	@Override
	public void requestAttendsList(Map<String, Object> params, Handler handler) {
		// E.g. id 17 gives activity/17/attends, and the whole map, id included, is sent along as
		// well.
		call(false, "activity/" + params.get("id") + "/attends", params, null, Attends.class, MSG_ATTENDS, handler);
	}

	@Override
	public void publishComment(Map<String, Object> params, Map<String, File> imgPathMap, Handler handler) {
		// POST with the images as files; on a successful answer, call() also sets
		// ActivityConstant.publishCommentSucceed.
		call(true, "activity/" + params.get("id") + "/comment", params, imgPathMap, CheckSucceedBean.class,
				MSG_PUBLISH_COMMENT, handler);
	}

	@Override
	public void requestCommentList(Map<String, Object> params, Handler handler) {
		call(false, "activity/" + params.get("id") + "/comments", params, null, CommentListBean.class, MSG_COMMENTS, handler);
	}

	/** params: moduleId (the comment), module, msg, and replyId when it answers a reply. */
	@Override
	public void replyComment(Map<String, Object> params, Map<String, File> imgPathMap, Handler handler) {
		call(true, "comment/" + params.get("moduleId") + "/reply", params, imgPathMap, ReplyBackBean.class, MSG_REPLY, handler);
	}

	@Override
	public void requesReplyList(Map<String, Object> params, Handler handler) {
		// A GET on the comment itself, with no suffix in the path.
		call(false, "comment/" + params.get("id"), params, null, CommentBean.class, MSG_REPLIES, handler);
	}

	@Override
	public void deleteComment(Map<String, Object> params, Handler handler) {
		call(true, "comment/" + params.get("id") + "/delete", params, null, CheckSucceedBean.class, MSG_DELETE_COMMENT, handler);
	}

	@Override
	public void deleteReply(Map<String, Object> params, Handler handler) {
		call(true, "reply/" + params.get("id") + "/delete", params, null, CheckSucceedBean.class, MSG_DELETE_REPLY, handler);
	}

	@Override
	public void attendActivity(Map<String, Object> params, Handler handler) {
		call(true, "activity/" + params.get("id") + "/attend", params, null, ActivityListBean.class, MSG_ATTEND, handler);
	}

	/** params: classId (the user's class when absent), title, description, location, start, end, roles, type. */
	@Override
	public void publishActivity(Map<String, Object> params, Map<String, File> imgPathMap, Handler handler) {
		// The same class-id default as requestActivityList, so the caller's map is changed here
		// too.
		Object classId = params.get("classId");
		if (classId == null) {
			classId = app.getHost().getClassId();
			params.put("classId", classId);
		}
		call(true, "class/" + classId + "/activity/create", params, imgPathMap, ActivityListBean.class,
				MSG_PUBLISH_ACTIVITY, handler);
	}

	@Override
	public void editActivity(Map<String, Object> params, Map<String, File> imgPathMap, String activityId, Handler handler) {
		// The activity id comes as an argument, not from params; on success call() also tells
		// MsgObservable about the edited activity.
		call(true, "activity/" + activityId + "/edit", params, imgPathMap, ActivityListBean.class, MSG_EDIT_ACTIVITY, handler);
	}

	@Override
	public void deleteActivity(Map<String, Object> params, Handler handler) {
		call(true, "activity/" + params.get("id") + "/delete", params, null, CheckSucceedBean.class, MSG_DELETE_ACTIVITY, handler);
	}

	@Override
	public void uploadOpusPicture(Map<String, Object> params, String filePath) {
		// Pictures arrive as a path and are described by localFile; videos and other files arrive
		// already described.
		upload(OPUS, params, localFile(filePath));
	}

	@Override
	public void uploadOpusVideo(Map<String, Object> params, ClassFilePathDTO fileUrl) {
		upload(OPUS, params, fileUrl);
	}

	@Override
	public void uploadOpus(Map<String, Object> params, ClassFilePathDTO fileUrl) {
		upload(OPUS, params, fileUrl);
	}

	@Override
	public void requestOpusList(Map<String, Object> params, Handler handler) {
		call(false, "activity/" + params.get("id") + "/opus", params, null, OpusListBean.class, MSG_OPUS_LIST, handler);
	}

	/** Deletes the opus record rid of the activity. */
	@Override
	public void deleteOpus(String activityId, String rid, Handler handler) {
		// Only activityId is sent as a param; the record id goes in the path.
		call(true, "opus/" + rid + "/delete", param("activityId", activityId), null, CheckSucceedBean.class,
				MSG_DELETE_OPUS, handler);
	}

	/** Praises the opus record rid (its file fileId), or takes the praise back. */
	@Override
	public void praiseOpus(String fileId, String rid, Handler handler) {
		call(true, "opus/" + rid + "/praise", param("fileId", fileId), null, OpusPraise.class, MSG_PRAISE_OPUS, handler);
	}

	@Override
	public void uploadOpusResultPicture(Map<String, Object> params, String filePath) {
		upload(RESULT, params, localFile(filePath));
	}

	@Override
	public void uploadOpusResultVideo(Map<String, Object> params, ClassFilePathDTO fileUrl) {
		upload(RESULT, params, fileUrl);
	}

	@Override
	public void uploadOpusResult(Map<String, Object> params, ClassFilePathDTO fileUrl) {
		upload(RESULT, params, fileUrl);
	}

	@Override
	public void requestOpusResultList(String pid, Handler handler) {
		// No params at all; the answer is sent as MSG_OPUS_LIST, the same code that
		// requestOpusList uses.
		call(false, "activity/" + pid + "/results", null, null, OpusListBean.class, MSG_OPUS_LIST, handler);
	}

	@Override
	public void deleteOpusResult(String activityId, String id, Handler handler) {
		// Reports with MSG_DELETE_OPUS, the code deleteOpus also uses.
		call(true, "result/" + id + "/delete", param("activityId", activityId), null, CheckSucceedBean.class,
				MSG_DELETE_OPUS, handler);
	}

	/**
	 * Returns a modifiable one-entry map.
	 */
	private static Map<String, Object> param(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	private String url(String path) {
		// E.g. the path "activity/17/comments" becomes the host followed by
		// "services/lexin/activity/17/comments"; the ids are joined in as they are.
		return httpUtils.getHost() + "services/lexin/" + path;
	}

	private void call(final boolean post, final String path, final Map<String, Object> params,
			final Map<String, File> files, final Class<?> type, final int what, final Handler handler) {
		app.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				Object bean;
				try {
					// GET folds the params into the url with HttpUtils.formatUrl; POST sends the
					// params and files in the body.
					String answer = post ? httpUtils.httpPostForString(app, url(path), params, files)
							: httpUtils.httpGetForString(app, HttpUtils.formatUrl(url(path), params));
					bean = gson.fromJson(answer, type);
				} catch (Exception e) {
					handler.sendEmptyMessage(MSG_FAILED);
					return;
				}
				// These side effects run on the worker thread before the handler is told. Attendee
				// lists are unwrapped, a successful comment sets a shared flag, and a successful
				// edit with at least one activity broadcasts the first one as
				// OBSERVED_ACTIVITY_EDITED.
				if (bean instanceof Attends) {
					bean = ((Attends) bean).list;
				} else if (what == MSG_PUBLISH_COMMENT && ((CheckSucceedBean) bean).isSuccess()) {
					ActivityConstant.publishCommentSucceed = true;
				} else if (what == MSG_EDIT_ACTIVITY && ((ActivityListBean) bean).isSuccess()
						&& ((ActivityListBean) bean).getList() != null && !((ActivityListBean) bean).getList().isEmpty()) {
					Message edited = new Message();
					edited.what = OBSERVED_ACTIVITY_EDITED;
					edited.obj = ((ActivityListBean) bean).getList().get(0);
					MsgObservable.getInstance().notifyMsgObservers(edited);
				}
				// obtainMessage binds the message to the handler, so it is delivered on the
				// handler's own thread, not on this worker.
				handler.obtainMessage(what, bean).sendToTarget();
			}
		});
	}

	/** A local file by its path, named after it. */
	private static ClassFilePathDTO localFile(String path) {
		// E.g. "/sdcard/DCIM/photo.jpg" gives the name "photo" and keeps the path as it is; the
		// size comes from File.length(), which is 0 for a missing file.
		File file = new File(path);
		String name = file.getName();
		ClassFilePathDTO dto = new ClassFilePathDTO();
		dto.setPath(path);
		dto.setSize(file.length());
		dto.setSuffix(FileUtils.getExt(name));
		// lastIndexOf must be above 0, so a name whose only dot comes first, such as ".nomedia",
		// keeps the whole name, as does a name with no dot.
		dto.setName(name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		return dto;
	}

	/**
	 * Sends the file as file0 with its name and suffix to the activity params "id"; the upload is
	 * listed in ActivityConstant.uploads while it runs, and a toast tells how it ended. A stored
	 * opus is told to MsgObservable (OBSERVED_OPUS_ADDED).
	 */
	private void upload(final int model, final Map<String, Object> params, ClassFilePathDTO local) {
		final File file = new File(local.getPath());
		final ClassFileDTO job = new ClassFileDTO();
		job.setName(local.getName());
		// A null suffix becomes "", so name() and the "suffix" param never see null.
		job.setSuffix(local.getSuffix() == null ? "" : local.getSuffix());
		job.setResName(job.getName());
		job.setSize(local.getSize());
		job.setAction("upload");
		job.setModelId(model);
		// The name and suffix are written into the caller's params and sent with the file.
		params.put("name", job.getName());
		params.put("suffix", job.getSuffix());
		// The model picks the endpoint: OPUS posts to activity/{id}/opus/upload, and RESULT posts
		// to activity/{id}/result/upload.
		final String url = url("activity/" + params.get("id") + (model == OPUS ? "/opus/upload" : "/result/upload"));
		// Listed before the work is queued, so the job shows as soon as the upload is asked for.
		ActivityConstant.uploads.add(job);
		app.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String failure = null;
				try {
					Map<String, File> files = new HashMap<String, File>();
					files.put("file0", file);
					CheckSucceedBean answer = gson.fromJson(httpUtils.httpPostForString(app, url, params, files),
							CheckSucceedBean.class);
					// An unsuccessful answer keeps the server's msg as the failure text; a thrown
					// exception uses the network-status string instead.
					if (!answer.isSuccess()) {
						failure = answer.getMsg();
					}
				} catch (Exception e) {
					failure = app.getString(R.string.check_network_status);
				} finally {
					// In finally, so the job leaves the list whether the post succeeded, failed or
					// threw.
					ActivityConstant.uploads.remove(job);
				}
				// Only opus uploads are broadcast; a stored result is reported only by the toast.
				if (failure == null && model == OPUS) {
					Message added = new Message();
					added.what = OBSERVED_OPUS_ADDED;
					MsgObservable.getInstance().notifyMsgObservers(added);
				}
				final String text = failure == null ? app.getString(R.string.opus_uploaded, name(job))
						: app.getString(R.string.opus_upload_failed, name(job), failure);
				// The toast is posted to the main looper because this code runs on an executor
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						FoxToast.showToast(app, text, Toast.LENGTH_SHORT);
					}
				});
			}
		});
	}

	private static String name(ClassFileDTO file) {
		// E.g. the name "photo" with the suffix "jpg" gives "photo.jpg"; an empty suffix gives
		// just "photo".
		return file.getSuffix().length() == 0 ? file.getName() : file.getName() + "." + file.getSuffix();
	}
}
