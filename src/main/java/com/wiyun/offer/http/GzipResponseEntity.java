/*
 * Wraps an HTTP entity whose body is gzip-compressed, so readers get plain bytes. Each getContent
 * call opens a new GZIPInputStream over the wrapped stream. The length is reported as -1
 * (unknown), since the unzipped size is not known until the body is read.
 */
package com.wiyun.offer.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * A gzip-encoded response whose content is read unzipped.
 */
public class GzipResponseEntity extends HttpEntityWrapper {

    public GzipResponseEntity(HttpEntity entity) {
        super(entity);
    }

    @Override
    public InputStream getContent() throws IOException {
        return new GZIPInputStream(wrappedEntity.getContent());
    }

    @Override
    public long getContentLength() {
        return -1;
    }
}
