/*
 * Plain data holder.
 */
package com.adsmogo.offers.obj;

/**
 * Stand-in for the AdsMogo host's offer platform entry: its key (the platform's JSON settings)
 * and its type.
 */
public class Offer {

    public String key;
    public int type;
}
