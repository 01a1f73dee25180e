/*
 * Only keeps the two constructor arguments for subclasses.
 */
package com.adsmogo.offers.adapters;

import android.content.Context;

import com.adsmogo.offers.obj.Offer;

/**
 * Stand-in for the AdsMogo offer host's adapter base class: it keeps the context and the offer
 * the host made the adapter with.
 */
public class MogoOfferAdapter {

    protected Context context;
    protected Offer offer;

    public MogoOfferAdapter(Context context, Offer offer) {
        this.context = context;
        this.offer = offer;
    }
}
