package com.sylador.simpleserver;

import static com.sylador.simpleserver.TestSupport.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;
import documents.SharedStorageProvider;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.File;
import java.nio.file.Files;

/** A folder on shared storage, chosen through the system chooser and served as a document tree. */
@RunWith(RobolectricTestRunner.class)
public class TreeTest {
    ServiceController<ServerService> service;
    MainActivity activity;
    File shared;

    void chooser(int item) {
        activity.binding.storageText.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Before
    public void choose() throws Exception {
        shared = folder(new File(Environment.getExternalStorageDirectory(), "Shared"), "a b.txt", "sub/c.txt");
        Files.copy(new File("src/main/res/drawable/ic_baseline_http_24.png").toPath(), new File(shared, "pic.png").toPath());
        usePort();
        service = Robolectric.buildService(ServerService.class).create();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooser(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(SharedStorageProvider.AUTHORITY, "primary:Shared");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @After
    public void stop() {
        service.destroy();
    }

    @Test
    public void theTreeIsListedServedInRangesAndThumbnailed() throws Exception {
        String page = body(get("/"));
        for (String link : new String[]{"/sub", "/a%20b.txt", "/pic.png"}) assertTrue(page, page.contains("href=\"" + link + "\""));
        assertEquals("content of a b.txt", body(get("/a%20b.txt")));
        String range = get("/sub/c.txt", "Range: bytes=10-19\r\n");
        assertEquals(206, status(range));
        assertEquals(" sub/c.txt", body(range));
        assertEquals("c.txt", new JSONArray(body(get("/api/file/list?path=/sub"))).getJSONObject(1).getString("name"));
        String thumb = get("/api/file/thumbnail?path=/pic.png");
        assertTrue(thumb, thumb.startsWith("HTTP/1.1 200") && thumb.contains("Content-Type: image/webp"));

        chooser(1);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void editingNeedsNoPermissionAndTheWritingCallsChangeTheFolder() throws Exception {
        activity.binding.allowEditingSwitch.setChecked(true);
        assertEquals(200, status(post("/api/file/new-folder", "path=/sub&name=new+folder.d")));
        assertTrue(new File(shared, "sub/new folder.d").isDirectory());
        assertEquals(200, status(post("/api/file/rename", "path=/a%20b.txt&name=c.txt")));
        assertEquals(200, status(post("/api/file/move", "path=/c.txt&dest=/sub")));
        assertEquals(200, status(post("/api/file/delete", "path=/pic.png")));
        assertArrayEquals("content of a b.txt".getBytes(), Files.readAllBytes(new File(shared, "sub/c.txt").toPath()));
        assertFalse(new File(shared, "pic.png").exists());

        String binary = "\r\n\u00ff\u0000-b\r";
        assertEquals(200, status(upload("/sub", "one.bin", binary, "c.txt", "line")));
        assertArrayEquals(binary.getBytes(ISO_8859_1), Files.readAllBytes(new File(shared, "sub/one.bin").toPath()));
        assertArrayEquals("line".getBytes(), Files.readAllBytes(new File(shared, "sub/c.txt").toPath()));
    }
}
