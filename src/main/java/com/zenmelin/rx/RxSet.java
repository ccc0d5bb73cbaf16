/*
 * Operators over set-change streams: filter, map and toArray each lift an observable of
 * RxSetObserver events through an Operator. Each Operator wraps the downstream subscriber in an
 * inner Subscriber that receives upstream events and forwards converted ones. Every inner
 * Subscriber dispatches an incoming event back onto itself via onExecute, handles onNext and
 * onDelete, and passes onComplete and onError on downstream. Unsubscribing an inner Subscriber
 * cancels its own child subscriptions and then the downstream one, and isUnsubscribed reports the
 * downstream state. toArray turns the set stream into a value stream that emits the accumulated
 * entries on each stable signal.
 */
package com.zenmelin.rx;

import java.util.ArrayList;
import java.util.TreeMap;

public class RxSet {
    /**
     * Entries failing the predicate are turned into deletes via convertEntryToDelete, so an entry
     * that stops matching is removed downstream; a null result from that converter sends nothing
     * at all.
     */
    public static <E, D, Extra> RxObservable<RxSetObserver<E, D>, Extra> filter(RxObservable<RxSetObserver<E, D>, Extra> observable, final RxObservable.Func1<E, Boolean> predicate, final RxObservable.Func1<E, D> convertEntryToDelete) {
        return observable.lift(new OperatorFilter<>(predicate, convertEntryToDelete));
    }

    /**
     * Entries go through convertEntry and deletes through convertDelete; a converter returning
     * null drops that event, and a converter exception is sent downstream as onError.
     */
    public static <E, D, R, S, Extra> RxObservable<RxSetObserver<R, S>, Extra> map(RxObservable<RxSetObserver<E, D>, Extra> observable, final RxObservable.Func1<E, R> convertEntry, final RxObservable.Func1<D, S> convertDelete) {
        return observable.lift(new OperatorMap<>(convertEntry, convertDelete));
    }

    /**
     * convertToId gives each entry's key; a later entry with the same key replaces the earlier one
     * in the emitted list.
     */
    public static <E, D, Extra> RxObservable<RxValueObserver<ArrayList<E>>, Extra> toArray(RxObservable<RxSetObserver<E, D>, Extra> observable, final RxObservable.Func1<E, D> convertToId) {
        return observable.lift(new OperatorToArray<>(convertToId));
    }

    private static class OperatorMap<E, D, R, S> implements RxObservable.Operator<RxSetObserver<R, S>, RxSetObserver<E, D>> {
        private final RxObservable.Func1<E, R> convertEntry;
        private final RxObservable.Func1<D, S> convertDelete;

        public OperatorMap(final RxObservable.Func1<E, R> convertEntry, final RxObservable.Func1<D, S> convertDelete) {
            this.convertEntry = convertEntry;
            this.convertDelete = convertDelete;
        }

        @Override
        public RxSubscriber<RxSetObserver<E, D>> call(final RxSubscriber<RxSetObserver<R, S>> subscriber) {
            return new Subscriber(subscriber);
        }

        private class Subscriber extends RxSubscriber<RxSetObserver<E, D>> implements RxSetObserver<E, D> {
            private final RxSubscriber<RxSetObserver<R, S>> subscriber;

            public Subscriber(final RxSubscriber<RxSetObserver<R, S>> subscriber) {
                this.subscriber = subscriber;
            }

