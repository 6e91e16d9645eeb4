package schedulers;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The schedulers that background work runs on.
 */
public final class Workers {

    /**
     * Threads for blocking work such as file and database access.
     */
    public static Scheduler io() {
        return Schedulers.io();
    }
}
