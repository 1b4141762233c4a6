/*
 * Each call builds its parameter map and goes through get or post under host + "services/lexin/".
 * parse then turns the body into Answer, throwing HttpException for an empty or unreadable body
 * and TweetException for a refusal. Tweets come back converted by toTweets against the current
 * host. On a refresh, loadTweets also replaces AppContext's map of changed tweets and stores the
 * refresh time in the shared preferences. The package-visible read is a second path, used by the
 * exam calls here and by HomeWorkServiceImpl, and it gives null instead of throwing on a refusal.
 */
package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ExamMessageDTO;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.ExamStd;
import cn.com.belterix.clover.manager.dto.ExamStds;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.dto.TweetDTO;
import cn.com.belterix.clover.manager.dto.UpdateData;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.model.TweetListModel;
import cn.com.belterix.tweet.model.Vote;
import cn.com.belterix.tweet.service.TweetService;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class feed and notices over host + "services/lexin" (see TweetService). Injected as the
 * bean "tweetService" of beans.xml; the feed cache is the file CacheUtils writes.
 */
public class TweetServiceImpl implements TweetService {

	private static final String BASE = "services/lexin/";

	/**
	 * Shared by parse across all calls; read is static and makes its own.
	 */
	private final Gson gson = new Gson();

	/** The head of every answer and what the tweet calls add to it. */
	private static class Answer {
		boolean success;
		String msg;
		List<TweetDTO> list;
		List<UpdateData> updates;
		long time;
		int count;
		Vote vote;
		ArrayList<ForumDTO> forums;
		ArrayList<ExamMessageDTO> messages;
	}

	private static HttpUtils http() {
		return AppContext.getInstance().getHttpUtils();
	}

