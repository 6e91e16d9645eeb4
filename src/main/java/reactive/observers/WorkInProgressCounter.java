package reactive.observers;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.internal.fuseable.QueueDisposable;

/**
 * Base class for queue disposables that keep their state in an atomic integer.
 *
 * @param <T> the value type
 */
public abstract class WorkInProgressCounter<T> extends AtomicInteger implements QueueDisposable<T> {

    @Override
    public final boolean offer(T value) {
        throw new UnsupportedOperationException("Should not be called");
    }

    @Override
    public final boolean offer(T v1, T v2) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
