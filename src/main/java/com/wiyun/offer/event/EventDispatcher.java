/*
 * A single process-wide dispatcher that delivers Request objects on its own daemon thread. Callers
 * queue requests with dispatch, and run takes them one at a time. Each request goes first through
 * every OfferEventListener handler in the order added, then, while still active, through the
 * EventListener listeners, newest first. Any callback can end delivery by clearing request.active.
 * Registration calls from other threads only mark a list dirty, and the dispatch thread copies the
 * list before its next delivery, so callbacks run without holding the registration locks. Requests
 * wait in the queue until start has been called.
 */
package com.wiyun.offer.event;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EventDispatcher implements Runnable {

    /**
     * Creates the dispatcher lazily on the first call. The constructor is private, so this is the
     * only way to obtain one.
     */
    public static EventDispatcher getInstance() {
        if (s_instance == null) {
            s_instance = new EventDispatcher();
        }
        return s_instance;
    }

    private static EventDispatcher s_instance;

    /**
     * listeners is guarded by its own monitor and changed by callers. dispatchListeners is the
     * copy that only the dispatch thread iterates, refreshed when listenersDirty is set.
     */
    private List<EventListener> listeners = new LinkedList<EventListener>();
    private List<EventListener> dispatchListeners = new LinkedList<EventListener>();
    /**
     * Handlers added from any thread collect here. handlers is the dispatch thread's copy of them,
     * rebuilt when handlersDirty is set.
     */
    private Queue<OfferEventListener> pendingHandlers = new LinkedList<OfferEventListener>();
    private List<OfferEventListener> handlers = new LinkedList<OfferEventListener>();
    private Queue<Request> events = new LinkedList<Request>();
    private boolean stopped;
    private boolean listenersDirty;
    private boolean handlersDirty;

    private EventDispatcher() {
    }

    public void addListener(EventListener l) {
        synchronized (listeners) {
            // Inserting at index 0 makes the listener added most recently the first to see each
            // event. Adding one listener twice gives it two entries.
            listeners.add(0, l);
            listenersDirty = true;
        }
    }

    public void removeListener(EventListener l) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                listeners.remove(l);
                listenersDirty = true;
            }
        }
    }

    public void addHandler(OfferEventListener handler) {
        synchronized (pendingHandlers) {
            // No method removes a handler, and a handler added twice runs twice for each request.
            pendingHandlers.offer(handler);
            handlersDirty = true;
        }
    }

    public void start() {
        stopped = false;
        // Each call starts a new thread. Because it is a daemon thread, it does not keep the
        // process alive on its own.
        Thread t = new Thread(this);
        t.setName("WiOffer Event Dispatcher");
        t.setDaemon(true);
        t.start();
    }

    public void dispatch(Request request) {
        synchronized (events) {
            events.offer(request);
            // notify wakes the dispatch thread if it is blocked waiting on an empty queue.
            events.notify();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            Request request = null;
            synchronized (events) {
                // After a wake-up the queue may still be empty; poll then returns null and the
                // outer loop checks again.
                if (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Checking stopped after the wait means a stop seen on wake-up leaves the queued
                // requests undelivered.
                request = stopped ? null : events.poll();
            }
            if (request != null) {
                // handlers run first; any of them may stop the request from going further
                if (handlersDirty) {
                    synchronized (pendingHandlers) {
                        handlers.clear();
                        handlers.addAll(pendingHandlers);
                        handlersDirty = false;
                    }
                }
                // The loop ends as soon as a handler sets active to false, so later handlers and
                // all listeners are skipped.
                for (int i = 0, size = handlers.size(); i < size && request.active; i++) {
                    OfferEventListener handler = handlers.get(i);
                    handler.handleEvent(request);
                }
                if (request.active) {
                    if (listenersDirty) {
                        synchronized (listeners) {
                            dispatchListeners.clear();
                            dispatchListeners.addAll(listeners);
                            listenersDirty = false;
                        }
                    }
                    for (int i = 0, size = dispatchListeners.size(); i < size && request.active; i++) {
                        EventListener listener = dispatchListeners.get(i);
                        listener.onWYEvent(request);
                    }
                }
            }
        }
    }

}
