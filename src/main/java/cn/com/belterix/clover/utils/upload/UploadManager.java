/*
 * Runs uploads on the app-wide executor and passes each status change on to every registered
 * observer. upload reports RUNNING on the calling thread. The send then runs in the background and
 * reports FINISHED or ERRED from the executor's thread, so observers may be called off the UI
 * thread. Failed items are kept in a thread-safe list that callers drain to send them again.
 */
package cn.com.belterix.clover.utils.upload;

import cn.com.belterix.clover.AppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The uploads of items of one kind (AppContext.getUploadManager()) and the screens that follow
 * them. An item whose upload failed waits in the drop box until it is taken to be sent again.
 */
public class UploadManager<T> {

    /** Sends an item to the server; an exception means it did not get there. */
    public interface Sender<T> {
        void send(T item) throws Exception;
    }

    /**
     * Copy-on-write, so tell can iterate while screens register or deregister from another thread
     * without a ConcurrentModificationException.
     */
    private final List<UploadObserver<T>> observers = new CopyOnWriteArrayList<UploadObserver<T>>();
    /**
     * Written from executor threads and read by callers of getFailed, hence also copy-on-write.
     */
    private final List<T> failed = new CopyOnWriteArrayList<T>();

    public void registerRemoteObserver(UploadObserver<T> observer) {
        // Skips an observer already in the list, so registering twice still gives one callback per
        // change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void deregisterRemoteObserver(UploadObserver<T> observer) {
        observers.remove(observer);
    }

    /** Sends the item on the app's executor; the observers hear RUNNING, then FINISHED or ERRED. */
    public void upload(final T item, final Sender<T> sender) {
        tell(item, OperatingStatus.RUNNING);
        AppContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sender.send(item);
                } catch (Exception e) {
                    // Added before ERRED is told, so an observer that reacts to ERRED already
                    // finds the item in getFailed.
                    failed.add(item);
                    tell(item, OperatingStatus.ERRED);
                    return;
                }
                tell(item, OperatingStatus.FINISHED);
            }
        });
    }

    /** The drop box, oldest first: whoever sends an item again takes it out. */
    public List<T> getFailed() {
        // Returns the field itself, not a copy, so removing an item from the returned list removes
        // it from the manager.
        return failed;
    }

    private void tell(T item, OperatingStatus status) {
        for (UploadObserver<T> observer : observers) {
            observer.onUploadStatusChanged(item, status);
        }
    }
}
