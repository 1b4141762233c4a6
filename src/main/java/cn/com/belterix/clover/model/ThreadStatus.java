/*
 * Two values, in the order a request passes through them.
 */
package cn.com.belterix.clover.model;

/**
 * State of a background request for one item (e.g. a praise): RUNNING while it is out, FINISHED
 * once its result is shown.
 */
public enum ThreadStatus {
	RUNNING, FINISHED
}
