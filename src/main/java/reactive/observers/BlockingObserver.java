package reactive.observers;

import java.util.concurrent.CountDownLatch;

import t0.i_2;

/**
 * Observer that lets a thread block until a value, an error or
 * completion arrives.
 *
 * @param <T> the value type
 */
public final class BlockingObserver<T>
extends CountDownLatch
implements i_2<T>, t0.b_2 {

    T value;
    Throwable error;

    w0.b_2 upstream;

    volatile boolean cancelled;

    public BlockingObserver() {
        // A count of 1 means the first of a, c or d releases waiters; later signals only overwrite
        // fields.
        super(1);
    }

    @Override
    public void a(Throwable t) {
        error = t;
        countDown();
    }

    @Override
    public void b(w0.b_2 d) {
        this.upstream = d;
        // A cancel that arrived before the upstream disposes it as soon as it is set.
        if (cancelled) {
            d.d();
        }
    }

    @Override
    public void c() {
        countDown();
    }

    @Override
    public void d(T t) {
        value = t;
        countDown();
    }

    public T awaitValue() {
        // An already-signalled latch skips waiting entirely.
        if (getCount() != 0) {
            try {
                g1.a_2.a();
                await();
            } catch (InterruptedException ex) {
                // On interruption the upstream is disposed before the exception is rethrown.
                cancel();
                throw g1.b_2.a(ex);
            }
        }
        Throwable e = error;
        // An error wins over any stored value; completion without a value returns null.
        if (e != null) {
            throw g1.b_2.a(e);
        }
        return value;
    }

    void cancel() {
        cancelled = true;
        w0.b_2 d = upstream;
        if (d != null) {
            d.d();
        }
    }
}
