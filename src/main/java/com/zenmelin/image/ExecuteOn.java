package com.zenmelin.image;

/**
 * A task for a WorkerThread, run with the worker's own local state.
 */
public abstract class ExecuteOn<L> {
    public abstract void execute(L local);
}
