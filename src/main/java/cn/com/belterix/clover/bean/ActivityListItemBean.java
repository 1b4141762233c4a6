/*
 * Read-only apart from roles, the one field with a setter; start and end stay strings for display
 * and are never parsed here.
 */
package cn.com.belterix.clover.bean;

import com.cysano.foxutils.model.FoxBitmap;

import java.io.Serializable;

/**
 * One class activity as listed: creator (uid), type (1 = open to all, no attending), the roles
 * that may attend ("teacher,student", compared with ContactItem.getRole()), title, start and end
 * as shown, place, cover picture, attendee count and status (-1 not started, 0 running, 1 over).
 */
public class ActivityListItemBean implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized items readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private long uid;
	private int type;
	private String roles;
	private String title;
	private String start;
	private String end;
	private String location;
	/**
	 * cover is a FoxBitmap, so the item serializes only if FoxBitmap does too.
	 */
	private FoxBitmap cover;
	private long attends;
	/**
	 * status is a long here but an int in CommentListBean.
	 */
	private long status;

	public long getId() {
		return id;
	}

	public long getUid() {
		return uid;
	}

	public int getType() {
		return type;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getTitle() {
		return title;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public String getLocation() {
		return location;
	}

	public FoxBitmap getCover() {
		return cover;
	}

	public long getAttends() {
		return attends;
	}

	public long getStatus() {
		return status;
	}
}
