/*
 * Restarts the server service after this app is updated, but only when the stored autostart and
 * running_state flags are both true; running_state is written by ServerService when the server
 * starts and stops.
 */
package com.sylador.simpleserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sylador.simpleserver.App;
import com.sylador.simpleserver.service.ServerService;

import appsettings.AppSettings;

import app.ui.listeners.ForegroundServices;

public class AppReplaceReceiver extends BroadcastReceiver {
    public final AppSettings settings = App.components.appSettings;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action returns at once, so the receiver only reacts to its own
        // package being replaced.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
            return;

        // Restart the server after an app update only if autostart is on and it was running
        if (!settings.prefs.getBoolean("autostart", false) ||
                !settings.prefs.getBoolean("running_state", false))
            return;


        Intent startServer = new Intent(context, ServerService.class);

        // From Android O, apps are restricted from starting services in the background, so the
        // start goes through ForegroundServices.startServiceFromContext; older versions use plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundServices.startServiceFromContext(context, startServer);
        } else {
            context.startService(startServer);
        }
    }
}
