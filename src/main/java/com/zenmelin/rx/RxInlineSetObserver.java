package com.zenmelin.rx;

/**
 * Base observer that runs each event against itself, passes errors to the shared RxInlineObserver
 * handler or drops them when none is set, and ignores completion.
 */
public abstract class RxInlineSetObserver<E, D> implements RxObserver<RxSetObserver<E,D>>, RxSetObserver<E,D> {

    @Override
    public void onExecute(RxSubscription subscription, Event<RxSetObserver<E, D>> event) {
        event.execute(subscription, this);
    }

    @Override
    public void onError(RxSubscription subscription, Throwable t) {
        if (RxInlineObserver.handler != null)
            RxInlineObserver.handler.handle(t);
    }

    @Override
    public void onComplete(RxSubscription subscription) {

    }
}
