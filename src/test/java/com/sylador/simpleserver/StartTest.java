package com.sylador.simpleserver;

import static com.sylador.simpleserver.TestSupport.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sylador.simpleserver.service.ServerService;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theLauncherStartsTheServerThatListsTheFolderUntilTheSwitchStopsIt() throws Exception {
        TestSupport.usePort();
        ServiceController<ServerService> service = Launcher.start(TestSupport.folder(temp.getRoot(), "a.txt", "sub/b.txt"));

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(App.components.appSettings.prefs.getBoolean("running_state", false));
        String page = get("/");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK"));
        assertTrue(page, page.contains("href=\"/a.txt\"") && page.contains("href=\"/sub\""));

        ServerService.stateCallback.activity.binding.toggle.performClick();
        Launcher.runUntilStopped(service);
        assertNull(ServerService.instance);
        assertFalse(App.components.appSettings.prefs.getBoolean("running_state", true));
        assertTrue(service.get().server.serverSocket.isClosed());
    }
}
