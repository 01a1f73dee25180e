package com.wiyun.offer.util;

import com.wiyun.offer.ImageUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests: the request signature, cache names and the 16-byte TEA key.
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
}
