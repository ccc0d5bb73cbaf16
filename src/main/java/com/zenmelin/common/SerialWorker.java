/*
 * WorkerThread whose tasks are Runnables, each run directly by execute with the extra argument
 * ignored; thread count, priority, stack size and start behaviour are passed to WorkerThread
 * unchanged.
 */
package com.zenmelin.common;

import android.support.annotation.NonNull;

public class SerialWorker extends WorkerThread<Runnable, Object> {

    public SerialWorker(String name, boolean autostart, int workers, int priority, long stackSize) {
        super(name, autostart, workers, priority, stackSize);
    }

    public SerialWorker(String name, boolean autostart) {
        super(name, autostart);
    }

    public SerialWorker(String name) {
        super(name);
    }

    @Override
    public void execute(@NonNull Runnable task, Object extra) {
        task.run();
    }
}
