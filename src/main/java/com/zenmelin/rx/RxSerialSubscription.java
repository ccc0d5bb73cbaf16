package com.zenmelin.rx;

/**
 * Holds one replaceable inner subscription: set unsubscribes the one it replaces, and once this is
 * unsubscribed, any newly set subscription is unsubscribed at once instead of kept.
 */
public class RxSerialSubscription implements RxSubscription {

    RxSubscription proxy;
    private boolean unsubscribed = false;

    public synchronized void set(RxSubscription proxy) {
        if (unsubscribed) {
            if (proxy != null)
                proxy.unsubscribe();
        } else {
            if (this.proxy != null)
                this.proxy.unsubscribe();
            this.proxy = proxy;
        }
    }

    public RxSubscription get() {
        return proxy;
    }

    @Override
    public synchronized void unsubscribe() {
        if (proxy != null)
            proxy.unsubscribe();
        unsubscribed = true;
        proxy = null;
    }

    @Override
    public synchronized boolean isUnsubscribed() {
        return unsubscribed;
    }
}
