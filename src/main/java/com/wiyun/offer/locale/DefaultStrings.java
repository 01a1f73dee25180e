/*
 * English texts indexed by message number. The indices are fixed, so a new text goes at the end,
 * with a matching entry at the same index in ChineseStrings.
 */
package com.wiyun.offer.locale;

/**
 * English texts, by the index Strings.get takes.
 */
public class DefaultStrings {

    /**
     * Index 12 ends in a space because the offer name is appended directly after it. Index 18
     * takes the coin name and then an integer: "%s: %d" with "Gold" and 5 gives "Gold: 5".
     */
    public static final String[] TEXTS = {
        "Network error, please try again later", // 0: a request failed
        "Earn free %s", // 1: wall title, with the coin name
        "Back", // 2
        "",
        "No SD card found, please insert one", // 4
        "The SD card is shared over USB, please turn USB storage off", // 5
        "Download failed", // 6
        "Another offer is downloading, please wait", // 7
        "",
        "Failed to load the offers", // 9
        "You have reached today's download limit", // 10
        "WiGame coins", // 11: coin name in wigame mode
        "Start downloading ", // 12: followed by the offer name
        "Downloading", // 13: notification, followed by the offer name
        "Failed to get the offer settings", // 14
        " +", // 15: banner reward, before the bonus
        "Reward", // 16: banner reward, first part
        "Get it free", // 17: popup button
        "%s: %d", // 18: coin name and count
    };
}
