/*
 * Callback with no arguments, fired after a notice is published.
 */
package cn.com.belterix.clover.common.listener;

/** Told when the user has published a notice (AppContext.setOnPubNoticeListener). */
public interface OnPubNoticeListener {

    void onPub();
}
