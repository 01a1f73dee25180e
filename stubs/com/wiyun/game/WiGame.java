/*
 * Login state is static and shared by all callers.
 */
package com.wiyun.game;

/**
 * Stand-in for WiGame, the sign-in service WiOffer reaches by reflection. Its login is set by the
 * run or test that uses it; the switch-account dialog is only recorded.
 */
public class WiGame {

    private static String myId;
    private static boolean switchAccountShown;

    public static void setMyId(String id) {
        myId = id;
        switchAccountShown = false;
    }

    public static boolean isLoggedIn() {
        return myId != null;
    }

    public static String getMyId() {
        return myId;
    }

    public static void showSwitchAccountDialog() {
        switchAccountShown = true;
    }

    public static boolean isSwitchAccountShown() {
        return switchAccountShown;
    }
}
