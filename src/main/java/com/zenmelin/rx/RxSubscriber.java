/*
 * Base for subscribers that take events through onExecute plus completion, error and stable
 * signals, and own a list of child subscriptions cancelled when they unsubscribe. Subclasses
 * supply isUnsubscribed, which add and replace consult.
 */
package com.zenmelin.rx;

import java.util.ArrayList;

public abstract class RxSubscriber<E> implements RxSubscription {
    /**
     * Also serves as the lock for every change to the list.
     */
    final ArrayList<RxSubscription> subscriptions = new ArrayList<>();

    public abstract void onExecute(RxObserver.Event<E> event);
    public abstract void onComplete();
    public abstract void onError(Throwable t);
    public abstract void onStable();

    public void add(RxSubscription subscription) {
        // A subscription added after this one was unsubscribed is cancelled at once instead of
        // being stored. The check is made under the lock that unsubscribe clears the list under.
        synchronized (subscriptions) {
            if (!isUnsubscribed()) {
                subscriptions.add(subscription);
                return;
            }
        }
        subscription.unsubscribe();
    }

    /**
     * Removes without cancelling the subscription.
     */
    public void remove(RxSubscription subscription) {
        synchronized (subscriptions) {
            subscriptions.remove(subscription);
        }
    }

    @Override
    public void unsubscribe() {
        ArrayList<RxSubscription> list;
        synchronized (subscriptions) {
            // Children are cancelled from a copy outside the lock, so a child that calls add or
            // remove while being cancelled does not change the list being walked.
            list = new ArrayList<>(subscriptions);
            subscriptions.clear();
        }
        for (RxSubscription subscription : list) {
            subscription.unsubscribe();
        }
    }

    /**
     * Cancels the old subscription first; if this subscriber is already unsubscribed the new one
     * is cancelled too and null returned, otherwise the new one takes the old one's place in the
     * list and is returned.
     */
    public RxSubscription replace(RxSubscription oldSubscription, RxSubscription newSubscription) {
        if (oldSubscription != null)
            oldSubscription.unsubscribe();
        if (isUnsubscribed()) {
            newSubscription.unsubscribe();
            return null;
        } else {
            synchronized (subscriptions) {
                if (oldSubscription != null)
                    subscriptions.remove(oldSubscription);
                subscriptions.add(newSubscription);
            }
            return newSubscription;
        }
    }

}
