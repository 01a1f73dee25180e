/*
 * Looks up UI text by index: the Chinese table when the default locale's language is zh, otherwise
 * the default table.
 */
package com.wiyun.offer.locale;

import java.util.Locale;

public class Strings {

    public static final String get(int key) {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        if ("zh".equalsIgnoreCase(language)) {
            return ChineseStrings.TEXTS[key];
        } else {
            return DefaultStrings.TEXTS[key];
        }
    }
}
