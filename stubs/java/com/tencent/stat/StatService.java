// Stand-in for Tencent's StatService analytics (outside code, not served): records pages and resumes in memory and the log; nothing is sent.
package com.tencent.stat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatService {

    private static final String TAG = "StatService";
    private static final int MAX_RECORDS = 200;
    private static final List<String> RECORDS = new ArrayList<String>();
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

    /** The latest records, oldest first (for tests and debugging). */
    public static synchronized List<String> getRecords() {
        return new ArrayList<String>(RECORDS);
    }

    private static void record(String event) {
        if (RECORDS.size() >= MAX_RECORDS) {
            RECORDS.remove(0);
        }
        RECORDS.add(event);
        Log.d(TAG, event);
    }
}
