package com.zenmelin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * Worker thread for database
 */
public class BackgroundDatabase<T extends BackgroundDatabaseAccess> extends Worker {

    private static final String TAG = "BackgroundDatabase";
    private static final boolean DEBUG = Debug.DEBUG;

    T db;

    @NonNull
    static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * constructor
     * <p/>
     * i.e.
     * <p/>
     * SharedPreferences internalPrefs = getSharedPreferences("myapppackage", this.MODE_PRIVATE);
     * BackgroundDatabase<ItemDb> db = new BackgroundDatabase<>(new ItemDb(), this, internalPrefs);
     * <p/>
     *
     * @param db            database access class (derived from BackgroundDatabaseAccess
     * @param cxt           context
     * @param internalPrefs preferences, retrieve from "getSharedPreferences("myapppackage", this.MODE_PRIVATE)"
     */
    public BackgroundDatabase(@NonNull final T db, final Context cxt, final SharedPreferences internalPrefs) {
        super("DatabaseWorker", false, 1, 3, 0L);

        // The worker is started before the create task is queued.
        start();

        // create in background
        super.put(new Runnable() {
            @Override
            public void run() {
                db.onCreate(cxt);
                db.onStart(internalPrefs);
                // The field is set only after onCreate and onStart, so operations queued later get
                // a prepared instance.
                BackgroundDatabase.this.db = db;
            }
        }, true);
    }

    /**
     * Put an operation
     *
     * @param op
     */
    public void put(final BackgroundDatabaseOperation<T> op) {
        put(op, false);
    }

    /**
     * Put an operation
     * boolean highPriority
     *
     * @param op
     * @param highPriority
     */
    public void put(final BackgroundDatabaseOperation<T> op, boolean highPriority) {
        super.put(new DatabaseOperationInternal(op, this), highPriority);
    }

    /**
     * Wraps an operation as a Runnable for the worker and binds it to this database.
     */
    class DatabaseOperationInternal implements Runnable {
        BackgroundDatabaseOperation<T> op;
        BackgroundDatabase<T> db;

        DatabaseOperationInternal(BackgroundDatabaseOperation<T> op, BackgroundDatabase<T> db) {
            this.op = op;
            this.db = db;
        }

        @Override
        public void run() {
            try {
                // An exception from an operation is printed here and goes no further.
                op.execute(db.db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
