/*
 * Tests the notification prompt that ASK mode posts when a client outside the whitelist connects,
 * and how the app answers each of its actions. start() sets ASK before the server starts, so every
 * loopback request begins refused. refusedAndPrompted() triggers one prompt and fetches it, and
 * tap() hands a notification action's intent straight to onStartCommand. The last test checks
 * AppReplaceReceiver, which restarts the service only when autostart is set and the server is
 * running.
 */
package com.sylador.simpleserver;

import static com.sylador.simpleserver.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import com.sylador.simpleserver.receiver.AppReplaceReceiver;
import com.sylador.simpleserver.service.ServerService;
import appsettings.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    AppSettings settings = App.components.appSettings;
    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    ServiceController<ServerService> service;

    @Before
    public void start() throws Exception {
        settings.setWhiteListMode(EnumSet.of(WhiteListMode.ASK));
        service = TestSupport.startServer(TestSupport.folder(temp.getRoot(), "a.txt"));
    }

    @After
    public void stop() {
        if (ServerService.instance != null) service.destroy();
    }

    /** Connects from outside the whitelist and returns the prompt that this posts. */
    Notification refusedAndPrompted() throws Exception {
        // A refused client gets an empty reply; idling lets the service post its prompt on the
        // main looper.
        assertEquals("", get("/a.txt"));
        idle();
        // nextNotificationId - 1 is the id of the notification posted most recently.
        return shadowOf(notifications).getNotification(service.get().nextNotificationId - 1);
    }

    void tap(PendingIntent action) {
        Intent intent = shadowOf(action).getSavedIntent();
        // Calling onStartCommand with the saved intent does what the system would do when the user
        // taps that action.
        service.get().onStartCommand(intent, 0, 1);
    }

    @Test
    public void allowLetsTheClientInWhileTheServiceLives() throws Exception {
        Notification prompt = refusedAndPrompted();
        assertEquals("new_connections", prompt.getChannelId());
        assertNotNull(notifications.getNotificationChannel("new_connections"));
        assertNotNull(notifications.getNotificationChannel("http_service"));
        // The tests use the actions by position: 0 allows, 1 denies, 2 adds to the whitelist.
        assertEquals(3, prompt.actions.length);
        tap(prompt.actions[0].actionIntent);
        // Allowing removes the prompt posted as id 100, and the next request gets in.
        assertNull(shadowOf(notifications).getNotification(100));
        assertEquals(200, status(get("/a.txt")));
        // Allowing lasts only while the service lives; nothing is added to the saved list.
        assertTrue(settings.getWhiteListOfIps().isEmpty());
    }

    @Test
    public void denyAndSwipingAwayRefuseTheClientAndStopAsking() throws Exception {
        // Round one uses the deny button and round two the swipe (deleteIntent). Both must refuse
        // the client without posting a new prompt.
        for (boolean swipe : new boolean[]{false, true}) {
            Notification prompt = refusedAndPrompted();
            tap(swipe ? prompt.deleteIntent : prompt.actions[1].actionIntent);
            assertEquals("", get("/a.txt"));
            idle();
            // Exactly one notification remains, so no further prompt was posted for the denied
            // client.
            assertEquals(0, shadowOf(notifications).getAllNotifications().size() - 1);
            // Clearing the denied IPs makes the next round prompt again.
            service.get().deniedIps.clear();
        }
    }

    @Test
    public void addToWhitelistStoresTheClientForTheNextStart() throws Exception {
        tap(refusedAndPrompted().actions[2].actionIntent);
        // Adding to the whitelist saves the IP and adds PREDEFINED to the mode, so it outlasts the
        // service.
        assertTrue(settings.getWhiteListOfIps().contains("127.0.0.1"));
        assertEquals(EnumSet.of(WhiteListMode.ASK, WhiteListMode.PREDEFINED), settings.getWhiteListMode());
        service.destroy();
        // The new service reads the saved whitelist, so the client is served without being asked.
        service = TestSupport.startServer(temp.getRoot());
        assertEquals(200, status(get("/a.txt")));
    }

    @Test
    public void anUpdateRestartsTheServerOnlyWithAutostartAfterARun() {
        Context app = RuntimeEnvironment.getApplication();
        // Autostart is off, so a package update starts nothing.
        new AppReplaceReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        settings.prefs.edit().putBoolean("autostart", true).apply();
        // Even with autostart on, a direct BOOT_COMPLETED to this receiver starts nothing.
        new AppReplaceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The update broadcast, sent with autostart on and the server running, leads to the
        // service being started.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle();
        assertEquals(ServerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        service.destroy();
        // Once the service is destroyed, the same update no longer restarts it.
        new AppReplaceReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
