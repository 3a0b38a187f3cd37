/*
 * Opens the notepad filter form by handing a new NotepadFiltersFormFragment to the shared
 * MainActivity setup, with its boolean flag false.
 */
package ru.melsatix.android.controller.activities.ads.saved;

import android.os.Bundle;

import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.ads.saved.NotepadFiltersFormFragment;

public class NotepadFiltersActivity extends MainActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, new NotepadFiltersFormFragment(), false);
    }
}
