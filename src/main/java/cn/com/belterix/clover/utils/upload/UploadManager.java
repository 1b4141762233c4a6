package cn.com.belterix.clover.utils.upload;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The screens that follow the uploads of items of one kind (AppContext.getUploadManager()). */
public class UploadManager<T> {

    private final List<UploadObserver<T>> observers = new CopyOnWriteArrayList<UploadObserver<T>>();

    public void registerRemoteObserver(UploadObserver<T> observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void deregisterRemoteObserver(UploadObserver<T> observer) {
        observers.remove(observer);
    }
}
