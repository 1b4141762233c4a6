/*
 * Keeps two copies of tweets in step when a praise, a comment or a deletion arrives: the in-memory
 * TweetItem list held by AppContext, and the tweet list saved in the cache file named by
 * getTweetCacheName. The refreshO methods load the cached list through the tweet service, find the
 * tweet by a linear id scan, change or remove it, and save the whole list back wrapped in a
 * TweetListModel. The other refresh methods find the item through findTweetById, change it and ask
 * AppContext to flush its tweet cache. refreshOCommentCache does both, updating the in-memory item
 * before the cached tweet.
 */
package cn.com.belterix.clover.model;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.CommentExtra;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.entity.PraiseExtra;
import cn.com.belterix.clover.manager.tweet.TweetServiceImpl;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.model.TweetListModel;
import cn.com.belterix.tweet.service.TweetService;

import com.cysano.foxutils.tool.CacheUtils;

import java.util.List;

public class TweetModel {
	
	
	private AppContext app = AppContext.getInstance();
	private TweetService tweetService = new TweetServiceImpl();

	/**
	 * Used only by getTweetCacheName, when app is null.
	 */
	private NativeUtils utils = NativeUtils.getInstance(null);
	private CacheUtils cacheUtils = new CacheUtils(0L, XmppChatService.getInstance());
	
	/**
	 * Linear scan of AppContext's items; returns null when app or its list is null or nothing
	 * matches. The id must not be null, since equals is called on it.
	 */
	public TweetItem findTweetById(String id) {
		if(app != null && app.getTweetItems() != null) {
			for(TweetItem item : app.getTweetItems()) {
				if(id.equals(item.getId())) {
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true in every case; the file is rewritten only when a tweet with this id was found
	 * and removed.
	 */
	public boolean refreshOTweetCache(String id) {
		List<Tweet> tweets = tweetService.loadTweetFromCache(getTweetCacheName()
				, XmppChatService.getInstance());
		Tweet temp = null;
		if(tweets != null) {
			for(Tweet tweet : tweets) {
				if(id.equals(tweet.getId())) {
					temp = tweet;
					break;
				}
			}
		}
		if(temp != null) {
			if(tweets.remove(temp)) {
				TweetListModel tweetListModel = new TweetListModel(tweets);
				cacheUtils.saveObject(tweetListModel, getTweetCacheName());
			}
		}
		return true;
	}
	
	/**
	 * Returns false only for a null extra; a missing tweet still gives true with no write.
	 * extra.getId() must not be null.
	 */
	public boolean refreshOPraiseCache(PraiseExtra extra) {
		if(extra == null) {
			return false;
		}
		List<Tweet> tweets = tweetService.loadTweetFromCache(getTweetCacheName()
				, XmppChatService.getInstance());
		
		Tweet temp = null;
		if(tweets != null) {
			for(Tweet tweet : tweets) {
				if(extra.getId().equals(tweet.getId())) {
					temp = tweet;
					break;
				}
			}
		}
		
		if(temp != null) {
			// The Tweet overload raises the praise count and appends a LikeUser to the cached
			// tweet before the list is saved.
			refreshTweetPraise(temp, extra);
			TweetListModel tweetListModel = new TweetListModel(tweets);
			cacheUtils.saveObject(tweetListModel, getTweetCacheName());
		}
		return true;
	}
	
	public boolean refreshOCommentCache(CommentExtra extra, String cachePath) {
		if(extra == null) {
			return false;
		}
		List<Tweet> tweets = tweetService.loadTweetFromCache(getTweetCacheName()
				, XmppChatService.getInstance());
		
		Tweet temp = null;
		if(tweets != null) {
			for(Tweet tweet : tweets) {
				if(extra.getModuleId().equals(tweet.getId())) {
					temp = tweet;
					break;
				}
			}
		}
		
		if(temp != null) {
			// The in-memory item is updated only when the tweet was also found in the file cache.
			refreshTweetComment(extra, cachePath);
			// The cached tweet is changed in place too, so writing back the same list keeps the
			// new comment.
			temp.getComments().add(0, extra.createComment(cachePath));
			temp.setCommentsCount(temp.getCommentsCount() + 1);
			TweetListModel tweetListModel = new TweetListModel(tweets);
			cacheUtils.saveObject(tweetListModel, getTweetCacheName());
		}
		return true;
	}
	
	/**
	 * Adds the LikeUser with no duplicate check, so each call raises the count and grows the list.
	 */
	public void refreshTweetPraise(Tweet item, PraiseExtra extra) {
		item.setPraiseCount(item.getPraiseCount() + 1);
		LikeUser user = new LikeUser();
		user.setName(extra.getName());
		user.setUid(extra.getUid());
		item.getLikeUsers().add(user);
	}
	
	/**
	 * The flush runs even when no item matches. The like is appended only if contains, using
	 * LikeUser equality, finds no match, while the count is raised regardless.
	 */
	public void refreshTweetPraise(PraiseExtra extra) {
		TweetItem item = findTweetById(extra.getId());
		if(item != null) {
			// The lock covers only the read-add-write of the count; the list changes below run
			// outside it.
			synchronized (item) {
				item.setPraiseCount(item.getPraiseCount() + 1);
			}
			LikeUser user = new LikeUser();
			user.setName(extra.getName());
			user.setUid(extra.getUid());
			if(!item.getLikeUsers().contains(user)) {
				item.getLikeUsers().add(user);
			}
		}
		app.flushTweetCache();
	}
	
	/**
	 * New comments go to index 0 of both lists, so the newest comes first. The count rises even
	 * when both contains checks find the comment already present. The flush happens only when the
	 * item is found.
	 */
	public void refreshTweetComment(CommentExtra extra, String cachePath) {
		TweetItem item = findTweetById(extra.getModuleId());
		if(item != null) {
			TweetComment comment = extra.createComment(cachePath);
			if(!item.getComments().contains(comment)) {
				item.getComments().add(0, comment);
			}
			TweetCommentItem item_comment = new TweetCommentItem(comment);
			if(!item.getTweetCommentItems().contains(item_comment)) {
				item.getTweetCommentItems().add(0, item_comment);
			}
			synchronized (item) {
				item.setCommentsCount(item.getCommentsCount() + 1);
			}
			app.flushTweetCache();
		}
	}
	
	/**
	 * Returns true only when the item exists and AppContext reports that its deleted cache was
	 * refreshed; only then is the cache flushed.
	 */
	public boolean refreshTweet(String id) {
		TweetItem item = findTweetById(id);
		if(item != null) {
			if(app.refreshDeletedCache(item)) {
				app.flushTweetCache();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With no AppContext, the name is built from the host id, so id 42 gives
	 * "cache_tweet_42.data".
	 */
	public String getTweetCacheName() {
		String cacheName;
		if(app != null) {
			cacheName = app.getTweetCacheName();
		} else {
			cacheName = "cache_tweet_" + utils.getHost().getId() + ".data";
		}
		return cacheName;
	}
}
