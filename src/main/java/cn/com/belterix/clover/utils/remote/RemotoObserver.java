/*
 * Callback contract through which a RemoteManager reports each status change of its jobs to
 * listeners.
 */
package cn.com.belterix.clover.utils.remote;

import cn.com.belterix.clover.utils.upload.OperatingStatus;

/** Told whenever a job of the RemoteManager moves on (progress, end or failure). */
public interface RemotoObserver {

    void onRemoteStatusChanged(RemoteManager manager, OperatingStatus status);
}
