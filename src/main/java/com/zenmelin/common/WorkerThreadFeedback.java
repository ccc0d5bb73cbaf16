/*
 * Runs queued Runnables on the worker threads and reports busy and idle transitions to a delegate,
 * posted on feedbackHandler. A pass counts as useful when it runs an instance of
 * usefulTaskTypeClass. Busy is flagged by a useful task or by level above zero. Idle is reported
 * only once TIMEOUT ms pass with no useful task and level is back to zero. increaseLevel and
 * decreaseLevel queue a null item on their 0↔1 transitions so that a thread blocked in take wakes
 * up and re-evaluates.
 */
package com.zenmelin.common;

import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerThreadFeedback<ImportantTypeClass> extends Worker {

	private static final String TAG = "WorkerThreadFeedback";
	private static final boolean DEBUG = false;

    public interface FeedbackDelegate {
        void busy(boolean value);
    }

	protected FeedbackDelegate delegate;
	protected Handler feedbackHandler;
	protected Class<ImportantTypeClass> usefulTaskTypeClass;
	/**
	 * Milliseconds without a useful task before the busy state may drop.
	 */
	public static final long TIMEOUT = 250L;

	@NonNull
	private AtomicInteger level = new AtomicInteger(0);
	
	public WorkerThreadFeedback(String description, Class<ImportantTypeClass> t, Handler handler, FeedbackDelegate delegate, boolean autostart, int priority) {
        super(description);

        this.feedbackHandler = handler;
        this.delegate = delegate;
        this.usefulTaskTypeClass = t;

        if (autostart) start(priority);
    }
	
	public WorkerThreadFeedback(String description, Class<ImportantTypeClass> t, Handler handler, FeedbackDelegate delegate) {
        this(description, t, handler, delegate, false, Thread.NORM_PRIORITY);
    }

	public void increaseLevel() {
		if (level.incrementAndGet() == 1) {
			put(null, false); // put a dummy item to force out of take()
		}
	}

	public void decreaseLevel() {
		if (level.decrementAndGet() == 0) {
			put(null, false); // put a dummy item to force out of take()
		}
	}

	@Override
	public void run() {
        // Each pass adds at most one item, taken or polled, before running the list.
        ArrayList<Runnable> queue = new ArrayList<>();

        long lastUsefulOperation = 0;
		boolean flaggedBusy = false;
        while (true) {
            boolean usefulOperation = false;

            // lastUsefulOperation starts at 0, so the first pass normally takes the blocking
            // branch.
            long delay = SystemClock.uptimeMillis() - lastUsefulOperation;
            // Idle path: busy(false) is posted once per busy period, then the thread blocks until
            // any item, including a null dummy, arrives.
            if (delay >= TIMEOUT && (level.get() == 0)) {
                if (flaggedBusy) {
                    flaggedBusy = false;
                    if (delegate != null) {
                        feedbackHandler.post(new Runnable() {
                            public void run() {
                                delegate.busy(false);
                            }
                        });
                    }
                }
                queue.add(workerQueue.take());
            } else {
                // wait a limited time for the next item
                try {
                    // Polls at least 100 ms. For example, 200 ms after a useful task this waits
                    // max(100, 50) = 100 ms. While level stays above zero, delay can exceed
                    // TIMEOUT, making the difference negative, so it polls every 100 ms.
                    long timeout = Math.max(100,  TIMEOUT - delay);
                    Runnable r = workerQueue.poll(timeout);
                    if (r != null) queue.add(r);
                } catch (Exception e) {
                    // ignore
                }
            }

            for (Runnable r : queue) {
                // Null dummy items from the level methods are skipped for usefulness and never
                // run.
                if (r != null) {
                    usefulOperation |= usefulTaskTypeClass.isInstance(r);
				}
            }

            if ((level.get() > 0 || usefulOperation) && !flaggedBusy) {
                flaggedBusy = true;
                if (delegate != null) {
                    feedbackHandler.post(new Runnable() {
                        public void run() {
                            delegate.busy(true);
                        }
                    });
                }
            }

            while (queue.size() != 0) {
                try {
                    Runnable r = queue.remove(0);
                    if (r!=null) r.run();
                } catch (Exception e) {
                    // A failing task is passed to handler, and the remaining queued tasks still
                    // run.
                    if (handler != null) handler.handle(e);
                }
            }

            if (usefulOperation) {
                // Only useful tasks push the idle deadline forward.
                lastUsefulOperation = SystemClock.uptimeMillis();
            }
        }
	}
}
