package cn.com.belterix.lechat.core.model;

import android.view.View;

import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The new-message marks of a tab: counters of what is unread and the views that show them.
 * Used on the main thread.
 */
public interface XmppMsgController {

    /** Unread chat messages. */
    AtomicInteger msgCounter = new AtomicInteger();
    /** Unread letters. */
    AtomicInteger letterCounter = new AtomicInteger();
    /** New micro-lessons. */
    AtomicInteger weikCounter = new AtomicInteger();

    /** Shows the counters on the attached views; true when a mark shows. */
    boolean refresh();

    void attachView(View view);

    /** An incoming message, counted for its kind. */
    void attachData(Object data);

    void resertAll();

    /** The messages of that kind were seen: their counter goes to 0 and they are marked read. */
    void resert(SysType sysType);

    class Factory {

        private static final XmppMsgController MAIN = new MainMarks();

        /** The marks of the tab at that index (0: the main screen's). */
        public static XmppMsgController create(int tab) {
            if (tab != 0) {
                throw new IllegalArgumentException("no message marks for tab " + tab);
            }
            return MAIN;
        }
    }

    /**
     * The main screen's marks. An attached view's tag names what it marks: a SysType value
     * ("new_feed", "new_notice", "letter", "new_micro", ...) or "chat" (unread chat messages).
     */
    final class MainMarks implements XmppMsgController {

        private final ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();
        private final Map<String, WeakReference<View>> views = new ConcurrentHashMap<String, WeakReference<View>>();

        MainMarks() {
            counters.put("chat", msgCounter);
            counters.put(SysType.LETTER.getSysTypeValue(), letterCounter);
            counters.put(SysType.NEW_MICRO.getSysTypeValue(), weikCounter);
        }

        private AtomicInteger counter(String kind) {
            AtomicInteger counter = counters.get(kind);
            if (counter == null) {
                counter = new AtomicInteger();
                AtomicInteger known = counters.putIfAbsent(kind, counter);
                if (known != null) {
                    counter = known;
                }
            }
            return counter;
        }

        @Override
        public boolean refresh() {
            boolean shown = false;
            for (Map.Entry<String, WeakReference<View>> entry : views.entrySet()) {
                View view = entry.getValue().get();
                if (view != null) {
                    boolean mark = counter(entry.getKey()).get() > 0;
                    view.setVisibility(mark ? View.VISIBLE : View.GONE);
                    shown |= mark;
                }
            }
            return shown;
        }

        @Override
        public void attachView(View view) {
            views.put(String.valueOf(view.getTag()), new WeakReference<View>(view));
        }

        @Override
        public void attachData(Object data) {
            if (data instanceof XmppMsg && ((XmppMsg) data).getSysType() != null) {
                counter(((XmppMsg) data).getSysType()).incrementAndGet();
            }
        }

        @Override
        public void resertAll() {
            for (AtomicInteger counter : counters.values()) {
                counter.set(0);
            }
        }

        @Override
        public void resert(SysType sysType) {
            if (counter(sysType.getSysTypeValue()).getAndSet(0) > 0) {
                XmppDbTool.getInstance(null).updateAllHistoryReadState(null, null, sysType.getSysTypeValue(), 1);
            }
        }
    }
}
