package cn.braverex.ucmap.openGIS;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Two-slot worker: runs doWork(task) on a background thread with one of two tasks while the other
 * one may be held by the renderer. A finished task waits until poll() takes it; submits that come
 * while a run is pending or running are folded into one more run after the minimum delay.
 * awaitIdle lets a caller (a test) wait until no worker has a run pending.
 */
abstract class SimpleWorker implements Runnable {
	private static final ScheduledExecutorService EXEC = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "SimpleWorker");
		t.setDaemon(true);
		return t;
	});
	private static final Object IDLE = new Object();
	private static int busy;

	protected final MapEngine engine;
	private final long minDelay;
	private final ArrayDeque<Object> free = new ArrayDeque<Object>();
	private Object done;
	private Object inUse;
	private boolean scheduled, running, again, canceled;
	private ScheduledFuture<?> future;

	SimpleWorker(MapEngine map, long minDelay, Object task1, Object task2) {
		engine = map;
		this.minDelay = minDelay;
		free.add(task1);
		free.add(task2);
	}

	/** does the work on task; false drops the result */
	public abstract boolean doWork(Object task);

	/** resets task for reuse */
	public abstract void cleanup(Object task);

	/** the finished task, or null; the task polled before is taken back for reuse */
	public synchronized Object poll() {
		if (done == null)
			return null;
		if (inUse != null) {
			cleanup(inUse);
			free.add(inUse);
		}
		inUse = done;
		done = null;
		return inUse;
	}

	/** asks for a run after delay ms */
	public void submit(long delay) {
		synchronized (this) {
			canceled = false;
			if (running || scheduled) {
				again = true;
				return;
			}
			scheduled = true;
			busy(1);
			future = EXEC.schedule(this, delay, TimeUnit.MILLISECONDS);
		}
	}

	/** cancels a pending run; a running one finishes but its result is dropped */
	public void cancel() {
		synchronized (this) {
			canceled = true;
			again = false;
			if (scheduled && future != null && future.cancel(false)) {
				scheduled = false;
				busy(-1);
			}
		}
	}

	@Override
	public void run() {
		Object task;
		synchronized (this) {
			scheduled = false;
			if (canceled) {
				busy(-1);
				return;
			}
			running = true;
			again = false;
			task = free.poll();
			if (task == null) {
				task = done;
				done = null;
			}
		}
		boolean ok = false;
		try {
			if (task != null) {
				cleanup(task);
				ok = doWork(task);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		synchronized (this) {
			running = false;
			if (task != null) {
				if (ok && !canceled) {
					if (done != null) {
						cleanup(done);
						free.add(done);
					}
					done = task;
				} else {
					cleanup(task);
					free.add(task);
				}
			}
			if (again && !canceled) {
				again = false;
				scheduled = true;
				busy(1);
				future = EXEC.schedule(this, minDelay, TimeUnit.MILLISECONDS);
			}
			busy(-1);
		}
	}

	private static void busy(int d) {
		synchronized (IDLE) {
			busy += d;
			if (busy == 0)
				IDLE.notifyAll();
		}
	}

	/** waits up to timeout ms until no worker has a run pending or running */
	static boolean awaitIdle(long timeoutMs) throws InterruptedException {
		return waitFor(IDLE, () -> busy <= 0, timeoutMs);
	}

	/** waits on lock, up to timeout ms, until done holds (checked under the lock); false on timeout */
	static boolean waitFor(Object lock, BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lock) {
			while (!done.getAsBoolean()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				lock.wait(left);
			}
			return true;
		}
	}
}
