/*
 * Added with EventDispatcher.addHandler. It has a single method, so a lambda can serve as one.
 */
package com.wiyun.offer.event;

/**
 * A handler that sees each request before the listeners do.
 */
public interface OfferEventListener {

    void handleEvent(Request request);
}
