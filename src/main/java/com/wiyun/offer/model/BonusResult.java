/*
 * Holds the outcome of a bonus request: the amount awarded and two completion flags. parse reads
 * them with optInt and optBoolean, so missing or mistyped fields become 0 or false rather than
 * errors. It returns a new, filled instance on every call.
 */
package com.wiyun.offer.model;

import org.json.JSONObject;

public class BonusResult {

    public static final BonusResult parse(JSONObject dict) {
        BonusResult r = new BonusResult();
        int bonus = dict.optInt("bonus");
        boolean complete = dict.optBoolean("complete");
        boolean alreadyComplete = dict.optBoolean("already_complete");
        r.setBonus(bonus);
        r.setComplete(complete);
        r.setAlreadyComplete(alreadyComplete);
        return r;
    }

    private int bonus;
    private boolean complete;
    private boolean alreadyComplete;

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isAlreadyComplete() {
        return alreadyComplete;
    }

    public void setAlreadyComplete(boolean alreadyComplete) {
        this.alreadyComplete = alreadyComplete;
    }
}
