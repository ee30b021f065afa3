/*
 * Runnable that calls refreshUi on the held MainActivity whenever it is run, so a UI refresh can
 * be posted to a handler or a view.
 */
package app.ui.listeners;

import com.sylador.simpleserver.activity.main.MainActivity;

public final class ActivityRefreshRunnable implements Runnable {
    public final MainActivity activity;

    public ActivityRefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.refreshUi();
    }
}
