package com.obronor.lib.net;

import com.obronor.photogrid.R;

import java.util.ArrayList;

class ConnectionManager {

	public static int a = R.attr.adSize;

	public static int b = R.attr.adSizes;

	public static int c = R.attr.buyButtonHeight;

	public static int d = R.attr.buyButtonAppearance;

	public static int e = R.attr.buyButtonWidth;

	public static int f = R.attr.cameraBearing;

	public static int g = R.attr.cameraTargetLng;

	private static ConnectionManager instance;

	/**
	 * Created on first call. There is no locking.
	 */
	public static ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	// running tasks
	private ArrayList<Runnable> running = new ArrayList<Runnable>();
	// tasks waiting to start
	private ArrayList<Runnable> waiting = new ArrayList<Runnable>();

	/**
	 * With 20 tasks running, a new task waits until finish(Runnable) frees a slot.
	 */
	public synchronized void push(Runnable task) {
		// The task is always queued first and leaves only through startNext, so start order is
		// kept even when a slot is free.
		waiting.add(task);
		// at most 20 tasks run at once
		if (running.size() < 20)
			startNext();
	}

	/**
	 * Called only with the lock held, from push or finish.
	 */
	private void startNext() {
		if (!waiting.isEmpty()) {
			// Tasks start in the order they were queued.
			Runnable task = waiting.get(0);
			waiting.remove(0);
			running.add(task);
			// Each task gets its own thread; it must call finish(this) when done, or its slot
			// stays taken.
			new Thread(task).start();
		}
	}

	/**
	 * Each finished task starts at most one waiting task.
	 */
	public synchronized void finish(Runnable runnable) {
		// Removal uses equals, which for HttpConnection is identity.
		running.remove(runnable);
		startNext();
	}
}
