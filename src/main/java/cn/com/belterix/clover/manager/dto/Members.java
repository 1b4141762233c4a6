/*
 * Holds a group member's name and is Serializable so it can be passed back between screens.
 */
package cn.com.belterix.clover.manager.dto;

import java.io.Serializable;

/** A member of a chat group, as a member picker hands it back ("member"). */
public class Members implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Gives the bare name, so a list of members shows their names.
		return name;
	}
}
