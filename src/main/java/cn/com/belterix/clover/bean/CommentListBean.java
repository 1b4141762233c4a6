/*
 * Combines a MsgResult with the activity's state and one page of CommentBean; the attendee,
 * discuss and results counts have setters so they can be changed after loading, while the other
 * values stay as loaded.
 */
package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.MsgResult;

import java.io.Serializable;
import java.util.List;

/**
 * A page of an activity's comments with the activity's current state: status (-1 not started, 0
 * running, 1 over), the roles that may attend, whether the signed-in user attends, the counts of
 * attendees, comments (discuss) and opus (results), and its description.
 */
public class CommentListBean extends MsgResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * status is an int here, whereas ActivityListItemBean holds the same codes in a long.
	 */
	private int status;
	/**
	 * roles uses the same comma-separated form as ActivityListItemBean.getRoles().
	 */
	private String roles;
	private boolean attend;
	private int attends;
	private int discuss;
	private int results;
	private String description;
	private List<CommentBean> list;

	public int getStatus() {
		return status;
	}

	public String getRoles() {
		return roles;
	}

	public boolean isAttend() {
		return attend;
	}

	public int getAttends() {
		return attends;
	}

	public void setAttends(int attends) {
		this.attends = attends;
	}

	public int getDiscuss() {
		return discuss;
	}

	public void setDiscuss(int discuss) {
		this.discuss = discuss;
	}

	public int getResults() {
		return results;
	}

	public void setResults(int results) {
		this.results = results;
	}

	public String getDescription() {
		return description;
	}

	public List<CommentBean> getList() {
		return list;
	}
}
