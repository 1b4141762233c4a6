// Stand-in for xUtils' LogUtils (outside code, not served): android.util.Log tagged with the calling class.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    /**
     * This always logs, because xUtils' allowV/allowD/allowE switches and customTagPrefix are
     * absent here.
     */
    public static void v(String content) {
        Log.v(tag(), String.valueOf(content));
    }

    public static void d(String content) {
        Log.d(tag(), String.valueOf(content));
    }

    public static void e(String content) {
        Log.e(tag(), String.valueOf(content));
    }

    public static void e(String content, Throwable tr) {
        Log.e(tag(), String.valueOf(content), tr);
    }

    /** "SimpleClassName.method(L:line)" of the caller. */
    private static String tag() {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
    }
}
