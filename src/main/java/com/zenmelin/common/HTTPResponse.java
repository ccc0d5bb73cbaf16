/*
 * Result of one HTTPClient request: status code, header dates, body stream and any caught
 * exception.
 */
package com.zenmelin.common;

import android.support.annotation.Nullable;

import java.io.InputStream;
import java.util.Date;

public class HTTPResponse {
    @Nullable
    public InputStream content;
    public int responseCode;
    @Nullable
    public Date lastModified;
    @Nullable
    public Date serverTime;
    public Exception exception;

    public byte[] getContent() {
        return Util.getContent(content);
    }
}
