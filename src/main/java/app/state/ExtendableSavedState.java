/*
 * Saves a parent View's state together with a map from string keys to Bundles, so several parts of
 * a view can each store their own state under a key. writeToParcel writes the parent state, then
 * the entry count, then all keys and then all Bundles as two parallel arrays. The private Parcel
 * constructor reads them back in that same order and pairs key i with Bundle i. CREATOR sends both
 * Parcel creation paths to that constructor.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.AbsSavedState;

/**
 * A {@link Parcelable} that manages saved states of object by their keys
 */
public class ExtendableSavedState extends AbsSavedState {

    /**
     * The reference is final but the map is mutable; callers put and get Bundles by key before
     * saving and after restoring.
     */
    public final SimpleArrayMap<String, Bundle> states;

    /**
     * Creates a new {@code ExtendableSavedState} instance
     *
     * @param superState state saved by parent {@code View} object, or {@code null}
     */
    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, after the parent state, or
     * keys and Bundles will be misread.
     */
    private ExtendableSavedState(Parcel source, ClassLoader classLoader) {
        super(source, classLoader);

        // The count is read first so both arrays can be sized to match what was written; a count
        // of 0 gives empty arrays and an empty map.
        final int size = source.readInt();
        final String[] keys = new String[size];
        source.readStringArray(keys);
        final Bundle[] values = new Bundle[size];
        source.readTypedArray(values, Bundle.CREATOR);

        // The map is presized to the count; the loop then restores each key with the Bundle at the
        // same index.
        states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            states.put(keys[i], values[i]);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // Map order is copied into two arrays so index i of keys and values always names the same
        // entry when read back.
        final int size = states.size();
        out.writeInt(size);

        final String[] keys = new String[size];
        final Bundle[] values = new Bundle[size];

        for (int i = 0; i < size; i++) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }

        out.writeStringArray(keys);
        // Bundles are written as a typed array with no flags, which matches the readTypedArray
        // call using Bundle.CREATOR.
        out.writeTypedArray(values, 0);
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" +
                Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states +
                "}";
    }

    /**
     * The ClassLoaderCreator variant lets the platform pass a class loader through to the parent
     * state.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel source,
                                                             ClassLoader loader) {
                    return new ExtendableSavedState(source, loader);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel source) {
                    // Without a loader the parent state is read with a null class loader.
                    return new ExtendableSavedState(source, null);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };

}
