/*
 * Runs one selector thread that waits for NIO channel readiness and reports each result once, on
 * an Android Handler. A caller fills an Event's channel, wanted read and write flags, handler and
 * method, then passes it to wait, which queues it in newEvents and wakes the selector. The loop
 * registers queued events, and fires an event when its key is selected or its wakeup is called.
 * Firing sets the channel's interest to zero and clears the event's pool, so each wait yields at
 * most one callback and the next one needs a new wait.
 */
package com.zenmelin.network;

import android.os.Handler;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;

public class EventPool implements Runnable {
	private static final String TAG = "EventPool";

	/**
	 * Created, with its thread started, when the class initializes.
	 */
	static EventPool global = new EventPool();
	
	public static EventPool get() { return global; }
	
	static ExceptionHandler handler;

	/**
	 * Events given to wait but not yet registered; each list is locked on itself because callers
	 * add to it from other threads.
	 */
	ArrayList<Event> newEvents = new ArrayList<Event>();
	ArrayList<Event> manuallyEvents = new ArrayList<Event>();
	Selector selector;
	
	EventPool() {
		try {
			selector = Selector.open();
		} catch (IOException e) {
		}
		new Thread(this,"EventPool").start();
	}
	
	public interface EventHandler {
		public abstract void event(boolean read,boolean write,boolean manually,boolean valid);
	}
	
	public interface ExceptionHandler {
		public abstract void handle(Exception e);
	}
	
	public static class Event {
		public SelectableChannel channel ;
		/**
		 * Before wait, read and write name the wanted operations; after a selection they keep only
		 * those that were ready. valid turns false when registration fails or the key was
		 * cancelled.
		 */
		public boolean 	read,write,manually,valid;
		public Handler 			handler;
		public EventHandler 	method;
		
		public SelectionKey 	key = null;
		
		/**
		 * Set by wait and cleared by fire under this event's lock; null means the event is not
		 * waiting, so its selections and wakeups are ignored.
		 */
		EventPool				pool = null;
		
		public void wakeup() {
			EventPool wpool = null;
			synchronized(this) {
				wpool = pool;
			}
			if (wpool != null) {
				synchronized(wpool.manuallyEvents) {
					wpool.manuallyEvents.add(this);
				}
				try {
					wpool.selector.wakeup();
				} catch(Exception e) {}
			}
		}
		
		private void fire() {
			if (pool == null) return;
			try {
				// Registering an already registered channel updates its existing key, so interest
				// 0 stops the selector reporting it until the next wait.
				channel.register(pool.selector,0,this);
			} catch (ClosedChannelException | CancelledKeyException e) {
				// a channel closed by a reconnect; the handler sees that, the pool thread goes on
				e.printStackTrace();
			}
			key = null;
			
			synchronized(this) {
				pool = null;
			}
			// The callback runs on the event's Handler, not on the pool thread.
			handler.post(new Runnable() {
				@Override
				public void run() { method.event(read, write, manually, valid); }
			});
		}
	}
	
	@Override
	public void run() {
		try {
		while(true) {
			try {
				selector.select();
			} catch(Exception e) {
				e.printStackTrace(); }
			
			ArrayList<Event> firedEvents = new ArrayList<Event>();
			
			// Manual wakeups are drained first so that an event both selected and woken fires
			// once, with manually set.
			synchronized(manuallyEvents) {
				firedEvents.addAll(manuallyEvents);
				manuallyEvents.clear();
			}
			
			Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
			while(iter.hasNext()) {
				SelectionKey key = iter.next();
				iter.remove();
				
				Event e = (Event)key.attachment();
				// Not waited for: its handler is still to run and sets the flags for its next wait.
				if (e.pool == null) continue;
				try {
					e.read = e.read && key.isReadable();
					e.write = e.write && key.isWritable();
				} catch (CancelledKeyException cancelled) {
					// also when a close on another thread cancels the key meanwhile
					e.read = false;
					e.write = false;
					e.valid = false;
				}
				if (firedEvents.contains(e)) {
					e.manually = true;
					firedEvents.remove(e);
				}
				e.fire();
			}
			
			for (Event ev : firedEvents) {
				ev.manually = true;
				ev.fire();
			}
			
			ArrayList<Event> added = new ArrayList<Event>();
			synchronized(newEvents) {
				added.addAll(newEvents);
				newEvents.clear();
			}
			// Registration happens on this thread after select returns, because wait only queues
			// the event and wakes the selector; a channel that cannot register fires at once with
			// valid false.
			for (Event e : added) {
				int ops = 0;
				if (e.read) ops |= SelectionKey.OP_READ;
				if (e.write) ops |= SelectionKey.OP_WRITE;
				try {
					e.key = e.channel.register(selector, ops, e);
				} catch(Exception p) {
					e.valid = false;
					e.fire();
				}
			}
		}
		} catch(Exception e) {
			// Any exception escaping the loop closes the selector and ends the thread.
			e.printStackTrace();
			if (selector != null)
				try {
					selector.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
	}
	
	/**
	 * Resets manually and valid but keeps the caller's read and write, which become the interest
	 * ops.
	 */
	public void wait(Event e) {
		e.manually = false;
		e.valid = true;
		synchronized(e) { e.pool = this; }
		synchronized(newEvents) {
			newEvents.add(e);
		}
		try {
			selector.wakeup();
		} catch (Exception ex) {}
	}

	public static void setExceptionHandler(ExceptionHandler handler) { EventPool.handler = handler; }

}
