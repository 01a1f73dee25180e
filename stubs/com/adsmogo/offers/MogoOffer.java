package com.adsmogo.offers;

import android.content.Context;

import com.adsmogo.offers.adapters.MogoOfferAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AdsMogo offer host: it keeps the points each adapter reports, per offer type.
 */
public class MogoOffer {

    private static final Map<Integer, Integer> points = new HashMap<Integer, Integer>();

    public static synchronized void pointChange(Context context, MogoOfferAdapter adapter, int type, int total) {
        points.put(type, total);
    }

    public static synchronized Integer getPoints(int type) {
        return points.get(type);
    }
}
