/*
 * Describes one request for HTTPClient: the target URL, an optional If-Modified-Since date and
 * caller data that travels with the request to the callback.
 */
package com.zenmelin.common;

import android.support.annotation.Nullable;

import java.net.URL;
import java.util.Date;

public class HTTPRequest {
    @Nullable
    public URL url;
    public Object data;
    public Date ifModifiedSince;
    public String method;


    public HTTPRequest(String url) {
        this(url, null, null);
    }

    public HTTPRequest(String url, Date ifModifiedSince) {
        this(url, ifModifiedSince, null);
    }

    /**
     * A malformed or null URL string leaves url null instead of throwing, and the method starts as
     * GET.
     */
    public HTTPRequest(String url, Date ifModifiedSince, Object data) {
        try {
            this.url = new URL(url);
        } catch (Exception e) {
            this.url = null;
        }
        this.ifModifiedSince = ifModifiedSince;
        this.data = data;
        this.method = "GET";
    }

}
