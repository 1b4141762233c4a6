// Stand-in for xUtils' RequestCallBackHandler (outside code, not served): upload/download progress sink.
package com.lidroid.xutils.http.callback;

public interface RequestCallBackHandler {

    /**
     * Reports progress; total is -1 when unknown. Returns false to ask the transfer to stop.
     */
    boolean updateProgress(long total, long current, boolean forceUpdateUI);
}
