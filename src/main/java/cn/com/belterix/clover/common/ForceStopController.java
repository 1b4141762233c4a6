/*
 * Lazily created shared Observable; forceStopAll calls setChanged first, because notifyObservers
 * reaches the registered observers only after it.
 */
package cn.com.belterix.clover.common;

import java.util.Observable;

/**
 * 强制停止控制器，通知所有观察者停止
 */
public class ForceStopController extends Observable {

	private static ForceStopController instance;

	private ForceStopController() {
		super();
	}

	public static ForceStopController getForceStopInstance() {
		if (instance == null) {
			instance = new ForceStopController();
		}
		return instance;
	}

	public void forceStopAll() {
		setChanged();
		notifyObservers();
	}
}
