/*
 * Runs HTTP requests one after another on the calling thread and reports each through a callback.
 * getURL wraps a single request in a list for getURLs, which first builds a shared User-Agent
 * string and then opens one connection per request with conditional, compression and timeout
 * settings. Each result is a fresh HTTPResponse holding the status code, the header dates and a
 * body stream that may be inflated. Failures are recorded in the response instead of thrown.
 */
package com.zenmelin.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class HTTPClient {
    /**
     * Shared formatter for HTTP dates, fixed to US English so that day and month names do not
     * depend on the device locale.
     */
    public static final DateFormat dateFormat;
    static final String DATE = "Date";
    static final String LAST_MODIFIED_ON = "Last-Modified";
    public static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
    /**
     * User-Agent text built on first use and reused for every later request in the process.
     */
    @Nullable
    static String version = null;

    static {
        dateFormat = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
    }

    @Nullable
    static HTTPClient get() {
        return null;
    }

    Object object;

    void setObject(Object object) {
        this.object = object;
    }

    Object getObject() {
        return object;
    }

    public static void getURL(HTTPRequest req, @Nullable HTTPCallback cb, @NonNull Context ctx) {
        ArrayList<HTTPRequest> requests = new ArrayList<>();
        requests.add(req);
        getURLs(requests, cb, ctx);
    }

    public static void getURLs(@NonNull ArrayList<HTTPRequest> requests, @Nullable HTTPCallback cb, @NonNull Context ctx) {
        if (version == null) {
            // Joins device maker, model and OS release, then package name, version name and
            // version code, with colons; if the package lookup fails, only the device part is
            // kept.
            version = Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE;
            try {
                PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                version += ":" + info.packageName + ":" + info.versionName + ":" + info.versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        for (HTTPRequest req : requests) {
            HttpURLConnection httpConn = null;
            // A new response per request, reset so that a failure before any header is read leaves
            // code 0 and null dates and content.
            HTTPResponse resp = new HTTPResponse();
            resp.content = null;
            resp.responseCode = 0;
            resp.lastModified = null;
            resp.serverTime = null;
            try {
                // A request whose url is null fails here and is reported through the outer catch.
                httpConn = (HttpURLConnection) req.url.openConnection();

                try {
                    if (req.ifModifiedSince != null) {
                        httpConn.setIfModifiedSince(req.ifModifiedSince.getTime());
                    }

                    // Only deflate is offered; HTTP's deflate is the zlib format, header included.
                    httpConn.setRequestProperty("Accept-Encoding", "deflate");
                    httpConn.setRequestProperty("User-Agent", version);

                    httpConn.setRequestMethod(req.method);
                    // A connection attempt gives up after 10 seconds and a stalled read after 30
                    // seconds; either raises an exception handled by the outer catch.
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(30000);
                    httpConn.connect();

                    resp.responseCode = httpConn.getResponseCode();
                    long date;

                    // A missing header yields 0, which becomes the epoch Date rather than null.
                    date = httpConn.getHeaderFieldDate(LAST_MODIFIED_ON, 0);
                    resp.lastModified = new Date(date);

                    date = httpConn.getHeaderFieldDate(DATE, 0);
                    resp.serverTime = new Date(date);

                    // The body stream is handed to the caller unread and still open; for a deflate
                    // response it is wrapped so reads return the inflated bytes.
                    resp.content = httpConn.getInputStream();
                    if ("deflate".equalsIgnoreCase(httpConn.getContentEncoding())) {
                        resp.content = new InflaterInputStream(resp.content, new Inflater());
                    }
                } catch (FileNotFoundException e) {
                    // HttpURLConnection throws this from getInputStream for error statuses; the
                    // code read earlier stays, and content stays null.
                }
            } catch (Exception e) {
                // Any other failure, such as a null url or a timeout, discards a status code
                // already read and keeps the exception for the caller.
                resp.responseCode = 0;
                resp.exception = e;
            } finally {
                // Runs whether or not the request failed, so when cb is given, each request gets
                // exactly one callback.
                if (cb != null) {
                    cb.gotResponse(req, resp);
                }
            }
        }
    }

}
