/*
 * Keeps the local sync bookkeeping in an SQLite database with three live tables: pending holds
 * local changes waiting to be committed, state holds the last committed copy of each entry, and
 * prefix holds a commit time per id prefix. A single helper instance from get opens the database.
 * onOpen creates any missing tables, and onUpgrade migrates older layouts step by step, finally
 * splitting the legacy sync table into state and pending. Local edits go to pending through
 * updateCommitEntry or deleteEntry; once a commit is known to have succeeded, commitedEntry or
 * removeCommitEntry moves the result into state and clears the pending row. Entry ids take the
 * form "prefix/rest", which eraseLocally matches to drop a whole group.
 */
package com.zenmelin.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zenmelin.app.MainApplication;
import com.zenmelin.hash.Hash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every table keys on its first column, so each insertWithOnConflict with CONFLICT_REPLACE below
 * overwrites the existing row for the same id instead of adding a second one.
 */
public class SyncDatabase extends SQLiteOpenHelper {
    private static final String TAG = "SyncDatabase";
    /**
     * Raising this makes the helper call onUpgrade with the stored version; each step there is
     * gated on oldVersion, so a database several versions behind runs every later step in order.
     */
    private final static int DATABASE_VERSION = 14;
    private final static String DATABASE_NAME = "sync";
    private final static boolean DEBUG = false;

    /**
     * Legacy table: only onUpgrade creates it, and the version 14 step copies its rows into state
     * and pending and then drops it.
     */
    public final static String SYNC_TABLE = "sync";
    public final static String SYNC_ID = "id";
    public final static String SYNC_TYPE = "type";
    public final static String SYNC_HASH_OF_PAYLOAD = "hash";
    public final static String SYNC_PAYLOAD = "payload";
    public final static String SYNC_MTIME = "mtime";
    public final static String SYNC_SERVER_TYPE = "server_type";
    public final static String SYNC_SERVER_HASH = "server_hash";
    public final static String SYNC_SERVER_CLIENT_MTIME = "server_mtime";
    public final static String SYNC_SERVER_COMMIT_MTIME = "commit_mtime";
    public final static String SYNC_TYPE_VERSION = "type_version";

    public final static String PREFIX_TABLE = "prefix";
    public final static String PREFIX_ID = "prefix";
    public final static String PREFIX_COMMITTIME = "committime";

    public final static String COMMIT_TABLE = "pending";
    public final static String COMMIT_ID = "commit_id";
    public final static String COMMIT_TYPE = "type";
    public final static String COMMIT_HASH_OF_PAYLOAD = "hash";
    public final static String COMMIT_PAYLOAD = "payload";
    public final static String COMMIT_MTIME = "mtime";
    public final static String COMMIT_TYPE_VERSION = "type_version";

    public final static String STATE_TABLE = "state";
    public final static String STATE_ID = "state_id";
    public final static String STATE_TYPE = "type";
    public final static String STATE_HASH = "hash";
    public final static String STATE_PAYLOAD = "payload";
    public final static String STATE_MTIME = "mtime";
    public final static String STATE_COMMITTIME = "committime";

    /**
     * Column name and SQL type pairs in CREATE TABLE order; each create method passes element 0 of
     * its array as the primary key.
     */
    protected final static String[][] SYNC_COLUMNS = new String[][] {
            {SYNC_ID, "text"},
            {SYNC_TYPE, "text"},
            {SYNC_HASH_OF_PAYLOAD, "blob"},
            {SYNC_MTIME, "int"},
            {SYNC_SERVER_TYPE, "text"},
            {SYNC_SERVER_HASH, "blob"},
            {SYNC_SERVER_CLIENT_MTIME, "int"},
            {SYNC_SERVER_COMMIT_MTIME, "int"},
            {SYNC_TYPE_VERSION, "text"},
            {SYNC_PAYLOAD, "blob"},
    };

    protected final static String[][] PREFIX_COLUMNS = new String[][] {
            {PREFIX_ID, "text"},
            {PREFIX_COMMITTIME, "int"},
    };

