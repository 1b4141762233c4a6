/*
 * Serializable holder for a feed's tweets. It keeps its own ArrayList copy, so later changes to
 * the caller's list never reach the cached one.
 */
package cn.com.belterix.tweet.model;

import cn.com.belterix.tweet.entity.Tweet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tweets of a feed as they are kept in the tweet cache file.
 */
public class TweetListModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Tweet> tweets;

	public TweetListModel(List<? extends Tweet> tweets) {
		// A null list becomes an empty one, so getTweets never returns null.
		this.tweets = tweets == null ? new ArrayList<Tweet>() : new ArrayList<Tweet>(tweets);
	}

	public List<Tweet> getTweets() {
		return tweets;
	}
}
