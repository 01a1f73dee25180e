/*
 * Receives each dispatched request after the handlers. Clearing request.active stops the listeners
 * after it.
 */
package com.wiyun.offer.event;

public interface EventListener {

    void onWYEvent(Request request);
}
