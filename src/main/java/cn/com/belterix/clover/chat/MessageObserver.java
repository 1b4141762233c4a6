/*
 * Callback interface through which MessageManager reports the status of a message's attachment
 * upload, with extra values in args.
 */
package cn.com.belterix.clover.chat;

import cn.com.belterix.clover.utils.upload.OperatingStatus;

/** Told how the upload of a message's attachment goes (RUNNING: args[0] the percent done). */
public interface MessageObserver<T> {
	void msgSendCommplted(OperatingStatus status, T msg, Object... args);
}