            @Override
            public void unsubscribe() {
                // super.unsubscribe cancels the child subscriptions added to this subscriber
                // before the downstream subscriber is cancelled.
                super.unsubscribe();
                subscriber.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                // The state comes from the downstream subscriber, so once that is unsubscribed,
                // add on this one cancels any new subscription at once.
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
            public void onExecute(RxObserver.Event<RxSetObserver<E, D>> event) {
                // The event calls back onNext or onDelete on this subscriber, which is also passed
                // as the subscription argument.
                event.execute(this, this);
            }

            @Override
            public void onNext(E value) {
                // On an exception the converted event is not forwarded; only the error goes
                // downstream.
                try {
                    R _value = convertEntry.call(value);
                    if (_value != null)
                        subscriber.onExecute(new RxSetObserver.EventNext<>(_value));
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }

            @Override
            public void onDelete(D value) {
                try {
                    S _value = convertDelete.call(value);
                    if (_value != null)
                        subscriber.onExecute(new RxSetObserver.EventDelete<>(_value));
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

    private static class OperatorToArray<E, D> implements RxObservable.Operator<RxValueObserver<ArrayList<E>>, RxSetObserver<E, D>> {
        private final RxObservable.Func1<E, D> convertToId;

        public OperatorToArray(final RxObservable.Func1<E, D> convertToId) {
            this.convertToId = convertToId;
        }

        @Override
        public RxSubscriber<RxSetObserver<E, D>> call(final RxSubscriber<RxValueObserver<ArrayList<E>>> subscriber) {
            return new Subscriber(subscriber);
        }

        private class Subscriber extends RxSubscriber<RxSetObserver<E, D>> implements RxSetObserver<E, D> {
            private final RxSubscriber<RxValueObserver<ArrayList<E>>> subscriber;
            // entries keyed by their id, so deletes can remove them
            TreeMap<D, E> values = new TreeMap<>();

            public Subscriber(final RxSubscriber<RxValueObserver<ArrayList<E>>> subscriber) {
                this.subscriber = subscriber;
            }

            @Override
            public void unsubscribe() {
                super.unsubscribe();
                subscriber.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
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
            public void onExecute(RxObserver.Event<RxSetObserver<E, D>> event) {
                event.execute(this, this);
            }

            @Override
            public void onNext(E value) {
                // TreeMap put replaces any entry with the same id; keys use natural ordering, so
                // ids must be Comparable and a null id throws NullPointerException. There is no
                // try here, so a converter exception reaches the caller.
                values.put(convertToId.call(value), value);
            }

            @Override
            public void onDelete(D value) {
                // Removing an id that is not present leaves the map unchanged.
                values.remove(value);
            }

            @Override
            public void onStable() {
                // A fresh list in ascending id order is built on every stable, even if nothing
                // changed. E.g. next a (id 2), next b (id 1), delete 2, stable emits [b]; a
                // further stable emits [b] again.
                final ArrayList<E> list = new ArrayList<>(values.values());
                subscriber.onExecute(new RxValueObserver.EventNext<>(list));
                // The value event goes first so downstream has the new list when the stable signal
                // arrives.
                subscriber.onStable();
            }
        }
    }

    private static class OperatorFilter<E, D> implements RxObservable.Operator<RxSetObserver<E, D>, RxSetObserver<E, D>> {
        RxObservable.Func1<E, Boolean> predicate;
        RxObservable.Func1<E, D> convertEntryToDelete;

        public OperatorFilter(RxObservable.Func1<E, Boolean> predicate, RxObservable.Func1<E, D> convertEntryToDelete) {
            this.predicate = predicate;
            this.convertEntryToDelete = convertEntryToDelete;
        }

        @Override
        public RxSubscriber<RxSetObserver<E, D>> call(RxSubscriber<RxSetObserver<E, D>> subscriber) {
            return new Subscriber(subscriber);
        }

        private class Subscriber extends RxSubscriber<RxSetObserver<E, D>> implements RxSetObserver<E, D> {
            private final RxSubscriber<RxSetObserver<E, D>> subscriber;
            /**
             * Set whenever anything, including an error, goes downstream; onStable reads and
             * clears it.
             */
            private boolean changed = false;

            public Subscriber(final RxSubscriber<RxSetObserver<E, D>> subscriber) {
                this.subscriber = subscriber;
            }

            @Override
            public void unsubscribe() {
                super.unsubscribe();
                subscriber.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                return subscriber.isUnsubscribed();
            }

            @Override
            public void onComplete() {
                subscriber.onComplete();
            }

            @Override
            public void onError(Throwable t) {
                subscriber.onError(t);
                changed= true;
            }

            @Override
            public void onExecute(RxObserver.Event<RxSetObserver<E, D>> event) {
                event.execute(this, this);
            }

            @Override
            public void onNext(E value) {
                try {
                    // A null predicate result unboxes to a NullPointerException, which the catch
                    // turns into onError.
                    if (predicate.call(value)) {
                        subscriber.onExecute(new RxSetObserver.EventNext<>(value));
                        changed= true;
                    } else {
                        // entries no longer matching are removed downstream
                        D v = convertEntryToDelete.call(value);
                        if (v != null) {
                            subscriber.onExecute(new EventDelete<>(v));
                            changed= true;
                        }
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                    changed= true;
                }
            }

            @Override
            public void onDelete(D value) {
                // Upstream deletes pass through unchecked, since the filter keeps no record of
                // which ids it forwarded.
                subscriber.onExecute(new EventDelete<>(value));
                changed= true;
            }

            @Override
            public void onStable() {
                // only forward stable when something was passed on since the last one
                if(changed)
                    subscriber.onStable();
                // Cleared in both cases, so e.g. a matching next followed by two stables forwards
                // only the first stable.
                changed = false;
            }
        }
    }
}