	@Override
	public List<Tweet> loadTweets(String userId, String preId, String nextId, long lastUpdateTime,
			int limit, Tweet.TweetType type, Context context) throws HttpException, TweetException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		put(params, "preId", preId);
		put(params, "nextId", nextId);
		// The time is sent only together with a preId and only when it is positive; without a
		// preId it is dropped even when given.
		if (lastUpdateTime > 0 && preId != null) {
			params.put("time", lastUpdateTime);
		}
		params.put("limit", limit);
		put(params, "type", type == null ? null : type.value());
		Answer answer = get(context, "tweets", params);
		// Runs for any call without nextId whose time is not negative, so loading older tweets
		// leaves the update map and the refresh date alone. A call with lastUpdateTime -1 and no
		// nextId skips it as well.
		if (nextId == null && lastUpdateTime >= 0) {
			// a refresh of the class feed: what changed on the tweets shown, and the time to ask
			// from next time
			AppContext app = AppContext.getInstance();
			// Cleared before refilling, so changes from an earlier refresh never linger. An answer
			// without updates leaves the map empty, and two entries with the same id keep the
			// later one.
			app.getUpdataMaps().clear();
			if (answer.updates != null) {
				for (UpdateData data : answer.updates) {
					app.getUpdataMaps().put(data.getId(), data);
				}
			}
			// Stored even when the answer has no time, in which case 0 is written.
			AppContext.getSharedPreferenceUtils().put("key_refresh_date", answer.time);
		}
		return toTweets(answer.list);
	}

	@Override
	public List<Tweet> loadTweetFromCache(String cacheName, Context context) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(cacheName));
			// Any failure, including a missing file or an object of another class, gives null, so
			// callers must tell null (no cache) apart from an empty list.
			return ((TweetListModel) in.readObject()).getTweets();
		} catch (Exception e) {
			// no cache yet, or one of an older form
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	public int praise(String userId, String module, String tweetId, Context context)
			throws HttpException, TweetException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		params.put("module", module);
		// The answer's count field, which is 0 when the server sends none.
		return post(context, "tweet/" + tweetId + "/praise", params).count;
	}

	@Override
	public void deleteTweet(String userId, Tweet tweet, Context context)
			throws HttpException, TweetException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		post(context, "tweet/" + tweet.getId() + "/delete", params);
	}

	@Override
	public Vote vote(String userId, String voteId, String answerIds, Context context)
			throws HttpException, TweetException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		params.put("ids", answerIds);
		// Null when the answer carries no vote.
		return post(context, "vote/" + voteId, params).vote;
	}

	@Override
	public void loadSimpleNoticeList(String userId, Pager<Tweet> pager, Context context)
			throws HttpException, TweetException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		params.put("page", pager.getCurrentPage());
		params.put("limit", pager.getPageSize());
		pager.setContent(toTweets(get(context, "notices", params).list));
	}

	@Override
	public String receiptNotification(String userId, String noticeId, Context context)
			throws HttpException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		// Returns the raw body without passing it through parse, so a refusal in it comes back as
		// text instead of being thrown.
		return http().httpPostForString(context, http().getHost() + BASE + "notice/" + noticeId
				+ "/receipt", params);
	}

	@Override
	public ArrayList<ForumDTO> loadForumList(String userId, Context context)
			throws HttpException, TweetException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		ArrayList<ForumDTO> forums = get(context, "forums", params).forums;
		// Never null: a missing list becomes an empty one.
		return forums == null ? new ArrayList<ForumDTO>() : forums;
	}

	@Override
	public ArrayList<ExamMessageDTO> loadExamMessages(String userId, int page, int limit, AppContext context)
			throws HttpException, TweetException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("limit", limit);
		return get(context, "u/" + userId + "/exam/messages", params).messages;
	}

	@Override
	public ExamStds loadExamStds(String classId, String examId, Context context) throws HttpException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classId", classId);
		return read(context, "exam/" + examId + "/students", params, ExamStds.class);
	}

	@Override
	public ExamStd loadExamAnswers(String examId, long uid, Context context) throws HttpException {
		return read(context, "exam/" + examId + "/student/" + uid, null, ExamStd.class);
	}

	/** The answer to a GET under services/lexin as that type; null when the server refuses. */
	static <T extends MsgResult> T read(Context context, String path, Map<String, Object> params, Class<T> type)
			throws HttpException {
		try {
			// Unlike parse, a null body or a refusal gives null here rather than an exception;
			// only unreadable JSON throws.
			T answer = new Gson().fromJson(http().httpGetForString(context,
					HttpUtils.formatUrl(http().getHost() + BASE + path, params)), type);
			return answer != null && answer.isSuccess() ? answer : null;
		} catch (JsonParseException e) {
			throw new HttpException(e);
		}
	}

	private List<Tweet> toTweets(List<TweetDTO> list) {
		List<Tweet> tweets = new ArrayList<Tweet>();
		if (list != null) {
			for (TweetDTO dto : list) {
				// Each tweet is converted with the current host, which is read again for every
				// element.
				tweets.add(dto.toTweet(http().getHost()));
			}
		}
		return tweets;
	}

	/**
	 * Leaves keys out of the map instead of sending null values.
	 */
	private static void put(Map<String, Object> params, String key, Object value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	private Answer get(Context context, String path, Map<String, Object> params)
			throws HttpException, TweetException {
		return parse(http().httpGetForString(context,
				HttpUtils.formatUrl(http().getHost() + BASE + path, params)));
	}

	private Answer post(Context context, String path, Map<String, Object> params)
			throws HttpException, TweetException {
		return parse(http().httpPostForString(context, http().getHost() + BASE + path, params));
	}

	/** A refusal becomes a TweetException with the server's text. */
	private Answer parse(String body) throws HttpException, TweetException {
		Answer answer;
		try {
			answer = gson.fromJson(body, Answer.class);
		} catch (JsonParseException e) {
			throw new HttpException(e);
		}
		// Reached when the body is null or empty, since Gson returns null for those.
		if (answer == null) {
			throw new HttpException("empty answer");
		}
		if (!answer.success) {
			throw new TweetException(answer.msg);
		}
		return answer;
	}
}
