package com.sylador.simpleserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import java.io.File;
import java.time.Duration;

/**
 * Starts the app under Robolectric (as TestApp, which sets up the host's stand-ins)
 * and serves -Dserve=FOLDER on -Dport=PORT (8080 by default)
 * until it is stopped. Left out of the normal test run: `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * What a user does: picks the folder, opens the app, allows notifications and taps the server
     * switch. Then Android's part: the service that the app asked for is created.
     */
    public static ServiceController<ServerService> start(File folder) {
        Application app = RuntimeEnvironment.getApplication();
        if (folder != null) App.components.appSettings.setStorageRoot(Uri.fromFile(folder.getAbsoluteFile()));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.binding.toggle.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ServerService.class, started).create().startCommand(0, 1);
    }

    /** Runs the main looper on the clock until the app stops the service, then destroys it. */
    public static void runUntilStopped(ServiceController<ServerService> service) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStoppedService() == null && !shadowOf(service.get()).isStoppedBySelf()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        service.destroy();
    }

    @Test
    public void serve() throws Exception {
        String port = System.getProperty("port");
        if (port != null) App.components.appSettings.prefs.edit().putInt("port", Integer.parseInt(port)).apply();
        String folder = System.getProperty("serve");
        ServiceController<ServerService> service = start(folder == null ? null : new File(folder));
        System.out.println("Serving " + App.components.appSettings.getStorageRoot(App.context).getUri()
                + " on port " + App.components.appSettings.getPort() + "; stop with Ctrl-C");
        runUntilStopped(service);
    }
}
