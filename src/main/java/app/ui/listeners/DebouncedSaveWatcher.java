/*
 * Debounces saving while text is edited: each change removes the activity's pending saveRunnable
 * and posts it again 2000 ms later, so a save runs only after typing pauses for two seconds. Both
 * modes do the same.
 */
package app.ui.listeners;

import android.text.Editable;

import com.sylador.simpleserver.activity.main.MainActivity;

import textlinks.EmptyTextWatcher;

public final class DebouncedSaveWatcher extends EmptyTextWatcher {
    public final int mode;
    public final MainActivity activity;

    public DebouncedSaveWatcher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            case 0: {
                // Removing first keeps one pending save at most; for example, edits at 0 ms and
                // 1500 ms leave a single save at 3500 ms.
                activity.handler.removeCallbacks(activity.saveRunnable);
                activity.handler.postDelayed(activity.saveRunnable, 2000);
                break;
            }
            default: {
                activity.handler.removeCallbacks(activity.saveRunnable);
                activity.handler.postDelayed(activity.saveRunnable, 2000);
                break;
            }
        }
    }
}
