package cn.com.belterix.clover.widget;

/**
 * The screen that a shared view (a header, a list) is shown in.
 */
public enum ViewType {
    MAIN, TWEET, SQUARE, CHAT, USER_CENTER, STUDENT_GROUP, COMMENT_LIST, ACTIVITY_OPUS_LIST,
    CHOOSE_UPLOAD_FILE, FROM_HOMEWORK, FROM_EXAM, APP
}
