/*
 * Turns an HTTP response body into results on the Request that asked for it. handleResponse
 * chooses a parser by request.action: 1 for offers, 2 for a bonus result, 3 to 5 for a coin count,
 * 6 for reward config. Any other code leaves the request untouched. A status of 300 or above, any
 * exception while parsing, or a reward config without a bonus method marks the request failed. A
 * failed request then gets a message in result: either localized text or the body's "msg" field.
 * parseJson lets each parser accept a JSON object or a bare array.
 */
package com.wiyun.offer.event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wiyun.offer.locale.Strings;
import com.wiyun.offer.model.BonusResult;
import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.model.RewardConfig;

public class ResponseParser {

    // a top-level array is wrapped into an object under "items"
    private static JSONObject parseJson(String body) throws JSONException {
        // Example: "[{...}]" becomes {"items":[{...}]}, which is how parseOffers reads a bare list
        // of offers.
        if (body.startsWith("[")) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"").append("items").append("\":");
            sb.append(body);
            sb.append('}');
            return new JSONObject(sb.toString());
        } else {
            return new JSONObject(body);
        }
    }

    public static void handleResponse(String body, Request request) {
        try {
            if (request.statusCode < 300) {
                switch (request.action) {
                case 1:
                    parseOffers(body, request);
                    break;
                case 2:
                    parseBonusResult(body, request);
                    break;
                case 3:
                    parseCoinQuery(body, request);
                    break;
                case 4:
                    parseCoins(body, request);
                    break;
                case 5:
                    parseCoinUpdate(body, request);
                    break;
                case 6:
                    parseRewardConfig(body, request);
                    break;
                }
            } else {
                // The raw body is kept so the failure branch below can pull a message out of it.
                request.result = body;
                request.failed = true;
            }
        } catch (Exception e) {
            // Malformed JSON, a null body, or a non-object array element all end here as a
            // failure.
            request.failed = true;
        }

        if (request.failed) {
            // A null result means parsing failed on a 2xx response. In that case, or on status
            // 500, the message comes from Strings.get(0). Otherwise result holds the error body
            // and is replaced by its "msg" field ("" if absent). If the body is not JSON, result
            // keeps the raw text. Example: status 404 with body {"msg":"x"} gives "x".
            if (request.result == null || request.statusCode == 500) {
                request.result = Strings.get(0);
            } else {
                try {
                    JSONObject json = parseJson(body);
                    request.result = json.optString("msg");
                } catch (JSONException e) {
                }
            }
        }
    }

    private static void parseCoins(String body, Request request) throws JSONException {
        JSONObject json = parseJson(body);
        // optInt yields 0 when "coins" is missing or not numeric, so that case reads as zero
        // coins, not a failure.
        request.coins = json.optInt("coins");
    }

    private static void parseCoinUpdate(String body, Request request) throws JSONException {
        JSONObject json = parseJson(body);
        request.coins = json.optInt("coins");
    }

    private static void parseOffers(String body, Request request) throws JSONException {
        JSONObject json = parseJson(body);
        // A missing "items" gives an empty list rather than a failure. Elements that Offer2.parse
        // rejects are dropped silently.
        JSONArray offers = json.optJSONArray("items");
        List<Offer2> models = new ArrayList<Offer2>();
        if (offers != null) {
            int count = offers.length();

            for (int i = 0; i < count; i++) {
                JSONObject item = offers.getJSONObject(i);
                Offer2 offer = Offer2.parse(item);
                if (offer != null) {
                    models.add(offer);
                }
            }
        }
        request.result = models;
    }

    private static void parseCoinQuery(String body, Request request) throws JSONException {
        JSONObject json = parseJson(body);
        request.coins = json.optInt("coins");
    }

    private static void parseRewardConfig(String body, Request request) throws JSONException {
        JSONObject json = parseJson(body);
        RewardConfig c = RewardConfig.parse(json);
        // Failing here without setting result makes the failure branch use the localized default
        // message.
        if (c == null) {
            request.failed = true;
        } else {
            request.result = c;
        }
    }

    private static void parseBonusResult(String body, Request request) throws JSONException {
        JSONObject json = parseJson(body);
        // BonusResult.parse always returns an object, so there is no failure check.
        BonusResult r = BonusResult.parse(json);

        request.result = r;
    }
}
