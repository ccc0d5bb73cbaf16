/*
 * Operators for single-value streams. map converts each value through a function, drops null
 * results and turns converter exceptions into onError. cache subscribes one Cache to the source
 * straight away; the Cache remembers the latest stable value, hands it to every downstream
 * subscriber and replays it to subscribers that join later.
 */
package com.zenmelin.rx;

import java.util.concurrent.CopyOnWriteArrayList;

public class RxValue {
    public static <E, R, Extra> RxObservable<RxValueObserver<R>, Extra> map(RxObservable<RxValueObserver<E>, Extra> observable, final RxObservable.Func1<? super E, R> convertEntry) {
        return observable.lift(new OperatorMap<>(convertEntry));
    }

    public static <E> RxObservable<RxValueObserver<E>, Object> cache(RxObservable<RxValueObserver<E>, Object> observable) {
        Cache<E> cache = new Cache<>();
        // The upstream subscription happens here, when cache is called, not when a downstream
        // subscriber arrives, and it is a single one however many subscribers the cached
        // observable gets.
        observable.subscribe("RxValue::cache", cache);
        // The Cache is passed to Create as the returned observable's OnSubscribe; its subscribed
        // and unsubscribed methods keep the subscriber list.
        RxObservable<RxValueObserver<E>, Object> cached = RxObservable.Create(cache);
        cached.setProperties(observable);
        return cached;
    }

    private static class OperatorMap<E, R> implements RxObservable.Operator<RxValueObserver<R>, RxValueObserver<E>> {
        private final RxObservable.Func1<? super E, R> convertEntry;


        public OperatorMap(final RxObservable.Func1<? super E, R> convertEntry) {
            this.convertEntry = convertEntry;
        }

        @Override
        public RxSubscriber<RxValueObserver<E>> call(final RxSubscriber<RxValueObserver<R>> subscriber) {
            return new Subscriber(subscriber);
        }

        private class Subscriber extends RxSubscriber<RxValueObserver<E>> implements RxValueObserver<E> {
            private final RxSubscriber<RxValueObserver<R>> subscriber;

            public Subscriber(final RxSubscriber<RxValueObserver<R>> subscriber) {
                this.subscriber = subscriber;
            }

            @Override
            public void unsubscribe() {
                super.unsubscribe();
                subscriber.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                // The state comes from the downstream subscriber.
                return subscriber.isUnsubscribed();
            }

            @Override
            public void onComplete() {
                subscriber.onComplete();
            }

            @Override
            public void onError(Throwable t) {
                subscriber.onError(t);
            }

            @Override
            public void onExecute(RxObserver.Event<RxValueObserver<E>> event) {
                // The event calls back onNext on this subscriber, which also acts as the
                // subscription argument.
                event.execute(this, this);
            }

            @Override
            public void onNext(E value) {
                try {
                    R _value = convertEntry.call(value);
                    if (_value != null) {
                        subscriber.onExecute(new RxValueObserver.EventNext<>(_value));
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }

            @Override
            public void onStable() {
                subscriber.onStable();
            }
        }
    }

    public static class Cache<E> extends RxInlineValueObserver<E> implements RxObservable.OnSubscribe<RxValueObserver<E>, Object> {
        /**
         * Last value given to onStable; while it is null nothing is replayed to new subscribers.
         */
        E value;
        /**
         * Iteration in onStable works on a snapshot, so subscribers added or removed meanwhile
         * cause no ConcurrentModificationException.
         */
        CopyOnWriteArrayList<RxSubscriber<RxValueObserver<E>>> subscribers = new CopyOnWriteArrayList<>();


        @Override
        public void subscribed(RxSubscriber<RxValueObserver<E>> subscriber, Object value) {
            subscribers.add(subscriber);
            // replay the last known value to the new subscriber
            if (this.value != null) {
                // The replay is followed by onStable, the same pair onStable sends to existing
                // subscribers.
                subscriber.onExecute(new RxValueObserver.EventNext<>(this.value));
                subscriber.onStable();
            }
        }

        @Override
        public void unsubscribed(RxSubscriber<RxValueObserver<E>> subscriber, Object value) {
            subscribers.remove(subscriber);
        }

        @Override
        public void onStable(RxSubscription subscription, E value) {
            // Stored before the loop, so a subscriber joining during the loop still gets the new
            // value from the replay in subscribed.
            this.value = value;
            for (RxSubscriber<RxValueObserver<E>> subscriber : subscribers) {
                subscriber.onExecute(new RxValueObserver.EventNext<>(value));
                subscriber.onStable();
            }
        }
    }
}
