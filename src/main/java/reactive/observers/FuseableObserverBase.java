package reactive.observers;

import t0.f_2;

/**
 * Observer that relays events to a downstream observer and hands itself to it
 * as the queue disposable.
 */
public abstract class FuseableObserverBase<T, R> implements f_2<T>, b1.a_2<R> {

    protected final f_2<? super R> downstream;

    protected w0.b_2 upstream;

    protected b1.a_2<T> queue;

    protected boolean done;

    protected int sourceMode;

    public FuseableObserverBase(f_2<? super R> downstream) {
        this.downstream = downstream;
    }

    @Override public void a(Throwable e) {
        // Once done is set, a later error never reaches the downstream a second time; it goes to
        // h1.a_2.n instead.
        if (done) {
            h1.a_2.n(e);
            return;
        }
        done = true;
        downstream.a(e);
    }

    @Override public final void b(w0.b_2 d) {
        // The new upstream is adopted only when z0.c_2.f accepts it against the current upstream;
        // otherwise nothing else here runs.
        if (z0.c_2.f(upstream, d)) {
            this.upstream = d;

            // The queue is kept only when the upstream implements b1.a_2; otherwise it stays null.
            if (d instanceof b1.a_2<?>) {
                queue = (b1.a_2<T>) d;
            }

            // Returning false from beforeDownstream keeps this observer from the downstream and
            // skips afterDownstreamSubscribe.
            if (beforeDownstream()) {
                downstream.b(this);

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

    @Override public void c() {
        // Completion after a terminal signal is dropped, so the downstream terminates at most
        // once.
        if (done) {
            return;
        }
        done = true;
        downstream.c();
    }

    @Override public void d() {
        upstream.d();
    }

    protected final void fail(Throwable t) {
        x0.b_2.b(t);

        // The upstream is disposed before the error is signalled, and a still honours done.
        upstream.d();

        a(t);
    }
}
