/*
 * Pushes batches of events from a producer to one observer per subscription, with optional Android
 * Handlers choosing where each side runs. subscribe builds an ObservableSubscription and calls
 * OnSubscribe.subscribed with it, either on the subscribe handler or inline. The producer then
 * queues events through onExecute and releases them with onStable, onError or onComplete, which
 * replay the batch to the observer on the observation looper. unsubscribe, or delivery of
 * onComplete, ends the subscription and calls OnSubscribe.unsubscribed. lift makes a new
 * observable that wraps each subscriber with an Operator before it reaches the source.
 */
package com.zenmelin.rx;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RxObservable<E, Extra> {

    private static final String TAG = "RxObservable";

    private static final boolean DEBUG = false;

    private static AtomicInteger observableSubscriptions = new AtomicInteger(0);
    private static final Map<String, AtomicInteger> observableSubscriptionsDescriptions = new TreeMap<String, AtomicInteger>();

    private OnSubscribe<E, Extra> onSubscribe;

    /**
     * Null means run inline on the calling thread; each subscription copies these when it is
     * created, so later changes reach only later subscriptions.
     */
    private Handler dispatchSubscriptionsTo, dispatchObservationsTo;

    /**
     * Formats each entry as key=count followed by ", ", so two entries give a=2, b=1, with a
     * trailing separator.
     */
    private static String getSubscriptionDescription() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, AtomicInteger> d : observableSubscriptionsDescriptions.entrySet()) {
            result.append(d.getKey()).append("=").append(d.getValue()).append(", ");
        }
        return result.toString();
    }

    private RxObservable(OnSubscribe<E, Extra> onSubscribe) {
        this.onSubscribe = onSubscribe;
    }

    public static <S, Extra> RxObservable<S, Extra> Create(OnSubscribe<S, Extra> onSubscribe) {
        return new RxObservable<S, Extra>(onSubscribe);
    }

    public final RxSubscription subscribe(String description, RxObserver<E> observer) {
        return subscribe(description, observer, null);
    }

    /**
     * subscribed may already have run inline by the time this returns, so the producer can be
     * emitting before the caller holds the subscription.
     */
    public final RxSubscription subscribe(String description, RxObserver<E> observer, Extra extra) {
        ObservableSubscription<E, Extra> subscription = new ObservableSubscription<>(description, onSubscribe, dispatchSubscriptionsTo, observer, dispatchObservationsTo, extra);
        subscription.dispatchSubscribeToSubscriber();
        return subscription;
    }

    public final Handler getSubscribeOn() {
        return dispatchSubscriptionsTo;
    }

    public final Handler getObserveOn() {
        return dispatchObservationsTo;
    }

    /**
     * Changes this observable and returns it; no copy is made.
     */
    public final RxObservable<E,Extra> subscribeOn(Handler where) {
        this.dispatchSubscriptionsTo = where;
        return this;
    }

    public final RxObservable<E,Extra> observeOn(Handler where) {
        this.dispatchObservationsTo = where;
        return this;
    }

    /**
     * Callbacks invoked when an observer subscribes to or unsubscribes from an observable.
     *
     * @param <S> Type parameter.
     */
    public interface OnSubscribe<S, Extra> {
        /**
         * callback that is invoked by ObservableSubscription upon observer subscribe
         *
         * @param s the subscriber that represents the observer in the handler subscription context
         * @param extra extra sent along at subscription
         */
        void subscribed(RxSubscriber<S> s, Extra extra);

        /**
         * callback that is invoked by ObservableSubscription upon observer unsubscribe
         *
         * @param s the subscriber that represents the observer in the handler subscription context
         * @param extra extra sent along at subscription
         */
        void unsubscribed(RxSubscriber<S> s, Extra extra);
    }

    /**
     * Maps a downstream subscriber of A to the upstream subscriber of X that the source feeds.
     */
    public interface Operator<A, X> extends RxObservable.Func1<RxSubscriber<A>, RxSubscriber<X>> {

    }

    public interface Func1<A, X> {

        X call(A argument);
    }

    public static class ObservableSubscription<E, Extra> extends RxSubscriber<E> {

        private static final String TAG = "ObservableSubscription";

        private final String description; // for debugging purposes
        private final OnSubscribe<E, Extra> onSubscribe;
        /**
         * Non-null while live; cleared under the lock by unsubscribe or by onComplete delivery,
         * and isUnsubscribed reports exactly this.
         */
        RxObserver<E> observer;

        /**
         * Events waiting for the next release; replaced after each onStable and onError, and set
         * to null by onComplete so that later onExecute calls throw.
         */
        ArrayList<RxObserver.Event<E>> queued = new ArrayList<RxObserver.Event<E>>();
        Handler dispatchSubscriptionsTo, dispatchObservationsTo;

        Extra extra;

        ObservableSubscription(String description, OnSubscribe<E, Extra> onSubscribe, Handler dispatchSubscriptionsTo, RxObserver<E> observer, Handler dispatchObservationsTo, Extra extra) {
            this.description = description;
            this.onSubscribe = onSubscribe;
            this.observer = observer;

            this.dispatchObservationsTo = dispatchObservationsTo;
            this.dispatchSubscriptionsTo = dispatchSubscriptionsTo;
            this.extra = extra;
        }

        synchronized RxObserver<E> getObserver() {
            return observer;
        }

        /**
         * Takes the observer atomically, so only the first of unsubscribe and onComplete delivery
         * goes on with it.
         */
        synchronized RxObserver<E> clearObserver() {
            RxObserver<E> o = observer;
            observer = null;
            return o;
        }

        /**
         * Must run on the observation looper, or on any thread when there is none; the observer
         * then gets onComplete and the producer gets unsubscribed. A repeat call finds no observer
         * and does nothing past super.unsubscribe.
         */
        @Override
        public void unsubscribe() {
            RxObserver<E> observer = clearObserver();
            super.unsubscribe();

            if (observer != null) {
                boolean noComplaints = dispatchObservationsTo == null || dispatchObservationsTo.getLooper() == Looper.myLooper();
                if (noComplaints) {
                    observer.onComplete(this);

                    // Unregister subscription description
                    removeSubscriptionDescription(description);
                    dispatchUnsubscribeToSubscriber();
                } else {
                    throw new IllegalStateException("only subscribed unsubscribe from the handler that is observing (should be "+dispatchObservationsTo.getLooper()+"; not "+Looper.myLooper()+")");
                }
            }
        }

        /**
         * Exceptions from subscribed are turned into onError, so they reach the observer instead
         * of the thread that ran the dispatch.
         */
        private void dispatchSubscribeToSubscriber() {
            addSubscriptionDescription(description);
            Runnable dispatch = new Runnable() {
                @Override
                public void run() {
                    try {
                        onSubscribe.subscribed(ObservableSubscription.this, extra);
                    } catch (Throwable t) {
                        ObservableSubscription.this.onError(t);
                    }
                }
            };
            if (dispatchSubscriptionsTo != null) {
                dispatchSubscriptionsTo.post(dispatch);
            } else {
                dispatch.run();
            }
        }

        private void dispatchUnsubscribeToSubscriber() {
            Runnable dispatch = new Runnable() {
                @Override
                public void run() {
                    try {
                        onSubscribe.unsubscribed(ObservableSubscription.this, extra);
                    } catch (Throwable t) {
                        ObservableSubscription.this.onError(t);
                    }
                }
            };
            if (dispatchSubscriptionsTo != null) {
                dispatchSubscriptionsTo.post(dispatch);
            } else {
                dispatch.run();
            }
        }

        @Override
        public synchronized boolean isUnsubscribed() {
            return observer == null;
        }

        @Override
        public void onComplete() {
            // The field initializer takes the current queue while the runnable is built, before
            // queued is nulled below, so a posted runnable still has the batch.
            Runnable processQueue = new Runnable() {
                ArrayList<RxObserver.Event<E>> queued = ObservableSubscription.this.queued;

                @Override
                public void run() {
                    RxObserver<E> stillAlive = ObservableSubscription.this.clearObserver();
                    if (stillAlive != null) {
                        processEvents(stillAlive, queued);
                        // Delivery order: queued events, then onStable, then onComplete, then
                        // unsubscribed back to the producer.
                        stillAlive.onStable(ObservableSubscription.this);
                        stillAlive.onComplete(ObservableSubscription.this);
                        dispatchUnsubscribeToSubscriber();
                    }
                }
            };
            dispatch(processQueue);
            this.queued = null;
        }

        /**
         * Runs inline when there is no handler or the caller is already on its looper, otherwise
         * posts, so delivery may happen before or after the caller returns.
         */
        private void dispatch(Runnable processQueue) {
            if (dispatchObservationsTo != null && dispatchObservationsTo.getLooper() != Looper.myLooper()) {
                dispatchObservationsTo.post(processQueue);
            } else {
                processQueue.run();
            }
        }

        @Override
        public void onError(final Throwable throwable) {
            Runnable processQueue = new Runnable() {
                ArrayList<RxObserver.Event<E>> queued = ObservableSubscription.this.queued;

                @Override
                public void run() {
                    // getObserver rather than clearObserver: after an error the observer stays
                    // subscribed and can get later batches.
                    RxObserver<E> stillAlive = ObservableSubscription.this.getObserver();
                    if (stillAlive != null) {
                        processEvents(stillAlive, queued);
                        stillAlive.onError(ObservableSubscription.this, throwable);
                    }
                }
            };
            // The fresh list is set before dispatch; the runnable already holds the old one from
            // its field initializer.
            queued = new ArrayList<>();
            dispatch(processQueue);
        }

        @Override
        public void onExecute(RxObserver.Event<E> event) {
            if (queued == null) {
                throw new IllegalStateException("onComplete already called; onNext is invalid");
            }
            queued.add(event);
        }

        @Override
        public void onStable() {
            Runnable processQueue = new Runnable() {
                ArrayList<RxObserver.Event<E>> queued = ObservableSubscription.this.queued;

                @Override
                public void run() {
                    RxObserver<E> stillAlive = ObservableSubscription.this.getObserver();
                    if (stillAlive != null) {
                        processEvents(stillAlive, queued);
                        stillAlive.onStable(ObservableSubscription.this);
                    }
                }
            };

            dispatch(processQueue);
            // Swapped after dispatch; the runnable keeps the old list either way, and events
            // queued after this call wait for the next release.
            queued = new ArrayList<>();
        }

        private void processEvents(RxObserver<E> stillAlive, ArrayList<RxObserver.Event<E>> queued) {
            // queued is null when onComplete already ran, so a later onStable or onError releases
            // no events.
            if (queued != null) {
                for (RxObserver.Event<E> event : queued) {
                    stillAlive.onExecute(this, event);
                }
            }
        }
    }

    public final <R> RxObservable<R, Extra> lift(final Operator<R, E> lift) {
        RxObservable<R,Extra> lifted = new RxObservable<>(new OnSubscribe<R, Extra>() {
            // Remembers the wrapper each downstream subscriber got, so unsubscribed passes that
            // same wrapper upstream; synchronized because the two callbacks can arrive on
            // different threads.
            final Map<RxSubscriber<R>, RxSubscriber<E>> subscribersAlt = Collections.synchronizedMap(new HashMap<RxSubscriber<R>, RxSubscriber<E>>());
            @Override
            public void subscribed(RxSubscriber<R> obs, Extra extra) {
                // lift.call wraps each subscription's own subscriber, kept until it unsubscribes.
                RxSubscriber<E> subscriberAlt = lift.call(obs);
                subscribersAlt.put(obs, subscriberAlt);
                onSubscribe.subscribed(subscriberAlt, extra);
            }

            @Override
            public void unsubscribed(RxSubscriber<R> obs, Extra extra) {
                onSubscribe.unsubscribed(subscribersAlt.remove(obs), extra);
            }
        });
        // Copies the handlers as they are now; later subscribeOn or observeOn calls on the source
        // don't reach the lifted observable.
        lifted.setProperties(this);
        return lifted;
    }

    public <R> void setProperties(RxObservable<R, ?> other) {
        this.dispatchObservationsTo = other.dispatchObservationsTo;
        this.dispatchSubscriptionsTo = other.dispatchSubscriptionsTo;
    }

    static void addSubscriptionDescription(String description) {
    }

    static void removeSubscriptionDescription(String description) {
    }

}
