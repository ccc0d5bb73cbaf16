package com.zenmelin.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.acra.ACRA;
import org.acra.config.ConfigurationBuilder;

/**
 * Application base: sets up crash reporting before anything else runs.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this, new ConfigurationBuilder(this));
        crashReportingCreated();
    }

    /**
     * Called once crash reporting is in place.
     */
    public void crashReportingCreated() {
    }

    /**
     * Reports the exception silently: the app keeps running.
     */
    public static void handleException(Throwable e) {
        ACRA.getErrorReporter().handleSilentException(e);
    }

    public static void handleException(Throwable e, String message) {
        handleException(new RuntimeException(message, e));
    }

    /**
     * An internal build is a debuggable one; a release build is not.
     */
    public static boolean isInternal(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
