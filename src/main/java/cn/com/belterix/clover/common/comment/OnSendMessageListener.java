/*
 * Callback from the input screen that delivers the typed words and its flags in one map.
 */
package cn.com.belterix.clover.common.comment;

import java.util.Map;

/**
 * Gets what the user wrote in the input screen (AppContext.getOnSendMessageListener()): "words",
 * "sendFlag" (Boolean: send it) and what the screen was opened for.
 */
public interface OnSendMessageListener {

    void onSend(Map<String, Object> datas);
}
