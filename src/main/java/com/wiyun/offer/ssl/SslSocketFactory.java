/*
 * The cast on null picks the truststore constructor. That constructor throws checked exceptions,
 * so callers must handle Exception.
 */
package com.wiyun.offer.ssl;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory, trusting what the system trusts.
 */
public class SslSocketFactory extends SSLSocketFactory {

    public SslSocketFactory() throws Exception {
        super((KeyStore) null);
    }
}
