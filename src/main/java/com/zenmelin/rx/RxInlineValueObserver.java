package com.zenmelin.rx;

/**
 * Base observer that keeps only the newest value between stable points: onNext stores it, and
 * onStable passes it to the subclass and then clears it, so a stable point with no new value
 * passes null.
 */
public abstract class RxInlineValueObserver<V> implements RxObserver<RxValueObserver<V>>, RxValueObserver<V> {

    /**
     * Newest value since the last onStable.
     */
    V value;

    @Override
    public void onExecute(RxSubscription subscription, Event<RxValueObserver<V>> event) {
        event.execute(subscription, this);
    }

    @Override
    public final void onNext(V value) {
        // wait until onStable
        this.value = value;
    }

    @Override
    public final void onStable(RxSubscription subscription) {
        onStable(subscription, value);
        this.value = null;
    }

    public abstract void onStable(RxSubscription subscription, V value);

    @Override
    public void onError(RxSubscription subscription, Throwable t) {
        if (RxInlineObserver.handler != null)
            RxInlineObserver.handler.handle(t);
    }

    @Override
    public void onComplete(RxSubscription subscription) {

    }
}
