package reactive.observers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Observer that relays events to a downstream observer and hands itself to it
 * as the queue disposable.
 */
public abstract class FuseableObserverBase<T, R> implements Observer<T>, QueueDisposable<R> {

    protected final Observer<? super R> downstream;

    protected Disposable upstream;

    protected QueueDisposable<T> queue;

    protected boolean done;

    protected int sourceMode;

    public FuseableObserverBase(Observer<? super R> downstream) {
        this.downstream = downstream;
    }

    @Override public void onError(Throwable e) {
        // Once done is set, a later error never reaches the downstream a second time; it goes to
        // RxJavaPlugins.onError instead.
        if (done) {
            RxJavaPlugins.onError(e);
            return;
        }
        done = true;
        downstream.onError(e);
    }

    @Override public final void onSubscribe(Disposable d) {
        // The new upstream is adopted only when DisposableHelper.validate accepts it against the current upstream;
        // otherwise nothing else here runs.
        if (DisposableHelper.validate(upstream, d)) {
            this.upstream = d;

            // The queue is kept only when the upstream implements QueueDisposable; otherwise it stays null.
            if (d instanceof QueueDisposable<?>) {
                queue = (QueueDisposable<T>) d;
            }

            // Returning false from beforeDownstream keeps this observer from the downstream and
            // skips afterDownstreamSubscribe.
            if (beforeDownstream()) {
                downstream.onSubscribe(this);

                afterDownstreamSubscribe();
            }
        }
    }

    /**
     * Called before this observer is handed to the downstream.
     * @return true if the downstream should receive this observer
     */
    protected boolean beforeDownstream() {
        return true;
    }

    /**
     * Called after the downstream has received this observer.
     */
    protected void afterDownstreamSubscribe() {

    }

    @Override public void onComplete() {
        // Completion after a terminal signal is dropped, so the downstream terminates at most
        // once.
        if (done) {
            return;
        }
        done = true;
        downstream.onComplete();
    }

    @Override public void dispose() {
        upstream.dispose();
    }

    protected final void fail(Throwable t) {
        Exceptions.throwIfFatal(t);

        // The upstream is disposed before the error is signalled, and onError still honours done.
        upstream.dispose();

        onError(t);
    }
}
