package reactive.observers;

import t0.f_2;

/**
 * Disposable that delivers at most one value to the downstream, keeping its
 * state in the inherited integer.
 * @param <T> the value type
 */
public class DeferredScalarDisposable<T>
extends WorkInProgressCounter<T> {

    protected T value;

    protected final f_2<? super T> downstream;

    public DeferredScalarDisposable(f_2<? super T> downstream) {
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

        f_2<? super T> ds = downstream;

        // In state 8 the value goes into the field and the state moves to 16.
        if (s == 8) {
            this.value = value;
            lazySet(16);
            // This nulls the parameter, so in this branch e receives null.
            value = null;
        } else {
            lazySet(2);
        }
        ds.e(value);
        // No completion is signalled if the downstream disposed this during e.
        if (get() != 4) {
            ds.c();
        }
    }

    /**
     * Returns true if this disposable has been disposed.
     * @return true if this disposable has been disposed
     */
    public final boolean isDisposed() {
        return get() == 4;
    }

    @Override
    public void d() {
        set(4);
        value = null;
    }
}
