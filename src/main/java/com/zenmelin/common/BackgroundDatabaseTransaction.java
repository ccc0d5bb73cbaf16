package com.zenmelin.common;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Database transaction (autostarts transaction)
 */
public class BackgroundDatabaseTransaction<T extends BackgroundDatabaseAccess> extends BackgroundDatabaseOperation<T> {
    /**
     * Null entries are skipped. The list itself must not be null.
     */
    ArrayList<BackgroundDatabaseOperation<T>> operations;

    /**
     * Constructor
     *
     * @param name       name of the transaction
     * @param operations array with operations
     */
    public BackgroundDatabaseTransaction(String name, ArrayList<BackgroundDatabaseOperation<T>> operations) {
        super(name);
        this.operations = operations;
    }

    /**
     * Execute the transaction
     *
     * @param db    Access to database
     */
    @Override
    public void execute(@NonNull T db) {
        try {
            // All operations share one SQLite transaction. If any of them throws,
            // setTransactionSuccessful is skipped and endTransaction in finally rolls the
            // transaction back. The exception then propagates.
            db.getSQLiteDatabase().beginTransaction();

            for (BackgroundDatabaseOperation<T> op : operations) {
                if (op != null)
                    op.execute(db);
            }

            db.getSQLiteDatabase().setTransactionSuccessful();
        } finally {
            db.getSQLiteDatabase().endTransaction();
        }
    }
}
