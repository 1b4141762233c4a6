// Stand-in for xUtils' IOUtils (outside code, not served).
package com.lidroid.xutils.util;

import java.io.Closeable;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
                // closing is best effort
            }
        }
    }
}
