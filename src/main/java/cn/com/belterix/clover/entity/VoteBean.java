/*
 * Wraps the Vote and its tallies in a success-and-msg answer.
 */
package cn.com.belterix.clover.entity;

import cn.com.belterix.tweet.model.Vote;

/**
 * The server's answer with a vote's current results.
 */
public class VoteBean extends MsgResult {

	private Vote vote;

	public Vote getVote() {
		return vote;
	}
}
