/*
 * Builds the popup background in code; each call returns a new GradientDrawable, so one caller's
 * changes do not reach another.
 */
package com.wiyun.offer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

class DrawableUtil {

    /**
     * The popup's background: a dark grey rounded rectangle.
     */
    static Drawable createBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xF0303030);
        // The radius is in pixels, not density-independent units.
        background.setCornerRadius(6);
        return background;
    }
}
