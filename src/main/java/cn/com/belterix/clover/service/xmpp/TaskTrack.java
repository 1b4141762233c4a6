/*
 * Serial queue drained by one lazily started thread named xmpp-tasks. addTask and nextTask share
 * the object's lock, so worker is cleared exactly when the queue is found empty, and the next
 * addTask then starts a fresh thread.
 */
package cn.com.belterix.clover.service.xmpp;

import com.lidroid.xutils.util.LogUtils;

import java.util.LinkedList;

/**
 * Runs queued tasks one after another on its own worker thread. A task equal to one still
 * waiting is not queued twice.
 */
public class TaskTrack {

	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private Thread worker;

	public synchronized void addTask(Runnable task) {
		for (Runnable waiting : tasks) {
			// Compares classes, not equals: a second task of the same class is dropped while one
			// waits. A task already taken off the list by the worker does not block it.
			if (waiting.getClass() == task.getClass()) {
				return;
			}
		}
		tasks.add(task);
		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					Runnable next;
					while ((next = nextTask()) != null) {
						try {
							next.run();
						} catch (RuntimeException e) {
							LogUtils.e("task failed", e);
						}
					}
				}
			}, "xmpp-tasks");
			worker.start();
		}
	}

	/** Drops the tasks that have not started yet. */
	public synchronized void clear() {
		tasks.clear();
	}

	private synchronized Runnable nextTask() {
		if (tasks.isEmpty()) {
			worker = null;
			return null;
		}
		return tasks.removeFirst();
	}
}
