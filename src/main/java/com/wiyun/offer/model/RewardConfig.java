/*
 * Carries reward settings from the server: the label for coins, the bonus method, a daily limit
 * and a debug commit value. parse rejects a config only when bonus_method is missing or empty, and
 * ResponseParser treats that null as a failed request. The other fields are optional: optString
 * and optInt turn absent values into "" and 0.
 */
package com.wiyun.offer.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class RewardConfig {

    public static RewardConfig parse(JSONObject dict) {
        RewardConfig c = new RewardConfig();

        String coinName = dict.optString("coins_label");
        String bonusMethod = dict.optString("bonus_method");
        int dayLimit = dict.optInt("day_limit");
        String debugCommit = dict.optString("debug_commit");

        // The other fields are read before this check but are discarded when it fails.
        if (TextUtils.isEmpty(bonusMethod)) {
            return null;
        }
        c.setBonusMethod(bonusMethod);
        c.setCoinLabel(coinName);
        c.setDayLimit(dayLimit);
        c.setDebugCommit(debugCommit);

        return c;
    }

    private String coinLabel;
    private String bonusMethod;
    private int dayLimit;
    private String debugCommit;

    public String getCoinLabel() {
        return coinLabel;
    }

    public void setCoinLabel(String coinLabel) {
        this.coinLabel = coinLabel;
    }

    public String getBonusMethod() {
        return bonusMethod;
    }

    public void setBonusMethod(String bonusMethod) {
        this.bonusMethod = bonusMethod;
    }

    public int getDayLimit() {
        return dayLimit;
    }

    public void setDayLimit(int dayLimit) {
        this.dayLimit = dayLimit;
    }

    public String getDebugCommit() {
        return debugCommit;
    }

    public void setDebugCommit(String debugCommit) {
        this.debugCommit = debugCommit;
    }
}
