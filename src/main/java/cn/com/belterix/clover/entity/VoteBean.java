package cn.com.belterix.clover.entity;

import cn.com.belterix.tweet.model.Vote;

/**
 * The server's answer with a vote's current results.
 */
public class VoteBean {

	private boolean success;
	private String msg;
	private Vote vote;

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public Vote getVote() {
		return vote;
	}
}
