/*
 * Checks, on debuggable builds only, whether the APK at a given URL has changed since this app was
 * last installed or updated, and if so shows a dialog that opens that URL. checkNewVersion reads
 * the install time on the calling thread and runs the HTTP request on a new thread named
 * AutoUpdate. It posts to the main looper only when the answer is 200 with a Last-Modified later
 * than the install time. offer then builds the dialog there, because dialogs must be shown from
 * the UI thread.
 */
package com.zenmelin.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.zenmelin.common.HTTPCallback;
import com.zenmelin.common.HTTPClient;
import com.zenmelin.common.HTTPRequest;
import com.zenmelin.common.HTTPResponse;
import com.zenmelin.common.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Update check for internal builds: asks the APK's URL whether it changed since this version was
 * installed, and offers the newer APK. Release builds never ask.
 */
public class AutoUpdate {
    public static void checkNewVersion(final Activity activity, final String apkUrl) {
        if (!MainApplication.isInternal(activity))
            return;
        final Date installed;
        try {
            // The time of the last install or update, in milliseconds, is handed to the request
            // and is also what the response's lastModified is compared with below.
            installed = new Date(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            // The package looked up is this app's own; if it cannot be found, the check is simply
            // skipped.
            return;
        }
        // Created here so that the later post reaches the main looper, whichever thread delivers
        // the HTTP callback.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HTTPClient.getURL(new HTTPRequest(apkUrl, installed), new HTTPCallback() {
                    @Override
                    public void gotResponse(HTTPRequest request, HTTPResponse response) {
                        // The body is never read, since only the status and headers matter, so the
                        // stream is closed at once and a failure to close is ignored.
                        try {
                            if (response.content != null)
                                response.content.close();
                        } catch (IOException ignored) {
                        }
                        // Any other status, such as 304 or an error, shows nothing. For example,
                        // with the install at 10:00 and the server's lastModified at 11:00, the
                        // dialog is offered; with both at 10:00 it is not.
                        if (response.responseCode == HttpURLConnection.HTTP_OK && response.lastModified.after(installed)) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    offer(activity, apkUrl);
                                }
                            });
                        }
                    }
                }, activity);
            }
        }, "AutoUpdate").start();
    }

    static void offer(final Activity activity, final String apkUrl) {
        // The activity may have finished while the request ran, and a dialog cannot be attached to
        // it then.
        if (activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_available)
                .setMessage(R.string.update_available_explanation)
                .setPositiveButton(R.string.update_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW on the APK URL hands the download to whichever app handles
                        // that URL.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
