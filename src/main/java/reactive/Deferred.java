/*
 * Wraps a Single and offers two ways to consume it: await blocks the caller through a
 * BlockingObserver, and subscribe runs an Action through a CallbackObserver. Each call subscribes
 * to the source anew, so a source that does work on subscription does that work once per call.
 */
package reactive;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import reactive.observers.BlockingObserver;
import reactive.observers.CallbackObserver;

/**
 * A value that arrives later: it can be waited for, or an action can run once it is there.
 *
 * @param <T> the value type
 */
public final class Deferred<T> {

    private final Single<T> source;

    public Deferred(Single<T> source) {
        this.source = source;
    }

    /**
     * Blocks until the value arrives and returns it, or throws its error.
     */
    public T await() {
        BlockingObserver<T> observer = new BlockingObserver<>();
        source.subscribe(observer);
        return observer.awaitValue();
    }

    /**
     * Delivers the arrival on the scheduler's thread.
     */
    public Deferred<T> observeOn(Scheduler scheduler) {
        // Returns a new Deferred; this one keeps delivering on its original thread.
        return new Deferred<>(source.observeOn(scheduler));
    }

    /**
     * Runs the action once the value has arrived; disposing the result cancels it.
     */
    public Disposable subscribe(Action onArrival) {
        // ignoreElement drops the value, so the action learns only that the value arrived.
        return source.ignoreElement().subscribeWith(new CallbackObserver(onArrival));
    }
}
