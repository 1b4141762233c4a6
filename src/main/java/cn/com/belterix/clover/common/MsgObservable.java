/*
 * A single shared Observable that any code can use to push a message object to every registered
 * observer.
 */
package cn.com.belterix.clover.common;

import java.util.Observable;

/**
 * Tells the open screens about changes made elsewhere in the app (a Message whose what names the
 * change, e.g. a deleted opus or a friend removed).
 */
public class MsgObservable extends Observable {

    private static final MsgObservable INSTANCE = new MsgObservable();

    public static MsgObservable getInstance() {
        return INSTANCE;
    }

    public void notifyMsgObservers(Object msg) {
        // setChanged must come first. Observable.notifyObservers does nothing unless the changed
        // flag is set, and it clears the flag afterwards.
        setChanged();
        notifyObservers(msg);
    }
}
