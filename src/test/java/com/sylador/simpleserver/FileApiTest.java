/*
 * Robolectric tests of the /api/file endpoints. Each test builds a temporary folder tree, sets
 * allow_editing in the preferences, starts ServerService on that tree through TestSupport, and
 * checks the HTTP replies and the files on disk. The service is created per test in
 * startWithEditing and destroyed in stop, so every test must call startWithEditing before @After
 * runs.
 */
package com.sylador.simpleserver;

import static com.sylador.simpleserver.TestSupport.*;
import static org.junit.Assert.*;

import com.sylador.simpleserver.service.ServerService;
import org.json.JSONArray;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileApiTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    ServiceController<ServerService> service;
    File root;

    @Before
    public void start() throws Exception {
        // Four text files on three levels give the list tests both folders and files to sort.
        root = TestSupport.folder(temp.getRoot(), "b.txt", "sub/c.txt", "sub/dd.txt", "sub/deeper/e.txt");
        // c.txt gets 5000 bytes and an old modification time, so the size and date sorts have
        // distinct values to order by.
        Files.write(new File(root, "sub/c.txt").toPath(), new byte[5000]);
        new File(root, "sub/c.txt").setLastModified(1_000_000_000_000L);
        // A real PNG from the app's resources gives the thumbnail test an image to decode.
        Files.copy(new File("src/main/res/drawable/ic_baseline_http_24.png").toPath(), new File(root, "sub/pic.png").toPath());
    }

    @After
    public void stop() {
        service.destroy();
    }

    void startWithEditing(boolean editing) throws Exception {
        // Written to the preferences before the server starts.
        App.components.appSettings.prefs.edit().putBoolean("allow_editing", editing).apply();
        service = TestSupport.startServer(root);
    }

    /**
     * Joins the names of the /sub listing with spaces; query appends sort and order parameters.
     */
    String names(String query) throws Exception {
        JSONArray rows = new JSONArray(body(get("/api/file/list?path=/sub" + query)));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) names.append(rows.getJSONObject(i).getString("name")).append(' ');
        return names.toString().trim();
    }

    @Test
    public void listSortsByEachKeyAndOrder() throws Exception {
        startWithEditing(false);
        // ".." and the deeper folder stay first in every order; only the files change place.
        assertEquals(".. deeper c.txt dd.txt pic.png", names(""));
        assertEquals(".. deeper pic.png dd.txt c.txt", names("&order=desc"));
        assertEquals(".. deeper pic.png c.txt dd.txt", names("&sort=type"));
        assertEquals(".. deeper c.txt dd.txt pic.png", names("&sort=date"));
        assertEquals(".. deeper dd.txt pic.png c.txt", names("&sort=size"));
        // The root has no ".." row: with folders first, sub is row 0 and b.txt row 1.
        assertEquals("b.txt", new JSONArray(body(get("/api/file/list?path=/"))).getJSONObject(1).getString("name"));
        assertEquals(404, status(get("/api/file/list?path=/nothing")));
    }

    @Test
    public void editingCallsChangeTheFolder() throws Exception {
        startWithEditing(true);
        // The name uses + for its space and the move dest below uses %20; both must decode to a
        // space.
        assertEquals("{\"ok\":true}", body(post("/api/file/new-folder", "path=/sub&name=new+folder")));
        assertTrue(new File(root, "sub/new folder").isDirectory());
        assertEquals(200, status(post("/api/file/rename", "path=/b.txt&name=renamed.txt")));
        assertTrue(new File(root, "renamed.txt").isFile());
        assertEquals(200, status(post("/api/file/move", "path=/renamed.txt&dest=/sub/new%20folder")));
        assertTrue(new File(root, "sub/new folder/renamed.txt").isFile());
        // Delete must remove a non-empty folder together with its contents.
        assertEquals(200, status(post("/api/file/delete", "path=/sub/deeper")));
        assertFalse(new File(root, "sub/deeper").exists());
    }

    @Test
    public void anUploadStreamsEachFileIntoTheFolder() throws Exception {
        startWithEditing(true);
        byte[] binary = new byte[20000];
        // Carriage returns and line feeds are scattered through the data, so a reader that
        // dropped, added or joined line ends would change the file.
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) (i % 7 == 0 ? '\r' : i % 11 == 0 ? '\n' : i);
        // ISO_8859_1 maps each byte to one char, so the string carries the bytes unchanged.
        String reply = upload("/sub", "one.bin", new String(binary, StandardCharsets.ISO_8859_1), "two.txt", "line\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        assertArrayEquals(binary, Files.readAllBytes(new File(root, "sub/one.bin").toPath()));
        // The trailing CRLF of the file must survive, not be taken for the line end before the
        // part boundary.
        assertEquals("line\r\n", new String(Files.readAllBytes(new File(root, "sub/two.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void writingCallsAreRefusedWhileEditingIsOffAndBadPathsGetErrors() throws Exception {
        startWithEditing(false);
        // Refused with 403 while editing is off, and nothing on disk changes.
        assertEquals(403, status(post("/api/file/delete", "path=/b.txt")));
        assertEquals(403, status(post("/api/file/new-folder", "path=/&name=x")));
        assertTrue(new File(root, "b.txt").exists());
        assertFalse(new File(root, "x").exists());

        // Editing is switched on with the server already running, and the statuses below rely on
        // it taking effect.
        App.components.appSettings.prefs.edit().putBoolean("allow_editing", true).apply();
        assertEquals(404, status(post("/api/file/delete", "path=/missing")));
        // Expected errors: a missing parameter or a name with ../ gives 400, a missing target 404,
        // deleting the root 409, and a GET on a write endpoint 404.
        assertEquals(400, status(post("/api/file/rename", "")));
        assertEquals(404, status(post("/api/file/move", "path=/b.txt&dest=/missing")));
        assertEquals(400, status(post("/api/file/rename", "path=/b.txt&name=../../escaped")));
        assertEquals(409, status(post("/api/file/delete", "path=/")));
        assertEquals(404, status(get("/api/file/delete?path=/b.txt")));
        assertTrue(new File(root, "b.txt").exists());
    }

    @Test
    public void thumbnailsAreWebpImagesOfImagesOnly() throws Exception {
        startWithEditing(false);
        String thumb = get("/api/file/thumbnail?path=/sub/pic.png");
        // An image's thumbnail is served as WebP; a missing path gives 400 and a non-image file
        // 404.
        assertTrue(thumb, thumb.startsWith("HTTP/1.1 200") && thumb.contains("Content-Type: image/webp"));
        assertEquals(400, status(get("/api/file/thumbnail")));
        assertEquals(404, status(get("/api/file/thumbnail?path=/b.txt")));
    }
}
