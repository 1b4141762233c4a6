package cn.com.belterix.tweet.service;

import android.content.Context;

import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.exception.TweetCommentException;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;

public interface TweetCommentService {

	void addTweetComments(String tweetId, Context context,
			TweetComment... comments);

	void deleteTweetComment(String userId, TweetComment comment,
			Context context) throws HttpException,TweetCommentException ;

	TweetComment findTweetCommentBy(String userId, String tweetId,
			Context context);

	void listTweetCommentsBy(String tweetId, String userId,
			Pager<TweetComment> pager, Context context);

	void loadTweetComments(String userId, String tweetId,
			Pager<TweetComment> pager, Context context) throws HttpException,TweetCommentException;

	String publishComment(String userId, TweetComment tweetComment,
			Context context) throws HttpException,TweetCommentException;

}
