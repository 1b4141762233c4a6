// Stand-in for Tencent's StatService analytics (outside code, not served): logs pages and resumes; nothing is sent.
package com.tencent.stat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StatService {

    private static final String TAG = "StatService";
    private static final Map<String, Long> OPEN_PAGES = new HashMap<String, Long>();

    public static synchronized void trackBeginPage(Context context, String page) {
        OPEN_PAGES.put(page, SystemClock.elapsedRealtime());
        record("begin " + page);
    }

    public static synchronized void trackEndPage(Context context, String page) {
        Long start = OPEN_PAGES.remove(page);
        long duration = start == null ? -1 : SystemClock.elapsedRealtime() - start;
        record("end " + page + " " + duration + "ms");
    }

    public static synchronized void onResume(Context context) {
        record("resume " + (context == null ? "null" : context.getClass().getName()));
    }

    private static void record(String event) {
        Log.d(TAG, event);
    }
}
