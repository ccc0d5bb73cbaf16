package com.zenmelin.sync;

import android.os.Handler;

import java.util.List;

/**
 * The two commitedEntry overloads differ in use. The six-argument form confirms the pending
 * update of one entry; the two-argument form confirms the pending removal of one entry. Both
 * match the pending row by the modTime that was sent (oldModTime).
 */
public interface InterfaceForBackend {
    /**
     * Remove a single entry, this removal belongs in the backend. Do not delete the entry file, or the log, it'll be done later.
     */
    void removeEntryReceived(String path);
    /**
     * Update a single entry, this action will be replicated to peers in the network.
     * It is up to the backend to filter out same data from peers.
     */
    void updateEntryReceived(Sync.Entry entry);

    /**
     * This will send a message to all peers about the current state of a specific prefix type,
     * It should never be send to all to each other, only one is needed, others should remain silent until the peer needs information.
     */
    void requestCurrentState(String prefix, BackendConnector backend);

    /**
     * The synchronisation has started
     */
    void addPrefix(String prefix, List<String> types, BackendConnector backend);

    /**
     * Called when can't sync anymore.
     */
    void removePrefix(String prefix, BackendConnector backend);

    /**
     * This information was not before sent to you, so keep a record of this perspective the next state message.
     */
    void commitedEntry(String id, String type, int oldModTime, int modTime, int commitTime, int hash);

    /**
     * Called by the sync to the backend with a complex batch of entries.
     * These entries should be committed to the disk before returning.
     * This is called when the backendsync wants to commit multiple entries at once.
     * These are guaranteed to be consecutive, starting on commitTime+1
     */
    void commitedEntry(String id, int oldModTime);

    /**
     * This function will always be called when the current commit time changes in the Sync logfile.
     */
    void updatedCommitTime(String prefix, int commitTime);

    Handler operatesOn();

    void onStable();
}
