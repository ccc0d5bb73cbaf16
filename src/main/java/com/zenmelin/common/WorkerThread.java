package com.zenmelin.common;

import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One Runnable run by `workers` threads, all draining the same queue. Subclasses implement execute
 * and may override createLocal for per-thread state.
 */
public abstract class WorkerThread<E, L> implements Runnable {

	private static final String TAG = "WorkerThread";
	private static final boolean DEBUG = false;

	public interface ExceptionHandler {
		void handle(Exception e);
	}

	WorkerQueue<E> workerQueue = new WorkerQueue<>();
	AtomicInteger blocksLowPriority = new AtomicInteger(0);
	final int workers;
	final String description;
	final private long stackSize;
	/**
	 * Static, so one handler is shared by every WorkerThread and WorkerThreadFeedback.
	 */
	static ExceptionHandler handler;

	public WorkerThread(String description, boolean autostart, int workers, int priority, long stackSize) {
		this.workers = workers;
		this.description = description;
		this.stackSize = stackSize;

		if (autostart) {
			start(priority);
		}
	}

	public void blockLowPriority() {
		// Counted so nested block/unblock pairs work: only the first block and the last unblock
		// switch the queue.
		if (blocksLowPriority.getAndIncrement() == 0) {
			workerQueue.enableLowPriority(false);
		}
	}

	public void unblockLowPriority() {
		if (blocksLowPriority.decrementAndGet() == 0) {
			workerQueue.enableLowPriority(true);
		}
	}

	public static void setExceptionHandler(ExceptionHandler handler) {
		WorkerThread.handler = handler; 
	}

	public WorkerThread(String description, boolean autostart) {
		this(description, autostart, 1, Thread.NORM_PRIORITY, 0);
	}

	public WorkerThread(String description) {
		this(description, false);
	}

	@Override
	public void run() {
		// Kept per thread across consecutive items, then dropped whenever the thread has to block
		// in take(), so it is rebuilt for the next burst.
		L local = null;
		while (true) {
			E item = null;
			try {
				item = workerQueue.poll(0L);
			} catch (InterruptedException ignored) {}
			if (item == null) {
				System.gc();
				item = workerQueue.take();
				local = null;
			}

			if (local == null) {
				// If createLocal returns null, this runs again before every item.
				local = createLocal();
			}
			try {
				execute(item, local);
			} catch (Exception e) {
				// Exceptions go to the handler or are dropped, and the loop keeps running. Errors
				// are not caught and end the thread.
				if (handler != null) handler.handle(e);
			}
		}
	}

	
	/**
	 * Add an item to the queue
	 * 
	 * @param item
	 * @param front
	 *            true to queue the item with high priority
	 */
	public void put(E item, boolean front) {
		workerQueue.put(item, front);
	}

    public void put(E item) {
        put(item, false);
    }

	
	/**
	 * Remove the first matching element from each priority of the queue
	 * 
	 * @param item
	 *            item to compare and remove
	 * @return true if items were removed
	 */
	public boolean remove(E item) {
		return workerQueue.remove(item);
	}

	/**
	 * Remove all matching elements from the queue
	 * 
	 * @param item
	 *            item to compare and remove
	 * @return true if items were removed
	 */
	public boolean removeAll(E item) {
		return workerQueue.removeAll(item);
	}

	public void start() {
		start(Thread.NORM_PRIORITY);
	}

	public void start(int priority) {
		for (int i = 0; i < workers; i++) {
			// Threads are named "description-0", "description-1", and so on. Each call starts a
			// new set of threads.
			Thread t = new Thread(null, this, description + "-" + i, stackSize);
			t.setPriority(priority);
			t.start();
		}
	}

    @Nullable
    public L createLocal() {
		return null;
	}

	public abstract void execute(E item, L local);
}
