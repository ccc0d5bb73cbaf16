/*
 * Callback for a stream of single values; EventNext wraps one value and delivers it to an
 * observer's onNext.
 */
package com.zenmelin.rx;

public interface RxValueObserver<E> {
    void onNext(E value);

    class EventNext<E> implements RxObserver.Event<RxValueObserver<E>> {
        E value;

        public EventNext(E value) {
            this.value = value;
        }

        @Override
        public void execute(final RxSubscription subscription, RxValueObserver<E> observer) {
            observer.onNext(value);
        }
    }
}
