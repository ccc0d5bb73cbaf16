package com.zenmelin.common;

import android.support.annotation.NonNull;

public class SerialWorker extends WorkerThread<Runnable, Object> {

    public SerialWorker(String name, boolean debug_logging, int cache_size, int wait_time, long shutdown_wait_time) {
        super(name, debug_logging, cache_size, wait_time, shutdown_wait_time);
    }

    public SerialWorker(String name, boolean debug_logging) {
        super(name, debug_logging);
    }

    public SerialWorker(String name) {
        super(name);
    }

    /**
     * Runs the task directly on whichever thread calls execute. The extra argument is ignored.
     */
    @Override
    public void execute(@NonNull Runnable obj, Object extra) {
        ((Runnable)obj).run();
    }
}
