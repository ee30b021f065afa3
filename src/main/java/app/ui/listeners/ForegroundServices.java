/*
 * Two static helpers start a foreground service, one from a Context and one from MainActivity.
 * startForegroundService exists only from API 26, so callers must run on that level or newer.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.Intent;

import com.sylador.simpleserver.activity.main.MainActivity;

public abstract class ForegroundServices {
    public static void startServiceFromContext(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void startServiceFromActivity(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }
}
