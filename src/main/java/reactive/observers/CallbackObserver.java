package reactive.observers;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Observer that runs an action on completion and passes errors on to the
 * global error handler.
 */
public final class CallbackObserver extends AtomicReference<w0.b_2>
            implements t0.b_2, w0.b_2, y0.c_2<Throwable> {

    /**
     * The error consumer is this object, so a ends in accept, which wraps the error in x0.c_2.
     */
    final y0.c_2<? super Throwable> errorConsumer = this;

    final y0.a_2 onCompleteAction;

    public CallbackObserver(y0.a_2 onCompleteAction) {
        this.onCompleteAction = onCompleteAction;
    }

    @Override
    public void a(Throwable t) {
        try {
            errorConsumer.accept(t);
        } catch (Throwable ex) {
            x0.b_2.b(ex);
            h1.a_2.n(ex);
        }
        // The reference is marked disposed only after the terminal handling has run.
        lazySet(z0.c_2.DISPOSED);
    }

    @Override
    public void b(w0.b_2 d) {
        z0.c_2.e(this, d);
    }

    @Override
    public void c() {
        try {
            onCompleteAction.run();
        } catch (Throwable ex) {
            x0.b_2.b(ex);
            h1.a_2.n(ex);
        }
        lazySet(z0.c_2.DISPOSED);
    }

    @Override
    public void d() {
        z0.c_2.a(this);
    }

    @Override
    public void accept(Throwable t) {
        h1.a_2.n(new x0.c_2(t));
    }
}
