/*
 * Delivers events to listeners on a background daemon thread. Producers append events to a deque,
 * or push them to its front. Every 100 ms the consumer walks the deque and passes each event to a
 * snapshot of the listeners registered for its type, then removes it. A CANCEL_TRANSACTION event
 * drops every queued event and queues a user message saying the transaction was cancelled.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

class Controller {

	/**
	 * Unbounded deque, so put does not wait for space; its iterator is weakly consistent, so
	 * events added during a pass may be delivered in the same pass.
	 */
	private final LinkedBlockingDeque<Event> queue = new LinkedBlockingDeque<Event>();
	
	/**
	 * Guarded by the Controller monitor; the consumer reads it only inside that lock.
	 */
	private HashMap<EventTypeEnum, ArrayList<EventListener>> listeners = new HashMap<EventTypeEnum, ArrayList<EventListener>>();

	private Object pause = new Object();

	/**
	 * Controller constructor
	 */
	Controller() {
		// Daemon status means this thread alone does not keep the process alive.
		Thread thread = new Thread(new EventQueueRunner(), "EventQueue Consumer Thread");
		thread.setDaemon(true);
		thread.start();
	}
	
	synchronized void clearListeners() {
		listeners = new HashMap<EventTypeEnum, ArrayList<EventListener>>();
	}
	
	/**
	 * Adds event listener to an event
	 */
	synchronized void addListener(EventTypeEnum e, EventListener l) {
		// A listener added twice is kept twice and is called twice for each event.
		if (listeners.get(e) == null) {
			listeners.put(e, new ArrayList<EventListener>());
		}
		listeners.get(e).add(l);
	}

	/**
	 * Removes event listener
	 */
	public synchronized void removeListener(EventTypeEnum e, EventListener l) {
		listeners.get(e).remove(l);
	}

	public void resumeThread() {
		synchronized (pause) {
			pause.notify();
		}
	}

	/**
	 * Queued at the back, after the clear in the consumer, so it is the event left once a
	 * cancellation is handled.
	 */
	private void sendTransactionCancelled() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("message", CoreMessage.TRANSACTION_CANCELLED_BY_USER);
		sendToQueue(EventTypeEnum.USER_MESSAGES, data);
	}

	void sendToQueue(EventTypeEnum e, String dataKey, Object dataVal) {
		HashMap<String, Object> data = new HashMap<>();
		data.put(dataKey, dataVal);
		Event event = new Event(e, data);
		try {
			this.queue.put(event);
		} catch (InterruptedException e1) {
			AdminLogger.getInstance().log("Controller Exception " + e1.getMessage(), LogLevel.LEVEL_ERROR);
			throw new RuntimeException(e1);
		}
	}

	void sendToQueue(EventTypeEnum e, HashMap<String, Object> data) {
		Event event = new Event(e, data);
		try {
			this.queue.put(event);
		} catch (InterruptedException e1) {
			AdminLogger.getInstance().log("Controller Exception " + e1.getMessage(), LogLevel.LEVEL_ERROR);
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Puts the event ahead of everything already waiting, so it is delivered before earlier-queued
	 * events that have not been reached yet.
	 */
	void sendToStartQueue(EventTypeEnum e) {
		Event event = new Event(e);
		try {
			this.queue.putFirst(event);
		} catch (InterruptedException e1) {
			AdminLogger.getInstance().log("Controller Exception " + e1.getMessage(), LogLevel.LEVEL_ERROR);
			throw new RuntimeException(e1);
		}
	}

	private class EventQueueRunner implements Runnable {

		public void run() {
			try {
				while (true) {
					// Polls instead of blocking, so each event waits up to about 100 ms before
					// delivery.
					Thread.sleep(100);
					if(queue.isEmpty()){
						continue;
					}
					for (Event e : queue) {
						ArrayList<EventListener> ls;
						// Copying the list under the lock lets handlers add or remove listeners,
						// or clear them all, while delivery continues over the copy.
						synchronized (Controller.this) {
							ls = listeners.get(e.getEnumType());
							if (ls != null) {
								ls = new ArrayList<EventListener>(ls);
							}
						}
						if (ls == null) {
							AdminLogger.getInstance().log("Listeners for the event are null, the SDK may not have been initialized...", LogLevel.LEVEL_ERROR);
						}else {
							for (EventListener l : ls) {
								AdminLogger.getInstance().log("Controller Processing event " + e.getEnumType().toString(), LogLevel.LEVEL_INFO);
								try {
									// A RuntimeException from one handler is logged and does not
									// stop the other listeners or the loop.
									l.handle(e);
								} catch (RuntimeException ex) {
									AdminLogger.getInstance().log("Controller Exception " + ex.getMessage(), LogLevel.LEVEL_ERROR);
								}
							}
						}
						// Removed only after every listener has run, and removed even when no
						// listeners were found.
						queue.remove(e);
						// Clearing discards events queued behind the cancellation, including ones
						// pushed to the front.
						if(e.getEnumType().equals(EventTypeEnum.CANCEL_TRANSACTION)){
							queue.clear();
							sendTransactionCancelled();
						}
					}
				}
			} catch (InterruptedException e) {
				AdminLogger.getInstance().log("Controller Exception " + e.getMessage(), LogLevel.LEVEL_ERROR);
				throw new RuntimeException(e);
			}
		}
		
	}

}
