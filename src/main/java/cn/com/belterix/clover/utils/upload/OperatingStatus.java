package cn.com.belterix.clover.utils.upload;

/** Where a background send, upload or download is: under way, done, or failed. */
public enum OperatingStatus {
    RUNNING, FINISHED, ERRED
}
