package reactive.observers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for queue disposables that keep their state in an atomic integer.
 *
 * @param <T> the value type
 */
public abstract class WorkInProgressCounter<T> extends AtomicInteger implements b1.a_2<T> {
}
