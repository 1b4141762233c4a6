/*
 * Contract for the network and cache calls behind the class feed, notices, forums and exams;
 * nearly every call takes the user's id and a Context. A refusal by the server is reported as
 * TweetException with the server's message, and a failure of the request itself as HttpException.
 * The feed is paged by tweet ids, not by page numbers: to refresh, pass the newest cached tweet's
 * id as preId, and to page down, pass the oldest one's id as nextId. Notices go through a Pager
 * instead, and exam messages take a page number counted from 1.
 */
package cn.com.belterix.tweet.service;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ExamMessageDTO;
import cn.com.belterix.clover.manager.dto.ExamStd;
import cn.com.belterix.clover.manager.dto.ExamStds;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.model.Vote;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;

import java.util.ArrayList;
import java.util.List;

/**
 * The class feed and the notices: loading, praise, votes, deleting, receipts, and the feed kept
 * in a cache file.
 */
public interface TweetService {

	/**
	 * A page of the feed, newest first: with preId the tweets newer than it (the first one's
	 * totalCount tells how many there are), with nextId the ones older than it, with neither the
	 * newest. lastUpdateTime (ms, or -1) asks for what changed since then on older tweets.
	 * type null: every kind.
	 */
	List<Tweet> loadTweets(String userId, String preId, String nextId, long lastUpdateTime,
			int limit, Tweet.TweetType type, Context context) throws HttpException, TweetException;

	/** The tweets kept in the cache file of that name; null when there is none. */
	List<Tweet> loadTweetFromCache(String cacheName, Context context);

	/** Praises the tweet, or takes the user's praise back; the new praise count. */
	int praise(String userId, String module, String tweetId, Context context)
			throws HttpException, TweetException;

	/**
	 * Deletes the given tweet on behalf of the user. A refusal reaches the caller as
	 * TweetException carrying the server's message.
	 */
	void deleteTweet(String userId, Tweet tweet, Context context) throws HttpException, TweetException;

	/** Votes for the answers (ids joined by ','); the vote with its results. */
	Vote vote(String userId, String voteId, String answerIds, Context context)
			throws HttpException, TweetException;

	/** Fills the pager with that page of the user's notices, newest first. */
	void loadSimpleNoticeList(String userId, Pager<Tweet> pager, Context context)
			throws HttpException, TweetException;

	/** Confirms to the publisher that the user has read the notice; the answer's JSON. */
	String receiptNotification(String userId, String noticeId, Context context) throws HttpException;

	/** The chat groups (forums) the user is in. */
	ArrayList<ForumDTO> loadForumList(String userId, Context context) throws HttpException, TweetException;

	/** A page (from 1) of the user's exam and homework messages, newest first. */
	ArrayList<ExamMessageDTO> loadExamMessages(String userId, int page, int limit, AppContext context)
			throws HttpException, TweetException;

	/** The students of the exam in the class; null when the server knows no such exam there. */
	ExamStds loadExamStds(String classId, String examId, Context context) throws HttpException, TweetException;

	/** One student's answers to the exam; null when the server has none. */
	ExamStd loadExamAnswers(String examId, long uid, Context context) throws HttpException, TweetException;
}
