/*
 * A FrameLayout with no added behaviour, built only from an Activity.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The layer over the activity that holds the banner's popup.
 */
class PopupLayout extends FrameLayout {

    PopupLayout(Activity activity) {
        super(activity);
    }
}
