package cn.com.belterix.clover.common.listener;

/** Told when the user has published a notice (AppContext.getOnPubNoticeListener()). */
public interface OnPubNoticeListener {

    void onPub();
}
