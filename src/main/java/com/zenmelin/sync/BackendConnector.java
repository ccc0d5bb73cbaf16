package com.zenmelin.sync;

import android.os.Handler;

/**
 * Receives sync data per prefix. Implementations that write to disk expose their owning thread
 * through operatesOn().
 */
public interface BackendConnector {
    /**
     * Delete an entry that can also be partially received.
     */
    void removeEntry(Sync.EntryMeta meta);

    /**
     * Update an entry, has everything the same as removeEntry.
     */
    void updateEntry(final Sync.EntryMeta meta, final Sync.Entry entry);

    /**
     * Give status of prefix, like an update message.
     */
    void currentState(String prefix, Sync.CurrentState state, int commitTime);

    /**
     * The types different to entries that can be received can be entered here.
     */
    void datatypeInfo(String type, String info);

    /**
     * Can't accept data anymore.
     */
    void stop();

    /**
     * Start accepting data again.
     */
    void start();

    /**
     * Called when connector is no longer working, there's no need to do a call to stop() at this time.
     */
    void destroy();

    /**
     * If connector needs to commit something to disk, its owner thread is returned here
     */
    Handler operatesOn();

    /**
     * Will be called when all data until the current moment has been transferred.
     */
    void onStable();
}
