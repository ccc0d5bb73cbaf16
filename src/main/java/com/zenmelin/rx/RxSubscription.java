/*
 * Something that can be cancelled and asked whether it has been.
 */
package com.zenmelin.rx;

public interface RxSubscription {
    boolean isUnsubscribed();
    void unsubscribe();
}
