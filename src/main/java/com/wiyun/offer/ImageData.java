/*
 * Loads two PNG resources that sit beside this class on the class path, once, when the class is
 * first used, and keeps their bytes in static fields.
 */
package com.wiyun.offer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The banner's art: PNG bytes of the loading icon and of the popup button's background.
 */
class ImageData {

    static final byte[] loadingIcon = read("loading_icon.png");

    static final byte[] buttonBackground = read("button_background.png");

    /**
     * An IOException while reading gives an empty array instead of failing the static
     * initialisation.
     */
    private static byte[] read(String name) {
        InputStream in = ImageData.class.getResourceAsStream(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
