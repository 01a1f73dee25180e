/*
 * Finishes an offer off the caller's thread in two steps. It saves a pre-record for the offer id,
 * then broadcasts the check-pending-register action. The save comes first, so the record already
 * exists when any receiver acts on the broadcast.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.Intent;

import com.wiyun.offer.model.OfferDatabase;

/**
 * Records that the user finished an offer, then asks the app that owns it to check its pending registers.
 */
class OfferCompletionThread extends Thread {

    private final Context context;
    private final String offerId;

    OfferCompletionThread(Context context, String offerId) {
        this.context = context;
        this.offerId = offerId;
    }

    @Override
    public void run() {
        OfferDatabase.savePreRecord(offerId);
        context.sendBroadcast(new Intent("com.wiyun.offer.CHECK_PENDING_REGISTER"));
    }
}
