package com.zenmelin.common;

/**
 * Database operation
 */
public abstract class BackgroundDatabaseOperation<T extends BackgroundDatabaseAccess> {
    /**
     * The name is only stored. execute() does the work on the database worker.
     */
    public BackgroundDatabaseOperation(String name) {
        this.name = name;
    }

    String name;

    /**
     * Execution, write your code here
     *
     * @param db    Access to database
     */
    public abstract void execute(T db);
}
