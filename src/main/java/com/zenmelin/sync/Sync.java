/*
 * Keeps a local SQLite store of synced entries and connects app-side subscribers with one or more
 * backend connectors. Local writes are queued as put, delete or merge actions. A flush applies
 * them in one transaction on a dedicated data thread. Each resulting update then goes to the
 * subscribers whose datasource prefix covers the entry id, and to each linked backend that
 * registered a matching prefix and type. Backends report committed, received or removed entries
 * through the InterfaceForBackend callbacks. These callbacks collect inside one open transaction
 * until onStable commits it and dispatches the updates. Starting and stopping are
 * reference-counted through onStart and onStop, and each backend is started or stopped on its own
 * handler.
 */
package com.zenmelin.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zenmelin.app.MainApplication;
import com.zenmelin.common.SafeHandler;
import com.zenmelin.common.Util;
import com.zenmelin.hash.Hash;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxSetObserver;
import com.zenmelin.rx.RxSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A single instance per process is obtained through from(), which builds it from the application
 * context.
 */
@SuppressWarnings("WeakerAccess")
public class Sync implements InterfaceForBackend {
    private static final String TAG = "Sync";
    private static final boolean DEBUG_WIRE = false;
    private static final boolean DEBUG = false;
    static final public int HASH_LENGTH = 4;
    private static Sync singleton = null;
    public String getUserAgent() { return userAgent; }
    /**
     * Returns the data thread's handler, so link, unlink and addTypeVersion post their work to the
     * same thread that does the database work.
     */
    public Handler operatesOn() {
        return dataHandler;
    }
    /**
     * Set by addTypeVersion while started and cleared by the task that onStable posts, which then
     * calls onPause followed by onResume.
     */
    boolean doRestart = false;

    /**
     * A non-null entries list means a backend transaction is open. The first backend callback
     * after an onStable begins the transaction, later callbacks join it, and onStable ends it and
     * sets entries back to null.
     */
    private void ensureTransaction() {
        if (entries == null) {
            syncDbWritable.beginTransaction();
            entries = new ArrayList<>();
        }
    }

    /**
     * Returns without recording anything when no pending entry exists for id, or when the
     * database reports it could not apply the commit. Only a successful commit is dispatched. The
     * old values are read before the database call changes them.
     */
    public void commitedEntry(String id, String type, int oldModTime, int modTime, int commitTime, int hash) {
        ensureTransaction();
        Sync.Entry oldEntry = syncDb.getCommitEntry(syncDbWritable, id);
        if (oldEntry == null) return;
        if (!syncDb.commitedEntry(syncDbWritable, id, hash, type, modTime, commitTime, oldModTime)) return;
        // The pending entry is recorded as the new value. The old value is metadata with the same
        // id, type and local hash but the modTime and commitTime passed in by the backend.
        entries.add(new Sync.EntryUpdate(oldEntry,
            new Sync.EntryMeta(oldEntry.id, oldEntry.type, oldEntry.localHash, modTime, commitTime)
        ));
    }
    /**
     * Drops the pending row matched by id and oldModTime without recording an update, so
     * subscribers receive no event for it.
     */
    public void commitedEntry(String id, int oldModTime) {
        ensureTransaction();
        syncDb.removeCommitEntry(syncDbWritable, id, oldModTime);
    }
    /**
     * Stores the received entry as the new state row. It records the entry against the metadata
     * the state table held before the write, so subscribers can compare the two.
     */
    public void updateEntryReceived(Sync.Entry entry) {
        ensureTransaction();
        Sync.EntryMeta old;
        old = syncDb.getStateEntryMeta(syncDbWritable, entry.id);
        syncDb.updateStateEntry(
            syncDbWritable, entry.id, entry.type, entry.payload, entry.localHash,
            entry.modTime, entry.commitTime
        );
        entries.add(new Sync.EntryUpdate(entry, old));
    }
    /**
     * The update has a null new entry, which dispatchInternal turns into a delete event. If old is
     * null, the update carries no id and dispatchInternal skips it.
     */
    public void removeEntryReceived(String id) {
        ensureTransaction();
        EntryMeta old = syncDb.getStateEntryMeta(syncDbWritable, id);
        syncDb.eraseStateEntry(syncDbWritable, id);
        entries.add(new EntryUpdate(null, old));
    }
    /**
     * Updates reported by backends since the last onStable. The list is non-null only while their
     * transaction is open.
     */
    ArrayList<EntryUpdate> entries;

