/*
 * Adds the friend's uName to the uid and name that BaseExtra reads from the extras.
 */
package cn.com.belterix.clover.entity;

/** The extras of a friend request's answer: the friend (uid) and their name. */
public class ApplyExtra extends BaseExtra {

	private String uName;

	public String getuName() {
		return uName;
	}
}
