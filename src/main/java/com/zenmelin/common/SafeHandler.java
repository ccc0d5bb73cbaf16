/*
 * Handler whose message dispatch catches any Exception thrown by a callback, prints its stack
 * trace and passes it to one process-wide ExceptionHandler if one is set; Errors still propagate.
 */
package com.zenmelin.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SafeHandler extends Handler {
    static ExceptionHandler handler;

    public interface ExceptionHandler {
        void handle(Exception e);
    }

    public SafeHandler(Looper looper) {
        super(looper);
    }

    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e1) {
            e1.printStackTrace();
            if (handler != null)
                handler.handle(e1);
        }
    }

    /**
     * Replaces the single static handler shared by every SafeHandler; passing null stops
     * forwarding.
     */
    public static void setExceptionHandler(ExceptionHandler h) {
        handler = h;
    }
}
