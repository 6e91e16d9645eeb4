package com.torrador.mpa.content;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.content.res.Resources;

import com.torrador.mpa.R;

import app.formulas.FormulaDatabase;
import app.formulas.Settings;

import java.io.InputStream;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import reactive.Deferred;
import reactive.Task;

/**
 * Opens the application database in the background and keeps it available
 * to the UI. The database is rebuilt from the bundled raw resources when it
 * is not ready or was built for another app version.
 */
public final class DatabaseViewModel extends AndroidViewModel {

    /**
     * Holds at most one value, so callers of getCache that arrive after the open has finished
     * still receive the database.
     */
    private final ReplaySubject<FormulaDatabase> cacheSubject = ReplaySubject.createWithSize(1);

    public DatabaseViewModel(Application application) {
        super(application);
        // The version check and any rebuild open the database and read raw resources, so they run
        // on the IO workers and the result is published to cacheSubject.
        Task.fromCallable(this::needsRebuild).map(this::loadCache).runOn(Schedulers.io()).subscribe(cacheSubject);
    }

    public Deferred<FormulaDatabase> getCache() {
        return new Deferred<>(cacheSubject.firstOrError());
    }

    /**
     * Rebuilds the cache if requested and returns a database opened on it.
     */
    private FormulaDatabase loadCache(Boolean needsRebuild) {
        // Passing the app version makes the stored cache version match it after the rebuild, so
        // the version test in needsRebuild no longer triggers.
        if (needsRebuild) writeCache(Settings.getAppVersion(getContext()));
        return new FormulaDatabase(getContext());
    }

    /**
     * Opens the raw data resource for the given item type, or returns null
     * for an unknown type.
     */
    private static InputStream openDataResource(Resources r, int resId) {
        int id;
        // Item types 0, 1 and 2 map to chords, scales and intervals. Any other value yields null.
        switch (resId) {
            case 0:
                id = R.raw.chords;
                break;
            case 1:
                id = R.raw.scales;
                break;
            case 2:
                id = R.raw.intervals;
                break;
            default:
                return null;
        }
        return r.openRawResource(id);
    }

    /**
     * Returns whether the cache needs to be rebuilt: when it is not
     * localized, is new, or the stored version differs from the app version.
     */
    private boolean needsRebuild() {
        final Context context = getContext();
        final int lastVernum = Settings.getAppVersion(context);
        final int curVernum = Settings.getCacheVersion(context);

        final FormulaDatabase database = new FormulaDatabase(context);
        boolean needsRebuild = !database.isLocalized() || database.isNewDatabase()
                || lastVernum != curVernum;
        // This instance is only inspected and then closed. loadCache opens a separate one for the
        // UI.
        database.close();

        return needsRebuild;
    }

    private Context getContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * Rebuilds and writes the cache of the app data.
     */
    private void writeCache(int curVernum) {
        final Context context = getContext();
        final Resources resources = context.getResources();
        final FormulaDatabase database = new FormulaDatabase(context);
        database.importFromStreams(resId -> openDataResource(resources, resId));
        // Written only after the import returns, so an import that throws leaves the old version
        // and forces another rebuild.
        Settings.setCacheVersion(context, curVernum);
        database.close();
    }
}