    public void onStable() {
        // The updates are dispatched with isLocal false, so entries that came from a backend are
        // not queued back onto any backend's commit list. An IllegalStateException from ending the
        // transaction is only printed, and the dispatch still runs.
        if (entries != null) {
            try {
                syncDbWritable.setTransactionSuccessful();
                syncDbWritable.endTransaction();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
            Log.i(TAG, "dispatching entries to subscribers");
            dispatchStable(dispatchInternal(entries,false, null));
            entries = null;
        }
        // The restart check is posted rather than run inline, so it runs after the current
        // data-thread task finishes.
        dataHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started && doRestart) {
                    doRestart = false;
                    Sync.this.onPause();
                    Sync.this.onResume();
                }
            }
        });
    }

    /**
     * should run on datahandler, if committime is used
     * @param id - the prefix+datasource for which to get the current state
     */
    public void requestCurrentState(String id, BackendConnector backend) {
        // Only a prefix this backend registered earlier through addPrefix gets an answer.
        // Otherwise the method returns without calling the backend.
        BackendInfo info = backends.get(backend);
        if (info == null) return;
        Set<String> types = info.prefixes.get(id);
        if (types == null) return;
        final CurrentState currentState = new CurrentState();
        // The LIKE pattern matches ids that begin with the prefix followed by a slash. For
        // example, prefix "a/b" matches "a/b/c" but not "a/bc".
        Cursor cursor = syncDbWritable.rawQuery("SELECT state_id,mtime,committime,hash,type,payload FROM state v WHERE state_id LIKE ? || '/%'", new String[] {id});
        while (cursor.moveToNext()) {
            String type = cursor.getString(4);
            // Rows are skipped when their type has no registered conversion in typeVersions or was
            // not requested for this prefix.
            if (!typeVersions.containsKey(type)) {
                continue;
            }
            if (!types.contains(type)) continue;
            String cid = cursor.getString(0);
            int modTime = cursor.getInt(1);
            int commitTime = cursor.getInt(2);
            cursor.getBlob(5);
            int hash = cursor.getInt(3);
            // If several rows share an id, the first one read is kept.
            if (currentState.contains(cid)) continue;
            currentState.add(cid, modTime, type, hash, commitTime);
        }
        cursor.close();
        // The commit time is read on this thread and captured with the snapshot, so the backend
        // gets both values together.
        final int committime = syncDb.getPrefixCommitTime(syncDbWritable, id);
        // The snapshot is delivered on the backend's own handler and followed by onStable.
        backend.operatesOn().post(new Runnable() {
            @Override
            public void run() {
                backend.currentState(id, currentState, committime);
                backend.onStable();
            }
        });
    }

    /**
     * Registers which types a backend wants under a prefix, then replays every pending local
     * change under that prefix to the backend.
     */
    public void addPrefix(final String id, final List<String> requestedTypes, final BackendConnector backend) {
        ArrayList<String> registeredTypes;
        synchronized (typeVersions) {
            // Runs under the typeVersions lock because addTypeVersion may change the map from
            // another thread. Requested types without a conversion are dropped. For example, a
            // request for ["note","tag"] with only "note" registered stores {"note"}.
            registeredTypes = Util.filter(requestedTypes, new Util.FilterFunction<String>() {
                @Override
                public boolean filter(String value) {
                    return typeVersions.get(value) != null;
                }
            });
        }
        final Set<String> types = new HashSet<>(registeredTypes);
        BackendInfo info = backends.get(backend);
        // If the backend has not been linked, the prefix is not recorded, but the pending entries
        // below are still replayed to it.
        if (info != null) {
            info.prefixes.put(id, types);
        }
        final ArrayList<Entry> commitList = new ArrayList<>();
        Cursor cursor = syncDbWritable.rawQuery("SELECT commit_id,type,mtime,hash,payload FROM pending v WHERE commit_id LIKE ? || '/%'", new String[]{id});
        while (cursor.moveToNext()) {
            String type = cursor.getString(1);
            // A row with a null type is a pending delete, and it passes the filter whatever types
            // were requested.
            if (type != null && !types.contains(type)) continue;
            String cid = cursor.getString(0);
            int modTime = cursor.getInt(2);
            int hash = cursor.getInt(3);
            // A null payload marks a pending delete. Pending rows have no commit time, so 0 is
            // used.
            byte[] payload = cursor.isNull(4) ? null : cursor.getBlob(4);
            commitList.add(new Entry(cid, type, Store.DEFAULT, payload, hash, modTime, 0));
        }
        cursor.close();
        // On the backend's thread, the version of each type is sent first. Each pending entry then
        // follows, as an update with no old value or as a removal, and onStable comes last.
        backend.operatesOn().post(new Runnable() {
            @Override
            public void run() {
                synchronized (typeVersions) {
                    for (String t : types) {
                        Sync.TypeConversion tc = typeVersions.get(t);
                        if (tc != null) {
                            backend.datatypeInfo(t, tc.expectedVersion());
                        }
                    }
                }
                for (Entry e : commitList) {
                    if (e.payload != null) {
                        backend.updateEntry(null, e);
                    } else {
                        backend.removeEntry(new EntryMeta(e.id, e.type, e.localHash, e.modTime, e.commitTime));
                    }
                }
                backend.onStable();
            }
        });
    }

    /**
     * After this call, local changes under id are no longer queued for this backend. The backend
     * itself is not told.
     */
    public void removePrefix(String id, BackendConnector backend) {
        BackendInfo info = backends.get(backend);
        if (info != null) {
            info.prefixes.remove(id);
        }
    }

    public void updatedCommitTime(String id, int committime) {
        syncDb.setCommitTime(syncDbWritable, id, committime);
    }

    /**
     * Joins the segments with '/' and rejects any segment that already contains '/', so parseId
     * recovers the same segments. For example, makeId("a","b") gives "a/b".
     */
    public static String makeId(String... path) {
        for (String s : path) {
            if (s.contains("/")) {
                throw new IllegalArgumentException("IDs may not contain '/'");
            }
        }
        return TextUtils.join("/", path);
    }

    /**
     * Repeats indexOf, starting one past the previous match. For example, "a/b/c" with '/' returns
     * 2, and an empty string returns 0.
     */
    public static int count(String s, char ch) {
        int count = 0;
        int i = -1;
        do {
            i++;
            i = s.indexOf(ch, i);
            if (i == -1) return count;
            count++;
        } while (true);
    }

    /**
     * Allocates one slot more than the number of slashes and fills the slots left to right. For
     * example, "a//b" gives ["a","","b"], "" gives [""], and "a/" gives ["a",""].
     */
    public static String[] parseId(String s) {
        String[] ret = new String[count(s,'/') + 1];
        int start = 0;
        int i = 0;
        do {
            int end = s.indexOf('/', start);
            if (end == -1) {
                ret[i] = s.substring(start);
                return ret;
            }
            ret[i] = s.substring(start, end);
            start = end + 1;
            i++;
        } while (true);
    }

    private String userAgent;
    /**
     * Runs on the data thread in its own transaction. The updates are dispatched with isLocal
     * false, so subscribers see them but no backend commit list does.
     */
    public void eraseLocally(final String id) {
        dataHandler.post(new Runnable() {
            @Override
            public void run() {
                syncDbWritable.beginTransaction();
                ArrayList<EntryUpdate> entries = syncDb.eraseLocally(syncDbWritable, id);
                syncDbWritable.setTransactionSuccessful();
                syncDbWritable.endTransaction();
                dispatchStable(dispatchInternal(entries, false, null));
            }
        });
    }

    /**
     * Hashes the bytes with Hash.xxhash32, using seed 0.
     */
    public static int hash(byte[] data) {
        return Hash.xxhash32(data, 0);
    }

    /**
     * Splits id lazily and caches the segments in ids on the first call to getIds.
     */
    public static class EntryId {
        public String id;
        public String type;
        private String[]ids;
        public EntryId(String id, String type) {
            this.id = id;
            this.type = type;
        }
        public String[]getIds() {
            if (ids == null) ids = Sync.parseId(id);
            return ids;
        }
        /**
         * Returns the final path segment. For example, "a/b/c" gives "c".
         */
        public String getLastId() {
            String[]ids = getIds();
            if (ids.length > 0) return ids[ids.length-1];
            return null;
        }
    }

    public enum Store {
        DEFAULT,
        FILE};
    /**
     * modTime and commitTime are Unix times in seconds, stored as int. Pending rows read back with
     * a commitTime of 0.
     */
    public static class Entry extends EntryId implements Cloneable {
        public Store store;
        public byte[] payload;
        public int localHash;
        public int modTime;
        public int commitTime;
        public static final int ONLY_ON_CLIENT = 0;
        public static final int CURRENT_TIME = -1;

        public Entry(String id, String type, Store store, byte[] payload, int localHash, int modTime, int commitTime) {
            super(id, type);
            // CURRENT_TIME is replaced by the current time in seconds, truncated to int.
            if (modTime == CURRENT_TIME) {
                modTime = (int) (System.currentTimeMillis()/1000);
            }
            this.store = store;
            this.payload = payload;
            this.localHash = localHash;
            this.modTime = modTime;
            this.commitTime = commitTime;
        }

        /**
         * Returns null unless the entry is stored as a file. Slashes in id become subdirectories
         * under the app's files directory, and the parents are created. For example, id "a/b" with
         * type "txt" gives files/a/b.txt.
         */
        public File getLocation(Context cxt) {
            if (store != Store.FILE) return null;
            File ret = new File(cxt.getFilesDir(), id + "." + type);
            ret.getParentFile().mkdirs();
            return ret;
        }

        /**
         * Object.clone makes a shallow copy, so the clone and the original share the same payload
         * array.
         */
        @Override
        public Entry clone() {
            try {
                return (Entry) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * The returned conversion reports the given version and returns data unchanged, whatever
     * fromVersion is.
     */
    public static TypeConversion noConversion(final String version) {
        return new TypeConversion() {
            @Override
            public final String expectedVersion() {
                return version;
            }

            @Override
            public final String convert(String data, String fromVersion) {
                return data;
            }
        };
    }

    /**
     * expectedVersion is the value passed to backends through datatypeInfo when a prefix is added.
     */
    public interface TypeConversion {
        String expectedVersion();
        String convert(String data, String fromVersion);
    }

    public interface ConnectionListener {
        void isOffline(BackendConnector backend);
        void isOnline(BackendConnector backend);
    }

    /**
     * The new listener is first told the current state: every offline backend, then every online
     * one.
     */
    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
        for (BackendConnector b: offlineConnections) {
            listener.isOffline(b);
        }
        for (BackendConnector b: onlineConnections) {
            listener.isOnline(b);
        }
    }
    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void isOffline(BackendConnector backend) {
        // The backend is removed from both lists before it is appended, so it appears in exactly
        // one list and at the end.
        offlineConnections.remove(backend);
        onlineConnections.remove(backend);
        offlineConnections.add(backend);
        for (ConnectionListener l: connectionListeners) {
            l.isOffline(backend);
        }
    }

    public void isOnline(BackendConnector backend) {
        offlineConnections.remove(backend);
        onlineConnections.remove(backend);
        onlineConnections.add(backend);
        for (ConnectionListener l: connectionListeners) {
            l.isOnline(backend);
        }
    }

    /**
     * prefixes maps each registered prefix to its allowed types. commitList collects local updates
     * routed to this backend until dispatchStable takes them.
     */
    static class BackendInfo {
        Map<String,Set<String>> prefixes;
        ArrayList<Sync.EntryUpdate> commitList;
        BackendInfo() {
            prefixes = new HashMap<>();
            commitList = new ArrayList<>();
        }
    }
    ArrayList<ConnectionListener> connectionListeners = new ArrayList<>();
    ArrayList<BackendConnector> offlineConnections = new ArrayList<>();
    ArrayList<BackendConnector> onlineConnections = new ArrayList<>();
    Map<BackendConnector,BackendInfo> backends = new HashMap<>();
    /**
     * Keyed by the datasource prefix given to subscribe. New subscribers are inserted at the front
     * of each list.
     */
    Map<String, ArrayList<RxSubscriber<RxSetObserver<Entry,Sync.EntryId>>>> contentUpdateSubscriptions = new HashMap<>();

    /**
     * Registered type conversions, keyed by type. Reads and writes that can come from other
     * threads hold its monitor.
     */
    Map<String, TypeConversion> typeVersions = new HashMap<>();

    /**
     * Registers the backend on the data thread, and linking again is harmless. If sync is already
     * started, the backend is started on its own handler and then sent onStable.
     */
    public void link(final BackendConnector backend) {
        operatesOn().post(new Runnable() {
            @Override
            public void run() {
                BackendInfo info = backends.get(backend);
                if (info == null) {
                    info = new BackendInfo();
                    backends.put(backend, info);
                }
                if (started) {
                    backend.operatesOn().post(new Runnable() {
                        @Override
                        public void run() {
                            backend.start();
                            backend.onStable();
                        }
                    });
                }
            }
        });
    }

    /**
     * A started backend gets stop and onStable posted to its handler, and it is removed from the
     * map in the same data-thread task.
     */
    public void unlink(final BackendConnector backend) {
        operatesOn().post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    backend.operatesOn().post(new Runnable() {
                        @Override
                        public void run() {
                            backend.stop();
                            backend.onStable();
                        }
                    });
                }
                backends.remove(backend);
            }
        });
    }

    /**
     * Changed only inside tasks on the data thread, by onStart and onStop.
     */
    boolean started = false;
    /**
     * onStart calls minus onStop calls. Only the change from 0 to 1 starts the backends, and only
     * the change back to 0 stops them.
     */
    private int activeCount = 0;

    /**
     * The first conversion registered for a type wins, and later calls for that type return at
     * once. When a new type arrives while started, a restart is flagged and carried out after the
     * next onStable. Returns this so calls can be chained.
     */
    public Sync addTypeVersion(String type, TypeConversion tc) {
        synchronized (typeVersions) {
            if (typeVersions.containsKey(type)) return this;
            typeVersions.put(type, tc);
        }
        operatesOn().post(new Runnable() {
            @Override
            public void run() {

            }
        });
        operatesOn().post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    doRestart = true;
                }
            }
        });
        return this;
    }

    public void onResume(){
    }
    public void onPause(){
    }
    public void tick() {}

    public Context getContext() {
        return cxt;
    }

    public Handler getDataHandler() {
        return dataHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    private Sync(Context cxt) {
        try {
            PackageInfo pi = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
            // Builds the agent string as
            // package:versionName:versionCode/manufacturer:model:release:sdk. If any part fails,
            // the empty string is used.
            userAgent = pi.packageName + ":" + pi.versionName + ":" + pi.versionCode + "/" +
                Build.MANUFACTURER + ":" + Build.MODEL + ":"+ Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT;
        } catch (Exception e) {
            userAgent = "";
        }
        this.cxt = cxt;
        syncDb = SyncDatabase.get(cxt);
        // One HandlerThread runs every database task in order, so tasks posted later see the
        // writes of earlier ones.
        HandlerThread dataThread = new HandlerThread("SyncDb");
        dataThread.start();
        dataHandler = new SafeHandler(dataThread.getLooper());
        // The writable database is opened by the first task on the data thread, so the field stays
        // null until that task has run.
        dataHandler.post(new Runnable() {
            @Override
            public void run() {
                syncDbWritable = syncDb.getWritableDatabase();
            }
        });
        mainHandler = new Handler(cxt.getMainLooper());

    }

    /**
     * A snapshot that maps each entry id to its modTime, type, hash and commitTime. add and merge
     * overwrite any existing state for an id.
     */
    public static class CurrentState {
        Map<String,State> map;
        public CurrentState() {
            map = new HashMap<>();
        }

        public class State {
            State(int m, String t, int h, int c) {
                commitTime = c;
                modTime = m;
                type = t;
                hash = h;
            }
            int commitTime;
            int modTime;
            String type;
            int hash;
        }

        public void add(String remoteId, int modTime, String type, int hash, int commitTime) {
            this.map.put(remoteId, new State(modTime, type, hash, commitTime));
        }

        public void remove(EntryMeta entry) {
            map.remove(entry.id);
        }
        public void remove(String id) {
            map.remove(id);
        }
        public boolean contains(String id) {
            return map.containsKey(id);
        }
        public void merge(CurrentState cs) {
            for (Map.Entry<String,State>stateEntry: cs.map.entrySet()) {
                map.put(stateEntry.getKey(), stateEntry.getValue());
            }
        }
        public void clear() {
            map.clear();
        }
    }

    /**
     * run applies the action to the database inside the transaction of dispatchToDb.
     * getUpdateEntry is called afterwards and reports the old metadata that run captured.
     */
    public interface Action extends Runnable {
        public String getId();
        public EntryUpdate getUpdateEntry();
    }
    public class ActionPut implements Action {
        Sync.Entry entry;
        Sync.EntryMeta entryMeta;
        ActionPut(Sync.Entry entry) {
            this.entry = entry;
        }
        @Override
        public String getId() {
            return entry.id;
        }
        @Override
        public EntryUpdate getUpdateEntry() {
            return new EntryUpdate(entry, entryMeta);
        }
        @Override
        public void run() {
            // The old value is looked up in the pending table first and in the state table if
            // nothing is pending.
            entryMeta = syncDb.getCommitEntryMeta(syncDbWritable, entry.id);
            if (entryMeta == null) {
                entryMeta = syncDb.getStateEntryMeta(syncDbWritable, entry.id);
            }
            if (entryMeta != null && entryMeta.isDelete()) {
                // putting over a delete reports no old entry
                entryMeta = null;
            }
            // The write goes to the pending table and waits there until a backend commits it.
            syncDb.updateCommitEntry(syncDbWritable, entry.id, entry.type, entry.payload, entry.localHash, entry.modTime);
        }
    }

    public Action Put(Sync.Entry entry) {
        return new ActionPut(entry);
    }

    /**
     * Marks an existing live entry as deleted. An absent id gives an update with no ids, which
     * dispatchInternal skips.
     */
    public class ActionDelete implements Action {
        String id;
        Sync.EntryMeta entryMeta;
        ActionDelete(String id) {
            this.id = id;
        }
        @Override
        public String getId() {
            return id;
        }
        @Override
        public EntryUpdate getUpdateEntry() {
            return new EntryUpdate(null, entryMeta);
        }

        @Override
        public void run() {
            entryMeta = syncDb.getCommitEntryMeta(syncDbWritable, id);
            if (entryMeta == null) {
                entryMeta = syncDb.getStateEntryMeta(syncDbWritable, id);
            }
            // Nothing is written when the id is absent or already marked deleted.
            if (entryMeta != null && !entryMeta.isDelete()) {
                // The timestamp is stored on the same metadata object that getUpdateEntry later
                // returns.
                entryMeta.modTime = (int)(System.currentTimeMillis() / 1000L);
                syncDb.deleteEntry(syncDbWritable, id, entryMeta.modTime);
            }
        }
    }

    public Action Delete(String id) {
        return new ActionDelete(id);
    }

    /**
     * Combines the incoming entry with the stored one through the merger. Pending rows take
     * precedence over state rows. A stored delete, which has a null payload, counts as no previous
     * entry, so the incoming entry is stored unchanged.
     */
    public class ActionMerge implements Action {
        Entry entry;// new entry
        Merger merger;
        EntryMeta oldEntry;
        ActionMerge(Entry entry, Merger merger) {
            this.entry = entry;
            this.merger = merger;
        }
        @Override
        public String getId() {
            return entry.id;
        }
        @Override
        public EntryUpdate getUpdateEntry() {
            return new EntryUpdate(entry, oldEntry);
        }

        @Override
        public void run() {
            oldEntry = syncDb.getCommitEntryMeta(syncDbWritable, entry.id);
            if (oldEntry == null) {
                oldEntry = syncDb.getStateEntryMeta(syncDbWritable, entry.id);
            }
            if (oldEntry != null && oldEntry.isDelete()) {
                // putting over a delete reports no old entry
                oldEntry = null;
            }
            // The id is saved because the merger may return null and replace entry.
            String id = entry.id;
            Entry previous = syncDb.getCommitEntry(syncDbWritable, entry.id);
            if (previous == null) {
                previous = syncDb.getStateEntry(syncDbWritable, entry.id);
            }
            if (previous != null && previous.payload == null) previous = null;
            if (previous != null) {
                entry = merger.merge(entry, previous);
            }
            // A null merge result deletes the stored entry with the current time as its timestamp.
            // getUpdateEntry then reports a deletion of oldEntry.
            if (entry != null) {
                syncDb.updateCommitEntry(syncDbWritable, id, entry.type, entry.payload, entry.localHash, entry.modTime);
            } else {
                if (previous != null) {
                    previous.modTime = (int)(System.currentTimeMillis() / 1000L);
                    syncDb.deleteEntry(syncDbWritable, id, previous.modTime);
                }
            }
        }
    }

    public interface Merger {
        public Entry merge(Entry update, Entry previous);
    }

    /**
     * A null newEntry means the entry was deleted, and a null oldEntry means there was no previous
     * value.
     */
    public static class EntryUpdate {
        Entry newEntry;
        EntryMeta oldEntry;
        EntryUpdate(Entry n, EntryMeta o) {
            newEntry = n;
            oldEntry = o;
        }
    }

    /**
     * A null type marks a delete.
     */
    public static class EntryMeta {
        public String id;
        public String type;
        public int hash;
        public int modTime;
        public int commitTime;

        public EntryMeta(String id, String type, int hash, int modTime, int commitTime) {
            this.id = id;
            this.type = type;
            this.hash = hash;
            this.modTime = modTime;
            this.commitTime = commitTime;
        }
        public EntryMeta(String id) {
            this.id = id;
        }

        boolean isDelete() {
            return type == null;
        }
    }

    /**
     * Queued only. It is applied at the next flush, and the merger runs on the data thread.
     */
    public void merge(Sync.Entry entry, Sync.Merger merger) {
        delayed.add(new ActionMerge(entry, merger));
    }
    SyncDatabase syncDb;
    SQLiteDatabase syncDbWritable;
    Context cxt;
    Handler dataHandler;
    Handler mainHandler;
    /**
     * Lazily creates the singleton from the application context. Before the singleton exists, a
     * null context returns null.
     */
    public static Sync from(Context cxt) {
        if (singleton == null && cxt != null) {
            singleton = new Sync(cxt.getApplicationContext());
        }
        return singleton;
    }

    /**
     * Only the first active start posts a task. The started flag also keeps a repeated task from
     * starting the backends twice.
     */
    public void onStart() {
        activeCount++;
        if (activeCount > 1) return;
        dataHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started) return;
                started = true;
                for (final Map.Entry<BackendConnector,BackendInfo> backendEntry: backends.entrySet()) {
                    final BackendConnector backend = backendEntry.getKey();
                    backend.operatesOn().post(new Runnable() {
                        @Override
                        public void run() {
                            backend.start();
                            backend.onStable();
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirrors onStart: only the last matching stop posts a task, which stops each backend and
     * sends it onStable.
     */
    public void onStop() {
        activeCount--;
        if (activeCount > 0) return;
        dataHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                started = false;
                for (final BackendConnector backend: backends.keySet()) {
                    backend.operatesOn().post(new Runnable() {
                        @Override
                        public void run() {
                            backend.stop();
                            backend.onStable();
                        }
                    });
                }
            }
        });
    }

    /**
     * Each backend is stopped and started again on its own handler, with onStable after each step.
     * The started flag is not checked.
     */
    void restart() {
        dataHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BackendConnector backend: backends.keySet()) {
                    backend.operatesOn().post(new Runnable() {
                        @Override
                        public void run() {
                            backend.stop();
                            backend.onStable();
                            backend.start();
                            backend.onStable();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the current snapshot and keeps the subscriber registered for later updates. get sends
     * the same snapshot and then completes.
     */
    public RxObservable<RxSetObserver<Entry,Sync.EntryId>, Object> subscribe(final String expectedDatasource) {
        return subscribeAndGet(expectedDatasource, true);
    }

    public RxObservable<RxSetObserver<Entry,Sync.EntryId>, Object> get(final String expectedDatasource) {
        return subscribeAndGet(expectedDatasource, false);
    }

    private RxObservable<RxSetObserver<Entry,Sync.EntryId>, Object> subscribeAndGet(final String expectedDatasource, final boolean subscribe) {
        return RxObservable.Create(
            new RxObservable.OnSubscribe<RxSetObserver<Entry,Sync.EntryId>, Object>() {
                @Override
                public void subscribed(final RxSubscriber<RxSetObserver<Entry,Sync.EntryId>> subscriber, final Object arg) {
                    // Flushing first posts any queued local writes ahead of the query on the same
                    // thread, so the snapshot includes them.
                    flush();
                    dataHandler.post(new Runnable() {
                        // Reposts itself up to five times while the writable database is still
                        // null, then reports the failure.
                        int retry = 5;
                        void process(Cursor cursor) {
                            while (cursor.moveToNext()) {
                                String id = cursor.getString(0);
                                String type = cursor.getString(1);
                                byte[] payload = cursor.getBlob(3);
                                int localHash = cursor.getInt(2);
                                int modTime = cursor.getInt(4);
                                // Pending rows select NULL for committime, which reads back as 0.
                                int commitTime = cursor.isNull(5) ? 0 : cursor.getInt(5);
                                Entry next = new Entry(id, type, Store.DEFAULT, payload, localHash, modTime, commitTime);
                                subscriber.onExecute(new RxSetObserver.EventNext<>(next));
                            }                        }
                        @Override
                        public void run() {
                            if (syncDbWritable == null) {
                                if (retry-- > 0) {
                                    dataHandler.post(this);
                                } else {
                                    MainApplication.handleException(new IllegalArgumentException(),"syncDbWritable is null in start of datahandler in Sync.subscribeAndGet()");
                                }
                                return;
                            }
                            String[] args = new String[] {expectedDatasource};
                            // State rows that a pending row overrides are left out. The second
                            // query adds pending rows that still have a payload, so the snapshot
                            // is the state overlaid with local changes and without local deletes.
                            Cursor cursor = syncDbWritable.rawQuery("SELECT state_id,type,hash,payload,mtime,committime FROM state v WHERE state_id LIKE ? || '/%' AND state_id NOT IN (SELECT commit_id FROM pending)", args);
                            process(cursor);
                            cursor.close();
                            cursor = syncDbWritable.rawQuery("SELECT commit_id,type,hash,payload,mtime,NULL FROM pending v WHERE commit_id LIKE ? || '/%' AND payload IS NOT NULL", args);
                            process(cursor);
                            cursor.close();
                            // onStable marks the end of the initial snapshot. A subscriber is then
                            // registered for updates, while a one-time get is completed.
                            subscriber.onStable();
                            if (subscribe) {
                                ArrayList<RxSubscriber<RxSetObserver<Entry,Sync.EntryId>>> subs = contentUpdateSubscriptions.get(expectedDatasource);
                                if (subs == null) {
                                    subs = new ArrayList<>();
                                    contentUpdateSubscriptions.put(expectedDatasource, subs);
                                }
                                subs.add(0, subscriber);
                            } else {
                                subscriber.onComplete();
                            }
                        }
                    });
                }

                @Override
                public void unsubscribed(final RxSubscriber<RxSetObserver<Entry,Sync.EntryId>> subscriber, final Object arg) {
                    // Removal is posted to the data thread, where dispatchInternal iterates the
                    // same lists.
                    dataHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<RxSubscriber<RxSetObserver<Entry,Sync.EntryId>>> subscribers = contentUpdateSubscriptions.get(expectedDatasource);
                            if (subscribers != null) {
                                subscribers.remove(subscriber);
                            }
                        }
                    });
                }
            }
        ).observeOn(mainHandler);
    }

    ArrayList<Action> delayed = new ArrayList<>();
    /**
     * A null or empty list is ignored.
     */
    public void send(ArrayList<Action> actions) {
        if (actions != null && actions.size() > 0) {
            dispatchToDb(actions);
        }
    }

    public void flush() {
        if (delayed.size() > 0) {
            send(delayed);
            // A new list replaces delayed because the posted task still holds the one just sent.
            delayed = new ArrayList<>();
        }
    }


    /**
     * Only queued. Nothing reaches the database until flush, which subscribe and get also call.
     */
    public void put(Sync.Entry entry) {
        delayed.add(Put(entry));
    }
    public void put(ArrayList<Entry>entries) {
        for (Entry e: entries) put(e);
    }

    public void delete(String dataSourceDeleted) {
        delayed.add(Delete(dataSourceDeleted));
    }

    /**
     * All actions run in one transaction. Their updates are collected only afterwards, once run
     * has captured each old value. They are dispatched with isLocal true, so they are also queued
     * for matching backends.
     */
    private void dispatchToDb(final ArrayList<Action> actions) {
        dataHandler.post(new Runnable() {
            @Override
            public void run() {
                syncDbWritable.beginTransaction();
                for (Action a: actions) {
                    a.run();
                }
                syncDbWritable.setTransactionSuccessful();
                syncDbWritable.endTransaction();
                ArrayList<EntryUpdate> entries = Util.map(actions, new Util.MapFunction<Action, EntryUpdate>() {
                    @NonNull
                    @Override
                    public EntryUpdate map(Action action) {
                        return action.getUpdateEntry();
                    }
                });
                dispatchStable(dispatchInternal(entries, true, null));
            }
        });
    }

    /**
     * Returns the list for a subscription key that is a proper prefix of entryId followed by '/'.
     * For example, "notes/7" matches "notes" but not "note". Only one list is returned, even when
     * several keys match.
     */
    ArrayList<RxSubscriber<RxSetObserver<Entry, EntryId>>> getContentListeners(final String entryId) {
        int clen = entryId.length();
        for (Map.Entry<String,ArrayList<RxSubscriber<RxSetObserver<Entry,EntryId>>>>e: contentUpdateSubscriptions.entrySet()) {
            int vlen = e.getKey().length();
            if (clen > vlen && entryId.charAt(vlen) == '/' && entryId.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Sends an event for each update to the subscribers of its prefix and returns every subscriber
     * reached. dispatchStable can then send each of them onStable once.
     */
    private Set<RxSubscriber<RxSetObserver<Entry,Sync.EntryId>>> dispatchInternal(ArrayList<EntryUpdate> entries,
                                                                                  boolean isLocal,
                                                                                  Set<RxSubscriber<RxSetObserver<Entry,Sync.EntryId>>>subscribers) {
        if (subscribers == null) subscribers = new HashSet<>();
        if (entries == null) return subscribers;
        for (Sync.EntryUpdate entry: entries) {
            String id = entry.newEntry != null ? entry.newEntry.id : entry.oldEntry != null ? entry.oldEntry.id : null;
            // Updates with neither a new nor an old entry carry no id and are skipped.
            if (id == null) continue;
            ArrayList<RxSubscriber<RxSetObserver<Entry,Sync.EntryId>>> subs = getContentListeners(id);
            if (subs != null) {
                Iterator<RxSubscriber<RxSetObserver<Entry,Sync.EntryId>>> subscribersIterator = subs.iterator();
                while (subscribersIterator.hasNext()) {
                    RxSubscriber<RxSetObserver<Entry,Sync.EntryId>> subscriber = subscribersIterator.next();
                    // Subscribers that have unsubscribed are removed from the list while it is
                    // being iterated.
                    if (!subscriber.isUnsubscribed()) {
                        if (entry.newEntry != null) {
                            subscriber.onExecute(new RxSetObserver.EventNext<>(entry.newEntry));
                        } else {
                            subscriber.onExecute(new RxSetObserver.EventDelete<Entry,Sync.EntryId>(new EntryId(entry.oldEntry.id, entry.oldEntry.type)));
                        }
                        subscribers.add(subscriber);
                    } else {
                        subscribersIterator.remove();
                    }
                }
            }
            // Only local updates are routed. Each backend gets an update at most once, for the
            // first of its prefixes that covers the id and allows the type.
            if (isLocal) {
                String type = entry.newEntry != null ? entry.newEntry.type : entry.oldEntry != null ? entry.oldEntry.type : null;
                for (BackendInfo info : backends.values()) {
                    for (Map.Entry<String, Set<String>> prefixType : info.prefixes.entrySet()) {
                        if (!id.startsWith(prefixType.getKey() + "/")) continue;
                        if (!prefixType.getValue().contains(type)) continue;
                        info.commitList.add(entry);
                        break;
                    }
                }
            }
        }
        return subscribers;
    }

    /**
     * Each subscriber that was reached gets onStable. Each backend's non-empty commitList is
     * swapped for a new list before posting, so later updates collect separately. On the backend's
     * thread, each queued update is sent as a removal or an update, followed by onStable.
     */
    public void dispatchStable(Set<RxSubscriber<RxSetObserver<Entry,Sync.EntryId>>> subscribers) {
        for (final RxSubscriber<RxSetObserver<Entry,Sync.EntryId>> subscriber : subscribers) {
            subscriber.onStable();
        }
        for (Map.Entry<BackendConnector,BackendInfo> backendEntry: backends.entrySet()) {
            final BackendInfo backend = backendEntry.getValue();
            if (!backend.commitList.isEmpty()) {
                final ArrayList<EntryUpdate> commitList = backend.commitList;
                backend.commitList = new ArrayList<>();
                final BackendConnector backendConnector = backendEntry.getKey();
                backendConnector.operatesOn().post(new Runnable() {
                    @Override
                    public void run() {
                        for (EntryUpdate entry : commitList) {
                            if (entry.newEntry == null) {
                                backendConnector.removeEntry(entry.oldEntry);
                            } else {
                                backendConnector.updateEntry(entry.oldEntry, entry.newEntry);
                            }
                        }
                        backendConnector.onStable();
                    }
                });
            }
        }
    }

}
