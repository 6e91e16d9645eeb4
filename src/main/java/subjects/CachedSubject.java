package subjects;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.ReplaySubject;
import reactive.Deferred;

/**
 * An observer that keeps the last values it receives and replays them to later subscribers.
 *
 * @param <T> the value type
 */
public final class CachedSubject<T> implements Observer<T> {

    private final ReplaySubject<T> subject;

    private CachedSubject(ReplaySubject<T> subject) {
        this.subject = subject;
    }

    /**
     * Keeps at most size values.
     */
    public static <T> CachedSubject<T> withSize(int size) {
        return new CachedSubject<>(ReplaySubject.createWithSize(size));
    }

    /**
     * The first value received, whether it has arrived yet or not.
     */
    public Deferred<T> first() {
        return new Deferred<>(subject.firstOrError());
    }

    @Override
    public void onSubscribe(Disposable d) {
        subject.onSubscribe(d);
    }

    @Override
    public void onNext(T t) {
        subject.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        subject.onError(e);
    }

    @Override
    public void onComplete() {
        subject.onComplete();
    }
}
