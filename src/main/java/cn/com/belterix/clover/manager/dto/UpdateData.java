/*
 * Filled by Gson in TweetServiceImpl.loadTweets from the updates of a feed refresh, and kept in
 * AppContext's update map under getId(). Each refresh replaces the whole content of that map.
 * Since the class has getters only, its field names are what must match the answer's keys.
 */
package cn.com.belterix.clover.manager.dto;

import java.util.List;

/**
 * What changed on a tweet already shown, sent with a feed refresh: counts, whether the user
 * praises it (love 1), the names of its praisers joined by ',' and its comments.
 */
public class UpdateData {

	private String id;
	private int commentCount;
	private int love;
	private int likeCount;
	private String likeUsers;
	private List<TweetCommentDTO> comments;

	public String getId() {
		return id;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getLove() {
		return love;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public String getLikeUsers() {
		return likeUsers;
	}

	public List<TweetCommentDTO> getComments() {
		return comments;
	}
}
