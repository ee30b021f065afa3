package com.sylador.simpleserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sylador.simpleserver.service.ServerService;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void deviceKeystore() {
        AndroidKeyStoreStub.register();
    }

    @Test
    public void theLauncherStartsTheServerThatListsTheFolderUntilTheSwitchStopsIt() throws Exception {
        TestSupport.usePort();
        ServiceController<ServerService> service = Launcher.start(TestSupport.folder(temp.getRoot(), "a.txt", "sub/b.txt"));

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(App.components.appSettings.prefs.getBoolean("running_state", false));
        String page = TestSupport.get("/");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK"));
        assertTrue(page, page.contains("href=\"/a.txt\"") && page.contains("href=\"/sub\""));

        ServerService.stateCallback.activity.binding.toggle.performClick();
        Launcher.runUntilStopped(service);
        assertNull(ServerService.instance);
        assertFalse(App.components.appSettings.prefs.getBoolean("running_state", true));
        assertTrue(service.get().server.serverSocket.isClosed());
    }
}
