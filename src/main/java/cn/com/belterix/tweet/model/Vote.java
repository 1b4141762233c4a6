/*
 * Vote and VoteItem only expose getters, and nothing in them changes a field after the object
 * exists. Both are Serializable, so a tweet that holds a vote can be written to the tweet cache
 * file.
 */
package cn.com.belterix.tweet.model;

import java.io.Serializable;
import java.util.List;

/**
 * A vote of a tweet as the signed-in user sees it: type 0 one answer, 1 several (answerLimit of
 * them, -1 any number); count is the number of voters; showResult is true once the user has voted,
 * and then each answer carries its count.
 */
public class Vote implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id that TweetService.vote takes as voteId.
	 */
	private String id;
	private String title;
	private int type;
	private int answerLimit;
	private int count;
	private boolean showResult;
	private List<VoteItem> answerList;

	/**
	 * One answer of the vote. Its id is what TweetService.vote expects in answerIds; several ids
	 * are joined by ',', so two answers are sent as "a,b".
	 */
	public static class VoteItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private String id;
		private String title;
		private int count;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public int getCount() {
			return count;
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public int getAnswerLimit() {
		return answerLimit;
	}

	public int getCount() {
		return count;
	}

	public boolean isShowResult() {
		return showResult;
	}

	/**
	 * Null when no answer list was set, since the field has no initializer and nothing here
	 * replaces it.
	 */
	public List<VoteItem> getAnswerList() {
		return answerList;
	}
}
