package reactive.observers;

import io.reactivex.Observer;

/**
 * Disposable that delivers at most one value to the downstream, keeping its
 * state in the inherited integer.
 * @param <T> the value type
 */
public class DeferredScalarDisposable<T>
extends WorkInProgressCounter<T> {

    protected T value;

    protected final Observer<? super T> downstream;

    public DeferredScalarDisposable(Observer<? super T> downstream) {
        this.downstream = downstream;
    }

    /**
     * Complete the sequence with a <em>single</em> value.
     * @param value the value to signal
     */
    public final void complete(T value) {
        int s = get();
        // 0x36 is 2 | 4 | 16 | 32, so any of those states makes a repeat call return with no
        // signal.
        if ((s & 0x36) != 0) {
            // already completed or disposed
            return;
        }

        Observer<? super T> ds = downstream;

        // In state 8 the value goes into the field and the state moves to 16.
        if (s == 8) {
            this.value = value;
            lazySet(16);
            // This nulls the parameter, so in this branch onNext receives null.
            value = null;
        } else {
            lazySet(2);
        }
        ds.onNext(value);
        // No completion is signalled if the downstream disposed this during onNext.
        if (get() != 4) {
            ds.onComplete();
        }
    }

    /**
     * Returns true if this disposable has been disposed.
     * @return true if this disposable has been disposed
     */
    public final boolean isDisposed() {
        return get() == 4;
    }

    /**
     * Asynchronous fusion moves the state to 8; the value is then taken with poll.
     */
    @Override
    public final int requestFusion(int mode) {
        if ((mode & ASYNC) != 0) {
            lazySet(8);
            return ASYNC;
        }
        return NONE;
    }

    @Override
    public final T poll() {
        if (get() == 16) {
            T v = value;
            value = null;
            lazySet(32);
            return v;
        }
        return null;
    }

    @Override
    public final boolean isEmpty() {
        return get() != 16;
    }

    @Override
    public final void clear() {
        lazySet(32);
        value = null;
    }

    @Override
    public void dispose() {
        set(4);
        value = null;
    }
}