    protected final static String[][] COMMIT_COLUMNS = new String[][] {
            {COMMIT_ID, "text"},
            {COMMIT_TYPE, "text"},
            {COMMIT_TYPE_VERSION, "text"},
            {COMMIT_HASH_OF_PAYLOAD, "blob"},
            {COMMIT_MTIME, "int"},
            {COMMIT_PAYLOAD, "blob"},
    };

    protected final static String[][] STATE_COLUMNS = new String[][] {
            {STATE_ID, "text"},
            {STATE_TYPE, "text"},
            {STATE_HASH, "blob"},
            {STATE_COMMITTIME, "int"},
            {STATE_MTIME, "int"},
            {STATE_PAYLOAD, "blob"},
    };

    /**
     * One helper per process, created lazily by get.
     */
    private static SyncDatabase singleton = null;

    private SyncDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Builds the instance from the application context so the long-lived helper does not keep the
     * caller's own context; later calls return the first instance whatever context they pass.
     */
    public static SyncDatabase get(Context context) {
        if (SyncDatabase.singleton == null) {
            SyncDatabase.singleton = new SyncDatabase(context.getApplicationContext());
        }
        return singleton;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
    }
    /**
     * Nothing to do here: the helper calls onOpen after onCreate, and onOpen creates every live
     * table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Runs on every open, after onCreate or onUpgrade; because the statements use IF NOT EXISTS
     * they only create what is missing, so a fresh database gets its tables here.
     */
    @Override
    public void onOpen(@NonNull SQLiteDatabase db) {
        createPrefixes(db);
        createCommit(db);
        createState(db);
    }

    /**
     * An empty override stops SQLiteOpenHelper from throwing when the stored version is higher,
     * and leaves the existing tables untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds a PRIMARY KEY clause built from element 0 of each keys entry, or no clause when keys is
     * null. Example: table prefix with PREFIX_COLUMNS and keys {PREFIX_COLUMNS[0]} gives "CREATE
     * TABLE IF NOT EXISTS prefix (prefix text,committime int,PRIMARY KEY(prefix ))"; each key is
     * followed by " ,", and trimming one character leaves the space.
     */
    @NonNull
    public String getCreateTable(String table, @NonNull String[][] columns, @Nullable String[][] keys) {
        StringBuffer s = new StringBuffer();
        s.append("CREATE TABLE IF NOT EXISTS ");
        s.append(table);
        s.append(" (");
        boolean first = true;
        for (String[] column : columns) {
            if (!first) {
                s.append(",");
            }
            s.append(column[0]);
            s.append(" ");
            s.append(column[1]);
            first = false;
        }
        if (keys != null) {
            s.append(",");
            s.append("PRIMARY KEY(");
            if (keys != null) {
                for (String[] key : keys) {
                    s.append(key[0]);
                    s.append(" ,");
                }
                // remove last comma
                s.setLength(s.length() - 1);
            } else {
                s.append(columns[0][0]);
            }
            s.append(")");
        }
        s.append(")");
        return s.toString();
    }

    /**
     * Only the upgrade steps call this, to rebuild the legacy table keyed on id.
     */
    private void createSync(@NonNull SQLiteDatabase db) {
        String[][] keys = new String[][] { SYNC_COLUMNS[0] };
        db.execSQL(getCreateTable(SyncDatabase.SYNC_TABLE, SyncDatabase.SYNC_COLUMNS, keys));
    }

    private void createPrefixes(@NonNull SQLiteDatabase db) {
        String[][] keys = new String[][] { PREFIX_COLUMNS[0] };
        db.execSQL(getCreateTable(SyncDatabase.PREFIX_TABLE, SyncDatabase.PREFIX_COLUMNS, keys));
    }

    private void createCommit(@NonNull SQLiteDatabase db) {
        String[][] keys = new String[][] { COMMIT_COLUMNS[0] };
        db.execSQL(getCreateTable(SyncDatabase.COMMIT_TABLE, SyncDatabase.COMMIT_COLUMNS, keys));
    }

