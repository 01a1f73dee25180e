/*
 * Carries one request's inputs (action, params) and its outcome (statusCode, failed, result,
 * coins), plus the active flag that stops dispatch.
 */
package com.wiyun.offer.event;

public class Request {

    public boolean active = true;
    public Object result;
    public int action;
    public boolean failed;
    public int statusCode;
    public int coins;
    public String[] params;

    // params holds alternating key/value pairs
    public String getParam(String key) {
        if (params == null) {
            return null;
        }
        // The length - 1 bound ignores a trailing key with no value. The first match wins:
        // {"a","1","a","2"} gives "1" for "a".
        for (int i = 0; i < params.length - 1; i += 2) {
            if (params[i].equals(key)) {
                return params[i + 1];
            }
        }
        return null;
    }
}
