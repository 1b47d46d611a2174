package com.google.android.gms.a;

import com.obronor.photogrid.R;

import java.util.ArrayList;

class d {

	public static int a = R.attr.adSize;

	public static int b = R.attr.adSizes;

	public static int c = R.attr.buyButtonHeight;

	public static int d = R.attr.buyButtonAppearance;

	public static int e = R.attr.buyButtonWidth;

	public static int f = R.attr.cameraBearing;

	public static int g = R.attr.cameraTargetLng;

	private static d j;

	/**
	 * Created on first call. There is no locking.
	 */
	public static d a() {
		if (j == null)
			j = new d();
		return j;
	}

	// running tasks
	private ArrayList<Runnable> h = new ArrayList<Runnable>();
	// tasks waiting to start
	private ArrayList<Runnable> i = new ArrayList<Runnable>();

	/**
	 * With 20 tasks running, a new task waits in i until b(Runnable) frees a slot.
	 */
	public synchronized void a(Runnable task) {
		i.add(task);
		// at most 20 tasks run at once
		if (h.size() < 20)
			b();
	}

	private void b() {
		if (!i.isEmpty()) {
			// Tasks start in the order they were queued.
			Runnable task = i.get(0);
			i.remove(0);
			h.add(task);
			new Thread(task).start();
		}
	}

	/**
	 * Each finished task starts at most one waiting task.
	 */
	public synchronized void b(Runnable runnable) {
		h.remove(runnable);
		b();
	}
}
