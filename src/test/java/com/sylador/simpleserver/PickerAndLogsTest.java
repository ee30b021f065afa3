/*
 * Exercises the folder picker, the file picker and the logs screen, each against a real
 * ServerService started on a temporary folder. The folder test chains main screen, picker and
 * result back into MainActivity, and then checks that the server serves the newly picked root.
 * content() and tap() reach the picker's views through its content layout, whose last child is the
 * ListView.
 */
package com.sylador.simpleserver;

import static com.sylador.simpleserver.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.widget.*;
import com.sylador.simpleserver.activity.*;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PickerAndLogsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    ServiceController<ServerService> service;

    @After
    public void stop() {
        if (ServerService.instance != null) service.destroy();
    }

    static View content(Activity activity) {
        // The first child of android.R.id.content is the root view that the activity set as its
        // content.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps the row of that entry in the picker's list, the layout's last child. */
    static void tap(FilePickerActivity picker, String entry) {
        LinearLayout layout = (LinearLayout) content(picker);
        // The row position comes from the adapter, so a tap follows the listing's order, whatever
        // it is.
        int position = picker.adapter.getPosition(entry);
        ((ListView) layout.getChildAt(layout.getChildCount() - 1)).performItemClick(null, position, position);
    }

    @Test
    public void theFolderPickerWalksAndItsFolderBecomesTheServedRoot() throws Exception {
        // The layout is temp/root/a.txt plus temp/other/inner/b.txt, so walking up from root and
        // back down reaches b.txt.
        File root = TestSupport.folder(temp.newFolder("root"), "a.txt");
        TestSupport.folder(temp.getRoot(), "other/inner/b.txt");
        service = TestSupport.startServer(root);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.binding.storageText.performClick();
        // The item at index 1 of the storage dialog starts the picker intent that is captured
        // next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivity();

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        // The picker opens on the currently served root.
        assertEquals(root, picker.current);
        tap(picker, "..");
        tap(picker, "other/");
        tap(picker, "inner/");
        // ".." leaves inner and returns to other, as the assertion checks.
        tap(picker, "..");
        assertEquals(new File(temp.getRoot(), "other"), picker.current);
        tap(picker, "inner/");
        ((LinearLayout) content(picker)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());

        // The picker's result is handed to MainActivity, which makes inner the root, so /b.txt is
        // now served.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(200, status(get("/b.txt")));
    }

    @Test
    public void theFilePickerListsFilesAndReturnsThePickedOne() throws Exception {
        TestSupport.folder(temp.getRoot(), "cert.p12", "sub/x.txt");
        Intent intent = new Intent().putExtra("path", temp.getRoot().getAbsolutePath()).putExtra("type", "file");
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        assertEquals("..", picker.adapter.getItem(0));
        // Three entries: ".." first, then cert.p12 and the sub folder.
        assertEquals(3, picker.adapter.getCount());
        tap(picker, "cert.p12");
        // Picking a file returns RESULT_OK with that file's Uri.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(new File(temp.getRoot(), "cert.p12")), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void theLogsScreenShowsEachRequestWhileItIsShown() throws Exception {
        service = TestSupport.startServer(TestSupport.folder(temp.getRoot(), "a.txt"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.logsButton).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<LogsActivity> logs = Robolectric.buildActivity(LogsActivity.class, open).setup();

        get("/a.txt");
        get("/none");
        // Running the main looper delivers the two request events to the logs adapter before
        // counting.
        idle();
        assertEquals(2, logs.get().adapter.getCount());
        ListView list = (ListView) content(logs.get());
        // Row 1 is the second request, /none, which got 404; the client's address is on the second
        // line.
        View row = logs.get().adapter.getView(1, null, list);
        assertEquals("GET /none 404", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        logs.pause();
        // Pausing the logs screen clears the service's listener, so events are only collected
        // while the screen is shown.
        assertNull(service.get().connectionListener);
    }
}
