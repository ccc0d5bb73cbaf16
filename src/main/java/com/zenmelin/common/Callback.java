/*
 * Receives one result value, such as a database operation's output.
 */
package com.zenmelin.common;

public interface Callback<Type> {
    public void got(Type result);
}
