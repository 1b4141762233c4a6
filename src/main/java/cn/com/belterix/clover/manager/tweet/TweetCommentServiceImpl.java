/*
 * Every server call goes through post or parse, which turns the Gson-read answer into either its
 * data or a TweetCommentException carrying the server's msg. The local table changes only after
 * the server accepts, either through addTweetComments or through a delete by id. Reads from the
 * table go through find, newest createDate first and with a row limit. A database failure, on a
 * read or on a write, is only logged, so the store can fall behind the server without callers
 * noticing.
 */
package cn.com.belterix.clover.manager.tweet;

import android.content.Context;
import android.util.Log;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.TweetCommentDTO;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.exception.TweetCommentException;
import cn.com.belterix.tweet.service.TweetCommentService;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comments on tweets: published, deleted and loaded over host + "services/lexin", and kept in
 * the app's database (table tweet_comment) for reading without the network. Injected as the bean
 * "tweetCommentService" of beans.xml.
 */
public class TweetCommentServiceImpl implements TweetCommentService {

	private static final String TAG = "TweetCommentService";
	private static final String BASE = "services/lexin/";
	/**
	 * Every read of the table uses this order, so the first row is always the newest.
	 */
	private static final String NEWEST_FIRST = "createDate DESC";

	/**
	 * One shape serves every answer. Fields the server leaves out stay null or false, so a missing
	 * success reads as a refusal.
	 */
	private static class Answer {
		boolean success;
		String msg;
		String id;
		List<TweetCommentDTO> list;
	}

	private static HttpUtils http() {
		return AppContext.getInstance().getHttpUtils();
	}

	@Override
	public void addTweetComments(String tweetId, Context context, TweetComment... comments) {
		try {
			// A DbException ends the whole loop, so the comments after the failing one are not
			// stored either; an empty array stores nothing.
			for (TweetComment comment : comments) {
				// rows of a list are kept as plain comments, in the one table
				TweetComment row = comment.getClass() == TweetComment.class ? comment
						: new TweetComment(comment);
				row.setTweetId(tweetId);
				DbManager.getCloverDbUtils(context).saveOrUpdate(row);
			}
		} catch (DbException e) {
			Log.w(TAG, "comments not stored", e);
		}
	}

	@Override
	public void deleteTweetComment(String userId, TweetComment comment, Context context)
			throws HttpException, TweetCommentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		// Throws before touching the table when the server refuses, so the local row is removed
		// only after the server has deleted it.
		post(context, "tweet/comment/" + comment.getId() + "/delete", params);
		try {
			DbManager.getCloverDbUtils(context).delete(TweetComment.class,
					WhereBuilder.b("id", "=", comment.getId()));
		} catch (DbException e) {
			Log.w(TAG, "comment not removed from the store", e);
		}
	}

	/** The user's newest stored comment on the tweet, or null. */
	@Override
	public TweetComment findTweetCommentBy(String userId, String tweetId, Context context) {
		List<TweetComment> found = find(context,
				WhereBuilder.b("tweetId", "=", tweetId).and("uid", "=", userId), 1);
		return found.isEmpty() ? null : found.get(0);
	}

	/** That page of the tweet's stored comments, newest first (userId: the reader). */
	@Override
	public void listTweetCommentsBy(String tweetId, String userId, Pager<TweetComment> pager,
			Context context) {
		// Fetches the first currentPage × pageSize rows and keeps only the last page of them; a
		// page below 1 counts as 1. For page 3 of size 10, end is 30; with 25 stored rows, start
		// is 20, so rows 20 to 24 are shown.
		int end = Math.max(1, pager.getCurrentPage()) * pager.getPageSize();
		List<TweetComment> found = find(context, WhereBuilder.b("tweetId", "=", tweetId), end);
		// When fewer rows exist than the earlier pages hold, start equals the size and the page
		// comes out empty; with 15 rows, page 3 gives start 15.
		int start = Math.min(found.size(), end - pager.getPageSize());
		pager.setContent(new ArrayList<TweetComment>(found.subList(start, found.size())));
	}

	/** That page of the tweet's comments from the server, newest first; they are stored too. */
	@Override
	public void loadTweetComments(String userId, String tweetId, Pager<TweetComment> pager,
			Context context) throws HttpException, TweetCommentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		params.put("page", pager.getCurrentPage());
		params.put("limit", pager.getPageSize());
		Answer answer = parse(http().httpGetForString(context, HttpUtils.formatUrl(
				http().getHost() + BASE + "tweet/" + tweetId + "/comments", params)));
		List<TweetComment> comments = new ArrayList<TweetComment>();
		// An answer without list gives an empty page and stores nothing.
		if (answer.list != null) {
			for (TweetCommentDTO dto : answer.list) {
				comments.add(dto.toTweetComment(http().getHost()));
			}
		}
		// The comments are stored before the pager gets them, so a later listTweetCommentsBy can
		// show them without the network.
		addTweetComments(tweetId, context, comments.toArray(new TweetComment[comments.size()]));
		pager.setContent(comments);
	}

	/** Sends the comment (a reply when it has a parentId); its new id, also set on it. */
	@Override
	public String publishComment(String userId, TweetComment tweetComment, Context context)
			throws HttpException, TweetCommentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", userId);
		params.put("content", tweetComment.getContent());
		// parentId is sent only for a reply; a top-level comment leaves it out.
		if (tweetComment.getParentId() != null) {
			params.put("parentId", tweetComment.getParentId());
		}
		Answer answer = post(context, "tweet/" + tweetComment.getTweetId() + "/comment", params);
		// The server's id is set before storing, so the stored row carries the same id that
		// deleteTweetComment later deletes by.
		tweetComment.setId(answer.id);
		addTweetComments(tweetComment.getTweetId(), context, tweetComment);
		return answer.id;
	}

	private List<TweetComment> find(Context context, WhereBuilder where, int limit) {
		try {
			return DbManager.getCloverDbUtils(context).findAll(TweetComment.class, where,
					NEWEST_FIRST, limit);
		} catch (DbException e) {
			Log.w(TAG, "comments not read", e);
			// Returns an empty list rather than null, so a failed read looks to every caller like
			// having no stored comments.
			return new ArrayList<TweetComment>();
		}
	}

	private Answer post(Context context, String path, Map<String, Object> params)
			throws HttpException, TweetCommentException {
		return parse(http().httpPostForString(context, http().getHost() + BASE + path, params));
	}

	private Answer parse(String body) throws HttpException, TweetCommentException {
		Answer answer;
		try {
			// Gson gives null for a null or empty body. That case and malformed JSON both end as
			// HttpException, while a well-formed refusal ends as TweetCommentException.
			answer = new Gson().fromJson(body, Answer.class);
		} catch (JsonParseException e) {
			throw new HttpException(e);
		}
		if (answer == null) {
			throw new HttpException("empty answer");
		}
		if (!answer.success) {
			throw new TweetCommentException(answer.msg);
		}
		return answer;
	}
}
