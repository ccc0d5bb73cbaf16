package com.zenmelin.common;

import android.support.annotation.Nullable;

/**
 * Database operation that returns data when executed
 */
abstract public class BackgroundDatabaseReturn<Item, T extends BackgroundDatabaseAccess> extends BackgroundDatabaseOperation<T> {
    Callback<Item> callback;

    public BackgroundDatabaseReturn(String name, Callback<Item> callback) {
        super(name);
        this.callback = callback;
    }

    @Override
    public final void execute(T db) {
        // get() runs on the database worker thread. Its result is posted to the main thread.
        final Item retval = get(db);

        BackgroundDatabase.handler.post(new Runnable() {
            @Override
            public void run() {
                // With a null callback, the result is still computed and then dropped.
                if (callback != null)
                    callback.got(retval);
            }
        });

    }

    /**
     * Execute the database call and returns result
     *
     * @param db    Access to database
     * @return result
     */
    @Nullable
    public abstract Item get(T db);
}
