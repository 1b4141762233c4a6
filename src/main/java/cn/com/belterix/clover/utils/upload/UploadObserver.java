/*
 * Per-item callback through which UploadManager reports how an upload is going.
 */
package cn.com.belterix.clover.utils.upload;

/** Told how the upload of an item (e.g. a tweet being published) goes. */
public interface UploadObserver<T> {

    void onUploadStatusChanged(T item, OperatingStatus status);
}
