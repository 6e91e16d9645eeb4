/*
 * Round-trips an ExtendableSavedState, with its keyed bundles and its super state, through a
 * Parcel and checks both ways of reading it back.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    private static Bundle bundle(String key, int value) {
        Bundle b = new Bundle();
        b.putInt(key, value);
        return b;
    }

    @Test
    public void keyedBundlesAndSuperStateSurviveAParcel() {
        ExtendableSavedState state = new ExtendableSavedState(bundle("super", 7));
        state.states.put("first", bundle("n", 1));
        state.states.put("second", bundle("n", 2));

        Parcel parcel = Parcel.obtain();
        // The state is written twice, first bare and then by writeParcelable with its class name,
        // and it must be read back in that same order.
        state.writeToParcel(parcel, 0);
        parcel.writeParcelable(state, 0);
        parcel.setDataPosition(0);
        // The plain creator (no class loader), then the framework's read (with a loader).
        ExtendableSavedState plain = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        ExtendableSavedState loaded = parcel.readParcelable(getClass().getClassLoader());
        // Recycled only after both reads, since the parcel holds both copies.
        parcel.recycle();

        for (ExtendableSavedState read : new ExtendableSavedState[]{plain, loaded}) {
            assertEquals(2, read.states.size());
            assertEquals(1, read.states.get("first").getInt("n"));
            assertEquals(2, read.states.get("second").getInt("n"));
            // The super state was a Bundle, so it is cast back to read its value.
            assertEquals(7, ((Bundle) read.getSuperState()).getInt("super"));
        }
    }
}
