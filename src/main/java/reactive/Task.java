/*
 * Defines single-value sources as lambdas over ObservableSource.subscribe; fromCallable builds
 * them, and map and runOn chain them. Each operator returns a new Task whose subscribe wraps the
 * observer or the subscribing call. fromCallable hands the observer a DeferredScalarDisposable
 * before calling the callable, so disposing in onSubscribe stops the call. map puts a MapObserver
 * between this task and the observer, and runOn moves the whole subscription, the callable
 * included, onto the scheduler.
 */
package reactive;

import java.util.concurrent.Callable;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import reactive.observers.DeferredScalarDisposable;
import reactive.observers.FuseableObserverBase;

/**
 * A source of one value that is computed when an observer subscribes.
 *
 * @param <T> the value type
 */
public interface Task<T> extends ObservableSource<T> {

    /**
     * Calls the callable for each observer and signals its value, or its error.
     */
    static <T> Task<T> fromCallable(Callable<? extends T> callable) {
        return observer -> {
            DeferredScalarDisposable<T> d = new DeferredScalarDisposable<>(observer);
            observer.onSubscribe(d);
            if (d.isDisposed()) {
                return;
            }
            T value;
            try {
                value = callable.call();
            } catch (Throwable ex) {
                // Fatal errors such as VirtualMachineError are rethrown here instead of being
                // signalled.
                Exceptions.throwIfFatal(ex);
                if (d.isDisposed()) {
                    // The observer has been disposed, so the error goes to the global RxJava error
                    // handler instead of being lost.
                    RxJavaPlugins.onError(ex);
                } else {
                    observer.onError(ex);
                }
                return;
            }
            d.complete(value);
        };
    }

    default <R> Task<R> map(Function<? super T, ? extends R> mapper) {
        return observer -> subscribe(new MapObserver<T, R>(observer, mapper));
    }

    /**
     * Subscribes to this task on the scheduler, so the work runs there.
     */
    default Task<T> runOn(Scheduler scheduler) {
        // The observer's onSubscribe is also called on the scheduler's thread.
        return observer -> scheduler.scheduleDirect(() -> subscribe(observer));
    }

    final class MapObserver<T, R> extends FuseableObserverBase<T, R> {

        final Function<? super T, ? extends R> mapper;

        MapObserver(Observer<? super R> downstream, Function<? super T, ? extends R> mapper) {
            super(downstream);
            this.mapper = mapper;
        }

        @Override
        public void onNext(T t) {
            // Drops any item that arrives after the stream has ended.
            if (done) {
                return;
            }
            R value;
            try {
                value = mapper.apply(t);
            } catch (Throwable ex) {
                // A throwing mapper goes to the base class's fail, and nothing is sent downstream
                // for this item.
                fail(ex);
                return;
            }
            downstream.onNext(value);
        }

        /**
         * Takes part in no fusion, so poll is never called.
         */
        @Override
        public int requestFusion(int mode) {
            return NONE;
        }

        @Override
        public R poll() throws Exception {
            T t = queue.poll();
            // A null from the queue means it is empty; that null is passed on, not mapped.
            return t != null ? mapper.apply(t) : null;
        }

        @Override
        public boolean isDisposed() {
            // Takes its disposed state from the upstream.
            return upstream.isDisposed();
        }

        @Override
        public boolean isEmpty() {
            return queue.isEmpty();
        }

        @Override
        public void clear() {
            queue.clear();
        }

        @Override
        public boolean offer(R value) {
            throw new UnsupportedOperationException("Should not be called");
        }

        @Override
        public boolean offer(R v1, R v2) {
            throw new UnsupportedOperationException("Should not be called");
        }
    }
}
