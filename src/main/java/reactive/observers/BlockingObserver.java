package reactive.observers;

import java.util.concurrent.CountDownLatch;

import io.reactivex.CompletableObserver;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.util.BlockingHelper;
import io.reactivex.internal.util.ExceptionHelper;

/**
 * Observer that lets a thread block until a value, an error or
 * completion arrives.
 *
 * @param <T> the value type
 */
public final class BlockingObserver<T>
extends CountDownLatch
implements SingleObserver<T>, CompletableObserver {

    T value;
    Throwable error;

    Disposable upstream;

    volatile boolean cancelled;

    public BlockingObserver() {
        // A count of 1 means the first of onError, onComplete or onSuccess releases waiters; later signals only overwrite
        // fields.
        super(1);
    }

    @Override
    public void onError(Throwable t) {
        error = t;
        countDown();
    }

    @Override
    public void onSubscribe(Disposable d) {
        this.upstream = d;
        // A cancel that arrived before the upstream disposes it as soon as it is set.
        if (cancelled) {
            d.dispose();
        }
    }

    @Override
    public void onComplete() {
        countDown();
    }

    @Override
    public void onSuccess(T t) {
        value = t;
        countDown();
    }

    public T awaitValue() {
        // An already-signalled latch skips waiting entirely.
        if (getCount() != 0) {
            try {
                BlockingHelper.verifyNonBlocking();
                await();
            } catch (InterruptedException ex) {
                // On interruption the upstream is disposed before the exception is rethrown.
                cancel();
                throw ExceptionHelper.wrapOrThrow(ex);
            }
        }
        Throwable e = error;
        // An error wins over any stored value; completion without a value returns null.
        if (e != null) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
        return value;
    }

    void cancel() {
        cancelled = true;
        Disposable d = upstream;
        if (d != null) {
            d.dispose();
        }
    }
}
