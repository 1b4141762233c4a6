/*
 * Parsed answer to a praise toggle: lovedCount is the count after the change, and getMessage
 * exposes the inherited msg.
 */
package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * The answer to praising an opus (a second praise takes it back): the new praise count.
 */
public class OpusPraise extends MsgResult {

	private long lovedCount;

	public long getLovedCount() {
		return lovedCount;
	}

	/** The server's text when success is false. */
	public String getMessage() {
		return msg;
	}
}
