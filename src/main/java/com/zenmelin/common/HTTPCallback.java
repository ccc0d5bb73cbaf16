/*
 * Receives each finished request with its response from HTTPClient.
 */
package com.zenmelin.common;

public interface HTTPCallback {
    public void gotResponse(final HTTPRequest request, final HTTPResponse response);
}
