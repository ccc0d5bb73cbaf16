/*
 * Receiving side of an RxObservable subscription; each Event applies its own action to an observer
 * of type E.
 */
package com.zenmelin.rx;

public interface RxObserver<E> {
    void onExecute(RxSubscription subscription, Event<E> event);
    void onError(RxSubscription subscription, Throwable t);
    void onComplete(RxSubscription subscription);
    void onStable(RxSubscription subscription);

    public interface Event<E> {
        void execute(RxSubscription subscription, E observer);
    }
}
