/*
 * Adds the data string to the success and msg of MsgResult; data is null when the answer has none.
 */
package cn.com.belterix.clover.entity;

/**
 * A yes/no answer with an optional text value, e.g. an account check or a class name looked up
 * by its code: {"success": true, "msg": "...", "data": "..."}.
 */
public class Result extends MsgResult {
	private String data;

	public String getData() {
		return data;
	}
}
