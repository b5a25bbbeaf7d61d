/*
 * Saves and reads a selected item position, and optionally a row id, in a Bundle under two fixed
 * keys, so a screen can restore its selection after being recreated.
 */
package net.obretro.tv.helpers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;

public final class SelectedPositionHelper {

    private static final String EXTRA_SAVED_POSITION = "saved_position";
    private static final String EXTRA_SAVED_ROW_ID   = "saved_row_id";

    public static Pair<Integer, Integer> getSaved(@NonNull Bundle state) {
        int position = state.getInt(EXTRA_SAVED_POSITION, 0);
        // With no saved row id, Bundle.getInt returns 0, the same default that the position gets
        // explicitly.
        int rowId = state.getInt(EXTRA_SAVED_ROW_ID);
        return Pair.create(position, rowId);
    }

    public static int getSavedPosition(@NonNull Bundle state){
        return state.getInt(EXTRA_SAVED_POSITION, 0);
    }

    public static void savePosition(@NonNull Bundle state, int position, int rowId) {
        state.putInt(EXTRA_SAVED_POSITION, position);
        state.putInt(EXTRA_SAVED_ROW_ID, rowId);
    }

    /**
     * Writes only the position and leaves any row id saved earlier in the bundle unchanged.
     */
    public static void savePosition(@NonNull Bundle state, int position) {
        state.putInt(EXTRA_SAVED_POSITION, position);
    }

}
