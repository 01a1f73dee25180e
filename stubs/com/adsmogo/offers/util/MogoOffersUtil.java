/*
 * Holds one constant.
 */
package com.adsmogo.offers.util;

/**
 * Stand-in for the AdsMogo host's constants: the log tag.
 */
public class MogoOffersUtil {

    public static final String ADSMOGO = "AdsMogo";
}
