/*
 * Maps each kind of system message to the lowercase string stored for it.
 */
package cn.com.belterix.clover.entity;

/**
 * Kinds of system (non-chat) messages; the value is what XmppMsg.sysType stores.
 */
public enum SysType {

	LETTER("letter"),
	NEW_APPLY("new_apply"),
	APPLY_SUCCESS("apply_success"),
	NEW_FEED("new_feed"),
	NEW_NOTICE("new_notice"),
	NEW_MICRO("new_micro"),
	NEW_GROUP_FILE("new_group_file"),
	NEW_GROUP_ALBUM("new_group_album"),
	NEW_GROUP_NOTICE("new_group_notice"),
	GROUP_NOTICE("group_notice"),
	GROUP_REMOVE("group_remove"),
	GROUP_MEM_REMOVE("group_mem_remove"),
	GROUP_NAME_CHANGE("group_name_change"),
	DOCUMENT("document"),
	VIDEO("video"),
	PICTURE("picture");

	private final String sysTypeValue;

	SysType(String sysTypeValue) {
		this.sysTypeValue = sysTypeValue;
	}

	/**
	 * The stored strings differ from the constant names, so turning a stored value back into a
	 * SysType means comparing it with each constant's getSysTypeValue; valueOf would not match it.
	 */
	public String getSysTypeValue() {
		return sysTypeValue;
	}
}
