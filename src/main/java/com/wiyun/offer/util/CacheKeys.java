/*
 * Computes MD5 digests of strings, byte arrays and files, each returned as the raw 16-byte digest.
 * Strings are first turned into UTF-8 bytes by ImageUtil.toUtf8Bytes, so equal text always gives
 * an equal key. A missing MD5 algorithm becomes an IllegalStateException, since every Java
 * platform must supply MD5.
 */
package com.wiyun.offer.util;

import com.wiyun.offer.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests: the request signature, cache names, the 16-byte TEA key and downloaded apks.
 */
public class CacheKeys {

    public static byte[] hashString(String s) {
        return hashBytes(ImageUtil.toUtf8Bytes(s));
    }

    public static byte[] hashBytes(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file is read a block at a time, not whole.
     */
    public static byte[] hashFile(File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[1024 * 4];
                // Only the first read bytes of the buffer go into the digest, since the last block
                // is usually short.
                for (int read; (read = in.read(buf)) != -1; ) {
                    md.update(buf, 0, read);
                }
            } finally {
                // Closed in finally, so an IOException during the read still releases the file
                // before it propagates.
                in.close();
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
