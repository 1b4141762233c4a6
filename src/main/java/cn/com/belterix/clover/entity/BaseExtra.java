/*
 * Holds the sender's uid and name; the group extras extend it to add their own fields.
 */
package cn.com.belterix.clover.entity;

/** The extras (JSON) of a system message: who it comes from. */
public class BaseExtra {

	private String uid;
	private String name;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}
}
