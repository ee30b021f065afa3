package com.sylador.simpleserver;

import static com.sylador.simpleserver.TestSupport.*;
import static org.junit.Assert.*;

import com.sylador.simpleserver.service.ServerService;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StaticFilesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    ServiceController<ServerService> service;
    File root;

    @Before
    public void start() throws Exception {
        root = TestSupport.folder(temp.getRoot(), "digits.txt", "my file.txt", "site/index.html", "sub/inner.txt");
        Files.write(new File(root, "digits.txt").toPath(), "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    @Test
    public void aFileComesWithItsTypeLengthDateAndRanges() throws Exception {
        service = TestSupport.startServer(root);
        String full = get("/digits.txt");
        assertTrue(full, full.startsWith("HTTP/1.1 200 OK"));
        assertTrue(full, full.contains("Content-Type: text/plain"));
        assertTrue(full, full.contains("Content-Length: 36"));
        assertTrue(full, full.contains("Accept-Ranges: bytes"));
        assertTrue(full, full.contains("Last-Modified: "));
        assertEquals("0123456789abcdefghijklmnopqrstuvwxyz", body(full));

        String part = get("/digits.txt", "Range: bytes=10-19\r\n");
        assertTrue(part, part.startsWith("HTTP/1.1 206 Partial Content"));
        assertTrue(part, part.contains("Content-Range: bytes 10-19/36"));
        assertEquals("abcdefghij", body(part));

        assertEquals("0123456789abcdefghijklmnopqrstuvwxyz", body(get("/digits.txt", "Range: bytes=50-60\r\n")));
        assertEquals("0123456789abcdefghijklmnopqrstuvwxyz", body(get("/digits.txt", "Range: lines\r\n")));
        assertEquals(404, status(get("/missing.txt")));
        assertEquals("content of my file.txt", body(get("/my%20file.txt")));
    }

    @Test
    public void anUnchangedFileIsNotSentAgain() throws Exception {
        service = TestSupport.startServer(root);
        String modified = get("/digits.txt").split("Last-Modified: ")[1].split("\r\n")[0];
        assertEquals(304, status(get("/digits.txt", "If-Modified-Since: " + modified + "\r\n")));
        assertEquals(200, status(get("/digits.txt", "If-Modified-Since: Thu, 01 Jan 1970 00:00:00 GMT\r\n")));
    }

    @Test
    public void aFolderIsListedWithLinksAndItsParent() throws Exception {
        service = TestSupport.startServer(root);
        String page = get("/");
        assertTrue(page, page.contains("href=\"/my%20file.txt\">my file.txt</a>"));
        assertTrue(page, page.contains("href=\"/sub\">sub/</a>"));
        assertFalse(page, page.contains(">../"));
        String sub = get("/sub");
        assertTrue(sub, sub.contains("href=\"/\">../</a>"));
        assertTrue(sub, sub.contains("href=\"/sub/inner.txt\""));
        assertTrue(get("/sub/").contains("href=\"..\">../</a>"));
    }

    @Test
    public void aFolderWithAnIndexServesItWhenRedirectToIndexIsOn() throws Exception {
        service = TestSupport.startServer(root);
        String redirect = get("/site");
        assertTrue(redirect, redirect.startsWith("HTTP/1.1 301"));
        assertTrue(redirect, redirect.contains("Location: /site/"));
        assertEquals("content of site/index.html", body(get("/site/")));

        service.get().fileHandler.redirectToIndex = false;
        assertTrue(get("/site/").contains("href=\"/site/index.html\""));
    }

    @Test
    public void foldersAreNotListedWhenRenderFoldersIsOff() throws Exception {
        App.components.appSettings.prefs.edit().putBoolean("render_folders", false).apply();
        service = TestSupport.startServer(root);
        assertEquals(404, status(get("/sub")));
        assertEquals("content of site/index.html", body(get("/site/")));
    }

    @Test
    public void thePageShowsEditingAndThumbnailsAsAllowed() throws Exception {
        service = TestSupport.startServer(root);
        String page = get("/");
        assertFalse(page.contains("New folder"));
        assertTrue(page.contains("/api/file/thumbnail"));
        service.get().fileHandler.allowEditing = true;
        page = get("/");
        assertTrue(page.contains("New folder"));
        assertTrue(page.contains("'Rename'"));
    }
}
