/*
 * Observes a Completable once: it runs the given Action on completion and sends any error, wrapped
 * in OnErrorNotImplementedException, to RxJavaPlugins.onError. The inherited reference holds the
 * upstream Disposable. It is set once in onSubscribe and replaced by the DISPOSED marker after
 * either terminal event or dispose, which isDisposed checks. A Throwable raised by the action or
 * by the error path is rethrown if fatal and otherwise passed to RxJavaPlugins.onError instead of
 * the caller.
 */
package reactive.observers;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Observer that runs an action on completion and passes errors on to the
 * global error handler.
 */
public final class CallbackObserver extends AtomicReference<Disposable>
            implements CompletableObserver, Disposable, Consumer<Throwable> {

    /**
     * The error consumer is this object, so onError ends in accept, which wraps the error in OnErrorNotImplementedException.
     */
    final Consumer<? super Throwable> errorConsumer = this;

    final Action onCompleteAction;

    public CallbackObserver(Action onCompleteAction) {
        this.onCompleteAction = onCompleteAction;
    }

    @Override
    public void onError(Throwable t) {
        try {
            errorConsumer.accept(t);
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            RxJavaPlugins.onError(ex);
        }
        lazySet(DisposableHelper.DISPOSED);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // setOnce keeps only the first upstream; a second one is disposed and reported as a
        // protocol violation.
        DisposableHelper.setOnce(this, d);
    }

    @Override
    public void onComplete() {
        try {
            onCompleteAction.run();
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            RxJavaPlugins.onError(ex);
        }
        lazySet(DisposableHelper.DISPOSED);
    }

    @Override
    public void dispose() {
        // Atomically swaps in DISPOSED and disposes the upstream that was held, if any.
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }

    @Override
    public void accept(Throwable t) {
        RxJavaPlugins.onError(new OnErrorNotImplementedException(t));
    }
}
