/*
 * Names the chat input actions and maps each one to an intent action string.
 */
package cn.com.belterix.clover.common;

/**
 * What the chat's input bar or a message row asks its screen to do. ACTION_1 plays a voice,
 * ACTION_2 resends a message, ACTION_3 opens (downloads) a file; the value is the action of the
 * intent that asks for it (ACTION_AT: GroupMemberActivity picks a member to mention).
 */
public enum InputAction {
	ACTION_1, ACTION_2, ACTION_3, ACTION_AT, ACTION_AT_OTHER, ACTION_UPLOAD_VIDEO, ACTION_UPLOAD_DOC,
	ACTION_JUMP_GROUP_FILE, ACTION_JUMP_GROUP_ALBUM, ACTION_JUMP_GROUP_NOTICE;

	public String getActionValue() {
		// The fixed prefix followed by the lowercased name: ACTION_AT gives
		// cn.com.belterix.clover.input.action_at.
		return "cn.com.belterix.clover.input." + name().toLowerCase();
	}
}
