/*
 * Shared status values that UploadManager and the remote and upload observers pass to their
 * listeners.
 */
package cn.com.belterix.clover.utils.upload;

/**
 * Where a background send, upload or download is: not needed (PENDING: the file is here
 * already), under way, done, or failed.
 */
public enum OperatingStatus {
    PENDING, RUNNING, FINISHED, ERRED
}
