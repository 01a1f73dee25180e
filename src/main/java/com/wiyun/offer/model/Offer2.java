/*
 * Models an ad offer and converts it between the server's JSON, rows of the local offer table, and
 * a JSON-like text dump. parse validates required fields and keeps unknown keys as extras.
 * fromCursor rebuilds an offer from a row, while fillInsertValues and fillUpdateValues write rows
 * back. toJson and toJsonArray render offers as text. equals and hashCode use the id alone, so a
 * stored copy and a freshly parsed copy of the same offer match in collections. Icon bitmaps are
 * held on the object, and recycleIcon frees the main one.
 */
package com.wiyun.offer.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.wiyun.offer.model.OfferContract.OfferTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offer as parsed from the server or read back from the offer table. Description, icon URL and
 * extras are not stored in the table, so fromCursor leaves the first two null and extras empty.
 */
public class Offer2 {

    /**
     * Returns null when id, name, url or package_name is empty, or when OfferTable maps type or
     * complete_event to -1. An accepted offer has all of these set.
     */
    public static Offer2 parse(JSONObject dict) {
        Offer2 offer = new Offer2();
        String id = dict.optString("uuid");
        String name = dict.optString("name");
        int type = OfferTable.parseType(dict.optString("type"));
        int objective = OfferTable.parseAction(dict.optString("complete_event"));
        String url = dict.optString("url");
        // optInt gives 0 when bonus is missing, and such an offer is still accepted with a zero
        // bonus.
        int bonus = dict.optInt("bonus");
        String pkg = dict.optString("package_name");


        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name) || TextUtils.isEmpty(url)
            || TextUtils.isEmpty(pkg) || type == -1 || objective == -1 || bonus == Double.NaN) {
            return null;
        }

        // These fields are optional. optString returns "" when they are absent, so they end up
        // empty rather than null.
        String description = dict.optString("description");
        String iconUrl = dict.optString("icon");

        // The caller's JSONObject loses these keys. Removing them is what leaves only unrecognized
        // keys for the extras loop below.
        dict.remove("uuid");
        dict.remove("name");
        dict.remove("type");
        dict.remove("complete_event");
        dict.remove("url");
        dict.remove("bonus");
        dict.remove("package_name");
        dict.remove("description");
        dict.remove("icon");

        // whatever is left over is kept as extra attributes
        Map<String, String> extras = new HashMap<String, String>();
        for (Iterator<String> iter = dict.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                // A value that getString cannot return is logged and left out of extras, and the
                // offer is still built.
                extras.put(key, dict.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        offer.setDescription(description);
        offer.setIconUrl(iconUrl);
        offer.setId(id);
        offer.setName(name);
        offer.setUrl(url);
        offer.setBonus(bonus);
        offer.setType(type);
        offer.setObjective(objective);
        offer.setPackageName(pkg);
        offer.setExtras(extras);

        return offer;
    }

    /**
     * Private because extras are set only by parse.
     */
    private void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    private String id;
    private String name;
    private String description;
    private String url;
    private String iconUrl;
    private int type;
    private int objective;
    private int bonus;
    private String packageName;
    /**
     * status and pending come only from a table row. completed is set only through setCompleted
     * and appears only in toJson.
     */
    private int status;
    private boolean pending;
    private boolean completed;
    public int adType;
    public String rewardText;
    /**
     * Starting with an empty map lets toJson iterate extras for offers that parse did not build.
     */
    private Map<String, String> extras = new HashMap<String, String>();

    /**
     * Reads the cursor's current row. A missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException, which returns null. pending is true only when the stored value is
     * exactly 1.
     */
    public static Offer2 fromCursor(Cursor c) {
        if (c != null) {
            try {
                Offer2 o = new Offer2();
                o.setId(c.getString(c.getColumnIndexOrThrow("oid")));
                o.setName(c.getString(c.getColumnIndexOrThrow("name")));
                o.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                o.setPackageName(c.getString(c.getColumnIndexOrThrow("pkg")));
                o.setBonus(c.getInt(c.getColumnIndexOrThrow("bonus")));
                o.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                o.setObjective(c.getInt(c.getColumnIndexOrThrow("obj")));
                o.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                o.setPending(c.getInt(c.getColumnIndexOrThrow("pending")) == 1);

                return o;
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Keys are written without quotes, and unset string fields print as null inside quotes. type
     * and objective are turned back into names through OfferTable. Extras appear between
     * package_name and complete.
     */
    public String toJson() {
        StringBuilder em = new StringBuilder();
        for (String key : extras.keySet()) {
            em.append("\t").append(key).append(" : \"").append(extras.get(key)).append("\",\n");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{\n")
                .append("\t").append("uuid").append(" : \"").append(getId()).append("\",\n")
                .append("\t").append("name").append(" : \"").append(getName()).append("\",\n")
                .append("\t").append("description").append(" : \"").append(getDescription()).append("\",\n")
                .append("\t").append("url").append(" : \"").append(getUrl()).append("\",\n")
                .append("\t").append("icon").append(" : \"").append(getIconUrl()).append("\",\n")
                .append("\t").append("type").append(" : \"").append(OfferTable.formatType(getType())).append("\",\n")
                .append("\t").append("complete_event").append(" : \"").append(OfferTable.formatAction(getObjective())).append("\",\n")
                .append("\t").append("bonus").append(" : ").append(getBonus()).append(",\n")
                .append("\t").append("package_name").append(" : \"").append(getPackageName()).append("\",\n")
                .append(em)
                .append("\t").append("complete").append(" : ").append(isCompleted()).append("\n")
                .append("}");
        return sb.toString();
    }

    public static String toJsonArray(List<Offer2> offers) {
        StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        for (Offer2 offer : offers) {
            builder.append(offer.toJson()).append(",\n");
        }
        if (!offers.isEmpty()) {
            // The two deletions strip the final ",\n". Example: two offers give
            // "[\n{...},\n{...}]", and an empty list gives "[\n]".
            builder.deleteCharAt(builder.length() - 1);
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * A new row always starts with status 0 and pending false, whatever this object holds.
     */
    public void fillInsertValues(ContentValues values) {
        values.put("oid", getId());
        values.put("name", getName());
        values.put("url", getUrl());
        values.put("type", getType());
        values.put("obj", getObjective());
        values.put("bonus", getBonus());
        values.put("pkg", getPackageName());
        values.put("status", 0);
        values.put("pending", false);
    }

    /**
     * oid, status and pending are not written, so an update keeps the row's existing progress
     * values.
     */
    public void fillUpdateValues(ContentValues values) {
        values.put("name", getName());
        values.put("url", getUrl());
        values.put("type", getType());
        values.put("obj", getObjective());
        values.put("bonus", getBonus());
        values.put("pkg", getPackageName());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getObjective() {
        return objective;
    }

    public void setObjective(int objective) {
        this.objective = objective;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPending() {
        return pending;
    }

    private void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public Bitmap icon;

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getRewardText() {
        return rewardText;
    }

    public void setRewardText(String rewardText) {
        this.rewardText = rewardText;
    }

    public Bitmap downIcon;

    public Bitmap getDownIcon() {
        return downIcon;
    }

    public void setDownIcon(Bitmap downIcon) {
        this.downIcon = downIcon;
    }

    public String downIconUrl;

    public String getDownIconUrl() {
        return downIconUrl;
    }

    public void setDownIconUrl(String downIconUrl) {
        this.downIconUrl = downIconUrl;
    }

    /**
     * The bitmap is recycled only if it has not been already, and the reference is cleared in
     * either case. downIcon is not touched.
     */
    public void recycleIcon() {
        if (icon != null && !icon.isRecycled()) {
            icon.recycle();
        }
        icon = null;
    }

    @Override
    public boolean equals(Object o) {
        // Two offers are equal when their ids match. Comparing with a non-Offer2 falls back to
        // identity.
        return o instanceof Offer2 ? ((Offer2) o).getId().equals(getId()) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, with 0 for a null id, so equal offers hash alike.
        return getId() == null ? 0 : getId().hashCode();
    }
}
