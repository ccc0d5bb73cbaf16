/*
 * A two-level FIFO queue that worker threads block on, guarded by the object's monitor. A
 * high-priority item is always handed out before any low-priority one. enableLowPriority(false)
 * leaves low items queued but makes them untakeable until re-enabled. put wakes one waiter, and
 * take/poll call notify after each removal so the wakeup passes on to another waiter while items
 * remain.
 */
package com.zenmelin.common;

import java.util.Iterator;
import java.util.LinkedList;

public class WorkerQueue<E> {

	LinkedList<E> itemsLowPriority = new LinkedList<>();
	LinkedList<E> itemsHighPriority = new LinkedList<>();
	/**
	 * When true, take and poll see only itemsHighPriority.
	 */
	boolean onlyHighPriority = false;
	
	public synchronized void enableLowPriority(boolean value) {
		onlyHighPriority = !value;
		if (!onlyHighPriority) {
			// Only re-enabling can make a waiter's condition true, so disabling needs no wakeup.
			notify();
		}
	}

	public synchronized void put(E item, boolean highPriority) {
		(highPriority ? itemsHighPriority : itemsLowPriority).add(item);
		notify();
	}

	public synchronized E take() {
		// An item is takeable when the high list is non-empty, or low is enabled and the low list
		// is non-empty. Interrupts are swallowed, so take only returns with an item.
		while ((onlyHighPriority || itemsLowPriority.isEmpty()) && itemsHighPriority.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ignored) {}
		}

		notify();
		// If the high list is empty here, the wait condition guarantees an enabled, non-empty low
		// list.
		return (itemsHighPriority.size() > 0 ? itemsHighPriority : itemsLowPriority).removeFirst();
	}

	public synchronized E poll(long timeout) throws InterruptedException {
		if (timeout > 0 && (onlyHighPriority || itemsLowPriority.isEmpty()) && itemsHighPriority.isEmpty()) {
			// A single wait, so this returns null if nothing is takeable after one wakeup or the
			// timeout. A zero timeout does not wait at all.
			wait(timeout);
		}             
		// Re-checked after the wait because the wakeup may be spurious or for an item another
		// thread already took.
		if ((onlyHighPriority || itemsLowPriority.isEmpty()) && itemsHighPriority.isEmpty()) {
			return null;
		}

		notify();
		return (itemsHighPriority.size() > 0 ? itemsHighPriority : itemsLowPriority).removeFirst();
	}

	public synchronized boolean remove(E item) {
		boolean ret = itemsHighPriority.remove(item);
		// The non-short-circuit |= always runs the low-list removal, so up to two items can be
		// removed.
		ret |= itemsLowPriority.remove(item);
		return ret;
	}			

	public synchronized boolean removeAll(E item) {
		boolean ret = false;
		Iterator<E> itr = itemsHighPriority.iterator();
		while (itr.hasNext()) {
			// A null item matches null entries; any other item matches by equals.
			if (item == null ? itr.next() == null : item.equals(itr.next())) {
				itr.remove();
				ret = true;
			}
		}
		itr = itemsLowPriority.iterator();
		while (itr.hasNext()) {
			if (item == null ? itr.next() == null : item.equals(itr.next())) {
				itr.remove();
				ret = true;
			}
		}
		return ret;
	}
}