    private void createState(@NonNull SQLiteDatabase db) {
        String[][] keys = new String[][] { STATE_COLUMNS[0] };
        db.execSQL(getCreateTable(SyncDatabase.STATE_TABLE, SyncDatabase.STATE_COLUMNS, keys));
    }

    /**
     * Steps are cumulative and must stay in version order, since each one assumes the layout left
     * by the steps before it. Most steps report exceptions through MainApplication.handleException
     * and carry on, so one failed statement does not stop the later steps.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // Before version 7 the old table contents are discarded, not migrated.
        if (oldVersion < 7) {
            db.execSQL("DROP TABLE sync");
            createSync(db);
        }
        // Renames rather than drops so the rows can be copied into the new layout; createSync then
        // rebuilds the table under its original name.
        if (oldVersion < 8) {
            try {
                db.execSQL("ALTER TABLE sync RENAME TO sync_old");
            } catch (Exception e) {
                MainApplication.handleException(e, "onUpgrade from " + oldVersion + " to " + newVersion);
            }
            createSync(db);
            try {
                // The old datasource column is folded into the id as "datasource/id", the prefix
                // form that eraseLocally matches.
                db.execSQL("INSERT INTO sync (id, type, hash, type_version, server_type, server_hash, mtime, payload) SELECT datasource  || '/' || id, type, hash,type_version,server_type,server_hash,mtime, payload FROM sync_old");
                db.execSQL("DROP TABLE sync_old");
            } catch (Exception e) {
                MainApplication.handleException(e, "onUpgrade from " + oldVersion + " to " + newVersion);
            }
        }
        // The new column starts equal to mtime on every existing row.
        if (oldVersion < 9) {
            try {
                db.execSQL("ALTER TABLE sync ADD COLUMN server_mtime int");
            } catch (Exception e) {
                MainApplication.handleException(e, "onUpgrade from " + oldVersion + " to " + newVersion);
            }
            db.execSQL("UPDATE sync SET server_mtime = mtime");
        }
        // Recomputes the stored hash as xxhash32 of the payload with seed 0. The server hash gets
        // the same new value only where the old local and server hash blobs were byte-equal, so
        // only rows that matched before match afterwards; the other rows keep their old server
        // hash.
        if (oldVersion < 11) {
            TreeMap<String, Integer> localhash = new TreeMap<>();
            TreeMap<String, Integer> serverhash = new TreeMap<>();
            // Hashes are collected into the maps first and written after the cursor is closed, so
            // no row is updated while the query is still reading the table.
            try {
                Cursor mCursor = db.rawQuery("SELECT id,payload,hash,server_hash FROM sync v WHERE payload IS NOT NULL", null);
                try {
                    while (mCursor.moveToNext()) {
                        String id = mCursor.getString(0);
                        int hash = Hash.xxhash32(mCursor.getBlob(1), 0);
                        localhash.put(id, hash);
                        if (Arrays.equals(mCursor.getBlob(2), mCursor.getBlob(3))) {
                            serverhash.put(id, hash);
                        }
                    }
                } finally {
                    mCursor.close();
                }
            } catch (Exception e) {
                MainApplication.handleException(e, "onUpgrade from " + oldVersion + " to " + newVersion);
            }
            try {
                for (Map.Entry<String, Integer> entry : localhash.entrySet()) {
                    ContentValues cv = new ContentValues();
                    cv.put(SYNC_HASH_OF_PAYLOAD, entry.getValue());
                    db.update(SYNC_TABLE, cv, "id = ?", new String[] {entry.getKey()});
                }
                for (Map.Entry<String, Integer> entry : serverhash.entrySet()) {
                    ContentValues cv = new ContentValues();
                    cv.put(SYNC_SERVER_HASH, entry.getValue());
                    db.update(SYNC_TABLE, cv, "id = ?", new String[] {entry.getKey()});
                }
            } catch (Exception e) {
                MainApplication.handleException(e, "onUpgrade from " + oldVersion + " to " + newVersion);
            }
        }
        if (oldVersion < 12) {
            try {
                db.execSQL("ALTER TABLE sync ADD COLUMN " + SYNC_SERVER_COMMIT_MTIME + " int");
            } catch (Exception e) {
                MainApplication.handleException(e, "onUpgrade from " + oldVersion + " to " + newVersion);
            }
        }
        if (oldVersion < 13) {
            try {
                createPrefixes(db);
            } catch (Exception e) {
                MainApplication.handleException(e, "onUpgrade from " + oldVersion + " to " + newVersion);
            }
        }
        // Splits each legacy row by whether the local copy matches the server copy. IS and IS NOT
        // treat two NULLs as equal, so a row where both hashes are null counts as matching.
        // Matching rows with a payload become state rows carrying the server hash, client mtime
        // and commit mtime; every other row, including those with a null payload, becomes a
        // pending row. Each row lands in exactly one table because the second WHERE is the exact
        // negation of the first.
        if (oldVersion < 14) {
            try {
                createCommit(db);
                createState(db);
                // CAST stores the hash as an integer, the form the readers below fetch with
                // getInt.
                db.execSQL("INSERT INTO " + STATE_TABLE +
                        " (" + STATE_ID + ", " + STATE_TYPE + ", " + STATE_HASH + ", " + STATE_MTIME + ", " + STATE_COMMITTIME + ", " + STATE_PAYLOAD + ")" +
                        " SELECT " + SYNC_ID + ", " + SYNC_TYPE + ", CAST(" + SYNC_SERVER_HASH + " AS INTEGER)," + SYNC_SERVER_CLIENT_MTIME + "," + SYNC_SERVER_COMMIT_MTIME + "," + SYNC_PAYLOAD +
                        " FROM " + SYNC_TABLE + " WHERE " +
                        SYNC_PAYLOAD + " IS NOT NULL AND " +
                        SYNC_SERVER_HASH + " IS " + SYNC_HASH_OF_PAYLOAD + " AND " +
                        SYNC_SERVER_TYPE + " IS " + SYNC_TYPE + " AND " +
                        SYNC_SERVER_CLIENT_MTIME + " IS " + SYNC_MTIME);

                db.execSQL("INSERT INTO " + COMMIT_TABLE +
                        " (" + COMMIT_ID + ", " + COMMIT_TYPE + ", " + COMMIT_TYPE_VERSION + "," + COMMIT_HASH_OF_PAYLOAD + ", " + COMMIT_MTIME + ", " + COMMIT_PAYLOAD + ")" +
                        " SELECT " + SYNC_ID + ", " + SYNC_TYPE + ", " + SYNC_TYPE_VERSION + ", CAST(" + SYNC_HASH_OF_PAYLOAD + " AS INTEGER)," + SYNC_MTIME + "," + SYNC_PAYLOAD +
                        " FROM " + SYNC_TABLE + " WHERE " +
                        "(" +
                        SYNC_SERVER_HASH + " IS NOT " + SYNC_HASH_OF_PAYLOAD + " OR " +
                        SYNC_SERVER_TYPE + " IS NOT " + SYNC_TYPE + " OR " +
                        SYNC_PAYLOAD + " IS NULL OR " +
                        SYNC_SERVER_CLIENT_MTIME + " IS NOT " + SYNC_MTIME +
                        ")");
                db.execSQL("DROP TABLE IF EXISTS " + SYNC_TABLE);
            } catch (Exception e) {
                MainApplication.handleException(e, "onUpgrade from " + oldVersion + " to " + newVersion);
                return;
            }
        }
    }
    /**
     * Returns 0 when the prefix has no row; because prefix is the primary key, at most one row can
     * match.
     */
    public int getPrefixCommitTime(SQLiteDatabase db, String prefix) {
        int commitTime = 0;
        Cursor mCursor = db.rawQuery("SELECT " + PREFIX_COMMITTIME + " FROM " + PREFIX_TABLE + " v WHERE " + PREFIX_ID + " = ?", new String[] {prefix});
        while (mCursor.moveToNext()) {
            // a null commit time resets the result
            if (mCursor.isNull(0)) {
                commitTime = 0;
                continue;
            }
            commitTime = mCursor.getInt(0);
        }
        mCursor.close();
        return commitTime;
    }
    /**
     * Inserts or replaces the prefix's row, so later getPrefixCommitTime calls return this value.
     */
    public void setCommitTime(SQLiteDatabase db, String prefix, int commitTime) {
        ContentValues cv = new ContentValues();
        cv.put(PREFIX_ID, prefix);
        cv.put(PREFIX_COMMITTIME, commitTime);
        db.insertWithOnConflict(PREFIX_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Records a local change as the pending row for id, replacing any earlier pending row. A null
     * payload is stored as SQL NULL, the form commitedEntry refuses and removeCommitEntry expects.
     * Columns not set here, such as type_version, end up null because the replace writes a fresh
     * row.
     */
    public void updateCommitEntry(@NonNull SQLiteDatabase db, String id, String type, byte[] payload, int localHash, int mtime) {
        ContentValues cv = new ContentValues();
        cv.put(COMMIT_ID, id);
        cv.put(COMMIT_MTIME, mtime);
        cv.put(COMMIT_HASH_OF_PAYLOAD, localHash);
        if (payload == null) {
            cv.putNull(COMMIT_PAYLOAD);
        } else {
            cv.put(COMMIT_PAYLOAD, payload);
        }
        cv.put(COMMIT_TYPE, type);
        db.insertWithOnConflict(COMMIT_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when id has no pending row; otherwise an entry with Store.DEFAULT and commit
     * time 0, whose payload is null for a deletion marker.
     */
    public Sync.Entry getCommitEntry(SQLiteDatabase db, String id) {
        Sync.Entry e = null;

        Cursor mCursor = db.rawQuery("SELECT " + COMMIT_TYPE + "," + COMMIT_HASH_OF_PAYLOAD + "," + COMMIT_PAYLOAD + "," + COMMIT_MTIME + " FROM " + COMMIT_TABLE + " v WHERE " + COMMIT_ID + " = ?", new String[] {id});
        if (mCursor.moveToNext()) {
            String type = mCursor.getString(0);
            int localHash = mCursor.getInt(1);
            byte[] payload = mCursor.isNull(2) ? null : mCursor.getBlob(2);
            int mtime = mCursor.getInt(3);
            e = new Sync.Entry(id, type, Sync.Store.DEFAULT, payload, localHash, mtime, 0);
        }
        mCursor.close();
        return e;
    }

    /**
     * Writes the committed copy of id, replacing any previous state row.
     */
    public void updateStateEntry(@NonNull SQLiteDatabase db, String id, String type, byte[] payload, int localHash, int mtime, int commitTime) {
        ContentValues cv = new ContentValues();
        cv.put(STATE_ID, id);
        cv.put(STATE_MTIME, mtime);
        cv.put(STATE_COMMITTIME, commitTime);
        cv.put(STATE_HASH, localHash);
        cv.put(STATE_PAYLOAD, payload);
        cv.put(STATE_TYPE, type);
        db.insertWithOnConflict(SyncDatabase.STATE_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void eraseCommitEntry(SQLiteDatabase db, String id) {
        db.delete(COMMIT_TABLE, COMMIT_ID + " = ?", new String[] {id});
    }
    protected void eraseStateEntry(SQLiteDatabase db, String id) {
        db.delete(STATE_TABLE, STATE_ID + " = ?", new String[] {id});
    }

    /**
     * Moves a committed pending row into state. It returns false and leaves both tables unchanged
     * unless the pending row exists, its modTime still equals commitMod, it holds a payload, and
     * its hash and type match; a differing modTime means the pending row is not the one that was
     * committed, so it stays for a later commit. type must not be null. On success, mtime and
     * commitTime are taken from the arguments.
     */
    boolean commitedEntry(SQLiteDatabase db, String id, int hash, String type, int mtime, int commitTime, int commitMod) {
        Sync.Entry commit = getCommitEntry(db, id);
        if (commit == null) {
            return false;
        }
        if (commit.modTime != commitMod) {
            return false;
        }
        if (commit.payload == null) {
            return false;
        }
        if (commit.localHash != hash) {
            return false;
        }
        if (!type.equals(commit.type)) {
            return false;
        }
        // State is written before the pending row is erased, so the entry stays in at least one
        // table throughout.
        updateStateEntry(db, id, type, commit.payload, hash, mtime, commitTime);
        eraseCommitEntry(db, id);

        return true;
    }

    /**
     * Counterpart of commitedEntry for a committed deletion: when modTime matches and the payload
     * is null, it removes both the state row and the pending marker; otherwise it returns false
     * and changes nothing.
     */
    boolean removeCommitEntry(SQLiteDatabase db, String id, int commitMod) {
        Sync.Entry commit = getCommitEntry(db, id);
        if (commit == null) {
            Log.w(TAG, "removeCommitEntry: commit entry " + id + " is null");
            return false;
        }

        if (commit.modTime != commitMod) {
            return false;
        }
        if (commit.payload != null) {
            return false;
        }

        eraseStateEntry(db, id);
        eraseCommitEntry(db, id);

        return true;
    }

    /**
     * Same row shape as getCommitEntry but read from state, including the stored commit time;
     * returns null when there is no row.
     */
    public Sync.Entry getStateEntry(SQLiteDatabase db, String id) {
        Sync.Entry e = null;

        Cursor mCursor = db.rawQuery("SELECT " + STATE_TYPE + "," + STATE_HASH + "," + STATE_PAYLOAD + "," + STATE_MTIME + "," + STATE_COMMITTIME + " FROM " + STATE_TABLE + " v WHERE " + STATE_ID + " = ?", new String[] {id});
        if (mCursor.moveToNext()) {
            String type = mCursor.getString(0);
            int localHash = mCursor.getInt(1);
            byte[] payload = mCursor.isNull(2) ? null : mCursor.getBlob(2);
            int mtime = mCursor.getInt(3);
            int committime = mCursor.getInt(4);
            e = new Sync.Entry(id, type, Sync.Store.DEFAULT, payload, localHash, mtime, committime);
        }
        mCursor.close();
        return e;
    }
    /**
     * A null hash marks a deletion row written by deleteEntry, which comes back as a meta holding
     * only the id; returns null when id has no pending row.
     */
    public Sync.EntryMeta getCommitEntryMeta(SQLiteDatabase db, String id) {
        Sync.EntryMeta em = null;

        Cursor mCursor = db.rawQuery("SELECT " + COMMIT_TYPE + "," + COMMIT_HASH_OF_PAYLOAD + "," + COMMIT_MTIME + " FROM " + COMMIT_TABLE + " v WHERE " + COMMIT_ID + " = ?", new String[] {id});
        if (mCursor.moveToNext()) {
            if (mCursor.isNull(1)) {
                em = new Sync.EntryMeta(id);
            } else {
                String type = mCursor.getString(0);
                int localHash = mCursor.getInt(1);
                int mtime = mCursor.getInt(2);
                em = new Sync.EntryMeta(id, type, localHash, mtime, 0);
            }
        }
        mCursor.close();
        return em;
    }
    /**
     * Returns the state row's metadata together with its commit time, or null when there is no
     * row.
     */
    public Sync.EntryMeta getStateEntryMeta(SQLiteDatabase db, String id) {
        Sync.EntryMeta em = null;

        Cursor mCursor = db.rawQuery("SELECT " + STATE_TYPE + "," + STATE_HASH + "," + STATE_MTIME + "," + STATE_COMMITTIME + " FROM " + STATE_TABLE + " v WHERE " + STATE_ID + " = ?", new String[] {id});
        if (mCursor.moveToNext()) {
            String type = mCursor.getString(0);
            int localHash = mCursor.getInt(1);
            int mtime = mCursor.getInt(2);
            int committime = mCursor.getInt(3);
            em = new Sync.EntryMeta(id, type, localHash, mtime, committime);
        }
        mCursor.close();
        return em;
    }

    /**
     * Replaces any pending change for id with a deletion marker: type, hash and payload are null
     * and mtime is kept. Returns the rowid from insertWithOnConflict, or -1 if the insert failed.
     */
    public long deleteEntry(SQLiteDatabase db, String id, int mtime) {
        ContentValues cv = new ContentValues();
        cv.put(COMMIT_ID, id);
        cv.put(COMMIT_MTIME, mtime);
        cv.putNull(COMMIT_TYPE);
        cv.putNull(COMMIT_HASH_OF_PAYLOAD);
        cv.putNull(COMMIT_PAYLOAD);
        return db.insertWithOnConflict(COMMIT_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Drops every pending and state row whose id starts with id plus "/", and returns one update
     * per dropped entry that had data locally, each with a null first argument and that entry's
     * metadata. The substr test is an exact prefix match: for id "notes" it matches "notes/a" and
     * rejects "notesX/a" and "notes" itself; ?1 reuses the single argument in both places.
     */
    public ArrayList<Sync.EntryUpdate> eraseLocally(SQLiteDatabase db, String id) {
        ArrayList<Sync.EntryUpdate> updates = new ArrayList<>();

        String[] args = new String[] {id};

        // State rows that also have a pending row are skipped here. The pending query reports them
        // if they hold a payload, so no id is reported twice, and entries whose pending row is a
        // deletion marker are not reported at all.
        Cursor mCursor = db.rawQuery("SELECT " + STATE_ID + "," + STATE_TYPE + "," + STATE_HASH + "," + STATE_MTIME + " FROM " + STATE_TABLE + " v WHERE substr(" + STATE_ID + ", 1, length(?1) + 1) = ?1 || '/' AND " + STATE_ID + " NOT IN (SELECT " + COMMIT_ID + " FROM " + COMMIT_TABLE + ")", args);
        while (mCursor.moveToNext()) {
            String oid = mCursor.getString(0);
            String type = mCursor.getString(1);
            int hash = mCursor.getInt(2);
            int mtime = mCursor.getInt(3);
            Sync.EntryMeta em = new Sync.EntryMeta(oid, type, hash, mtime, 0);
            updates.add(new Sync.EntryUpdate(null, em));
        }
        mCursor.close();

        mCursor = db.rawQuery("SELECT " + COMMIT_ID + "," + COMMIT_TYPE + "," + COMMIT_HASH_OF_PAYLOAD + "," + COMMIT_MTIME + " FROM " + COMMIT_TABLE + " v WHERE substr(" + COMMIT_ID + ", 1, length(?1) + 1) = ?1 || '/' AND " + COMMIT_PAYLOAD + " IS NOT NULL", args);
        while (mCursor.moveToNext()) {
            String oid = mCursor.getString(0);
            String type = mCursor.getString(1);
            int hash = mCursor.getInt(2);
            int mtime = mCursor.getInt(3);
            Sync.EntryMeta em = new Sync.EntryMeta(oid, type, hash, mtime, 0);
            updates.add(new Sync.EntryUpdate(null, em));
        }
        mCursor.close();

        // Deletes only after both cursors are closed, and also removes pending deletion markers
        // under the prefix.
        db.delete(COMMIT_TABLE, "substr(" + COMMIT_ID + ", 1, length(?1) + 1) = ?1 || '/'", args);
        db.delete(STATE_TABLE, "substr(" + STATE_ID + ", 1, length(?1) + 1) = ?1 || '/'", args);
        return updates;
    }
}
