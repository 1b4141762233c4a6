/*
 * Fields keep their defaults when the JSON lacks them, so a missing success reads as false and msg
 * as null.
 */
package cn.com.belterix.clover.entity;

/**
 * The common head of the server's JSON answers: {"success": true|false, "msg": "..."}. Screens
 * extend it with the fields of one answer and let Gson fill them.
 */
public class MsgResult {
	protected boolean success;
	protected String msg;

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
