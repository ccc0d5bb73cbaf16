/*
 * Holds one process-wide exception handler that the inline set and value observers call from
 * onError.
 */
package com.zenmelin.rx;

public class RxInlineObserver {

    static ExceptionHandler handler = null;

    public static void setExceptionHandler(ExceptionHandler handler) {
        RxInlineObserver.handler = handler;
    }

    public interface ExceptionHandler {
        void handle(Throwable t);
    }
}
