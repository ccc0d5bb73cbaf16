/*
 * Callbacks for a changing set: onNext carries an entry and onDelete a key naming an entry to
 * remove. EventNext and EventDelete each capture one value and replay it onto an observer through
 * execute, ignoring the subscription argument.
 */
package com.zenmelin.rx;

public interface RxSetObserver<E, D> {
    void onNext(E value);

    void onDelete(D value);

    class EventNext<E, D> implements RxObserver.Event<RxSetObserver<E, D>> {
        E value;

        public EventNext(E value) {
            this.value = value;
        }

        @Override
        public void execute(final RxSubscription subscription, RxSetObserver<E, D> observer) {
            observer.onNext(value);
        }
    }

    class EventDelete<E, D> implements RxObserver.Event<RxSetObserver<E, D>> {
        D value;

        public EventDelete(D value) {
            this.value = value;
        }

        @Override
        public void execute(final RxSubscription subscription, RxSetObserver<E, D> observer) {
            observer.onDelete(value);
        }
    }
}
