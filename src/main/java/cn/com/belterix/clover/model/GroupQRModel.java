/*
 * The scanned fields have getters only, so nothing here changes them; Serializable with a fixed
 * serialVersionUID.
 */
package cn.com.belterix.clover.model;

import java.io.Serializable;

/** A scanned group code: {"groupCode": code, "id": the group, "name": its name}. */
public class GroupQRModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String groupCode;
	private String id;
	private String name;

	public String getGroupCode() {
		return groupCode;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
