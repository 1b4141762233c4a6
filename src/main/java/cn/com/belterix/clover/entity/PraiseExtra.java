/*
 * Holds the praised tweet's id and the praiser's uid and name; uid can also be replaced through
 * setUid.
 */
package cn.com.belterix.clover.entity;

/**
 * The extras of a "praised" system message: the tweet (id) and who praised it.
 */
public class PraiseExtra {

	private String id;
	private String uid;
	private String name;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}
}
