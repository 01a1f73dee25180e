/*
 * Looks up an id resource by name in the host app's package at run time. getIdentifier returns 0
 * when no such id exists.
 */
package com.wiyun.offer;

import android.content.Context;

class Res {

    /**
     * The id of that name in the app's package.
     */
    static int getResId(String name) {
        Context context = WiOffer.getContext();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
