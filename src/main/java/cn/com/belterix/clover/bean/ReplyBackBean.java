/*
 * Parsed answer to posting a reply; getComment gives the reply as the server stored it.
 */
package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * The answer to a reply: {success, msg, comment} with the stored reply.
 */
public class ReplyBackBean extends MsgResult {

	private BriefReplyBean comment;

	public BriefReplyBean getComment() {
		return comment;
	}
}
