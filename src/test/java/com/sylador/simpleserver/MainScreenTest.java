/*
 * Drives MainActivity under Robolectric the way a user would. Tests tap switches, fill in the
 * AlertDialogs the screen opens, and then check both the saved AppSettings and, where a
 * ServerService was created, how the live server answers requests over loopback. open() picks a
 * port and a temporary root before building the activity, so the screen starts from those
 * settings. The dialog helpers all act on the most recent AlertDialog, so a test must open a
 * dialog before it types or presses.
 */
package com.sylador.simpleserver;

import static com.sylador.simpleserver.TestSupport.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.*;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;
import app.network.ui.NetworkInterfaceView;
import app.ui.views.WhiteListView;
import appsettings.*;
import textlinks.LinkSpan;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * This is the app's own settings object, so tests can read back what the screen saved and can
     * also seed values directly.
     */
    AppSettings settings = App.components.appSettings;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<ServerService> service;

    @Before
    public void open() throws Exception {
        // The port is chosen before the activity is set up, so the screen and any server started
        // later both use TestSupport.port.
        TestSupport.usePort();
        settings.setStorageRoot(Uri.fromFile(TestSupport.folder(temp.newFolder("root"), "a.txt")));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Tests that never build a service leave the service field null, so destroy is only called
        // while ServerService.instance is set.
        if (ServerService.instance != null) service.destroy();
    }

    CompoundButton view(int id) {
        // This casts to CompoundButton, so pass only the ids of switch-like views.
        return activity.findViewById(id);
    }

    AlertDialog dialog() {
        // Returns whichever dialog was shown last in the process, so the helpers below act on the
        // dialog the previous tap opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        // Running the posted work after the click lets saving, server updates and toasts finish
        // before the test asserts on them.
        idle();
    }

    void startServer() {
        // Built without an intent, so the service starts from whatever the settings hold at this
        // moment; later switch changes must then reach it while it runs.
        service = Robolectric.buildService(ServerService.class).create();
    }

    @Test
    public void theServerSwitchAsksForNotificationsThenStartsAndStopsTheServerWhoseLinkOpens() {
        // The first tap, made while POST_NOTIFICATIONS is not granted, only requests the
        // permission; no service start is recorded.
        activity.binding.toggle.performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Even a granted result (code 0) leaves the switch off; the user has to tap again to
        // start.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertFalse(activity.binding.toggle.isChecked());
        activity.binding.toggle.performClick();
        // Robolectric only records the start request, so the test creates the service itself from
        // the intent the activity sent; only then does the switch read as checked.
        service = Robolectric.buildService(ServerService.class, shadowOf(activity).getNextStartedService()).create();
        assertTrue(activity.binding.toggle.isChecked());
        String url = "http://127.0.0.1:" + TestSupport.port + "/";
        Spanned text = (Spanned) activity.binding.addressText.getText();
        assertTrue(text.toString(), text.toString().contains(url));
        for (LinkSpan span : text.getSpans(0, text.length(), LinkSpan.class)) {
            // Only the LinkSpan whose covered text equals the URL exactly is clicked; every other
            // span in the address text is left alone.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(url)) span.onClick(activity.binding.addressText);
        }
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // A third tap asks Android to stop the service, which shows up as a recorded
        // stopped-service intent.
        activity.binding.toggle.performClick();
        assertEquals(ServerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void thePortDialogSavesANumberAndRefusesText() {
        activity.binding.portText.performClick();
        type("9090");
        press(BUTTON_POSITIVE);
        assertEquals(9090, settings.getPort());
        assertEquals("9090", activity.binding.portText.getText().toString().trim());

        activity.binding.portText.performClick();
        // "90a" does not parse as a number, so a toast reads "Error" and the port saved earlier is
        // kept.
        type("90a");
        press(BUTTON_POSITIVE);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals(9090, settings.getPort());
    }

    @Test
    public void basicAuthShowsItsFieldsWhoseEditsAreSavedTwoSecondsAfterTheLastAndReachTheRunningServer() throws Exception {
        // The server is started first, so the credentials saved below must reach a server that is
        // already running.
        startServer();
        view(R.id.basicAuthSwitch).setChecked(true);
        assertEquals(View.VISIBLE, activity.binding.basicAuthLayout.getVisibility());
        activity.binding.username.setText("ann");
        // Timeline: username typed at 0 ms and password at 1500 ms. At 3000 ms only 1500 ms have
        // passed since the last edit, so nothing is saved. At 3600 ms 2100 ms have passed, so both
        // values are stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.binding.password.setText("secret");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("", settings.prefs.getString("username", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("ann", settings.prefs.getString("username", ""));
        assertEquals("secret", settings.getPassword());
        assertTrue(settings.prefs.getBoolean("use_basic_auth", false));
        // The header with the stored credentials gets 200, while one carrying other credentials
        // gets 401.
        assertEquals(200, status(get("/a.txt", "Authorization: Basic YW5uOnNlY3JldA==\r\n")));
        assertEquals(401, status(get("/a.txt", "Authorization: Basic Og==\r\n")));
    }

    @Test
    public void aPickedCertificateIsStoredWithItsPasswordAndCanBeRemoved() throws Exception {
        // Turning TLS on reveals the certificate controls.
        view(R.id.tlsSwitch).setChecked(true);
        assertEquals(View.VISIBLE, activity.binding.tlsLayout.getVisibility());
        File cert = temp.newFile("cert.p12");
        Files.write(cert.toPath(), certificate());
        // Each round picks the file again through the ACTION_GET_CONTENT result and then types a
        // password. The wrong one is refused with an "Error: " toast and stores neither the
        // certificate nor the password; the second round stores both.
        for (String password : new String[]{"wrong", "secret"}) {
            activity.binding.certButton.performClick();
            Intent pick = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cert)));
            type(password);
            press(BUTTON_POSITIVE);
            if (password.equals("wrong")) {
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
                assertNull(settings.getTlsCertPassword());
                assertNull(settings.prefs.getString("tls_cert", null));
            }
        }
        assertEquals("secret", settings.getTlsCertPassword());
        // Once a certificate is stored, the same button removes it, and its label switches between
        // the two strings.
        assertEquals(activity.getString(R.string.remove_certificate), activity.binding.certButton.getText().toString());
        activity.binding.certButton.performClick();
        assertNull(settings.getTlsCertPassword());
        assertNull(settings.prefs.getString("tls_cert", null));
        assertEquals(activity.getString(R.string.select_certificate), activity.binding.certButton.getText().toString());
    }

    @Test
    public void theCustomHeadersDialogSavesClearsOrCancels() throws Exception {
        startServer();
        // Turning the switch on opens the headers dialog, and the positive button saves what was
        // typed.
        activity.binding.customHeadersSwitch.setChecked(true);
        type("X-One: 1");
        press(BUTTON_POSITIVE);
        assertEquals("X-One: 1", settings.getCustomHeaders());
        assertTrue(get("/a.txt").contains("X-One: 1\r\n"));

        // Turning the switch off opens the dialog again. Cancelling it puts the switch back on and
        // keeps the saved headers.
        activity.binding.customHeadersSwitch.setChecked(false);
        dialog().cancel();
        idle();
        assertTrue(activity.binding.customHeadersSwitch.isChecked());
        assertEquals("X-One: 1", settings.getCustomHeaders());

        activity.binding.customHeadersSwitch.setChecked(false);
        // The negative button clears the headers and leaves the switch off, and the running server
        // stops sending them.
        press(BUTTON_NEGATIVE);
        assertEquals("", settings.getCustomHeaders());
        assertFalse(activity.binding.customHeadersSwitch.isChecked());
        assertFalse(get("/a.txt").contains("X-One"));
    }

    @Test
    public void servingSwitchesAreSavedAndReachTheRunningServer() {
        startServer();
        // The flags on the running service's fileHandler follow the switches at once, and all
        // three are also written to prefs.
        view(R.id.redirectToIndexSwitch).setChecked(false);
        view(R.id.renderFoldersSwitch).setChecked(false);
        view(R.id.autostartSwitch).setChecked(true);
        assertFalse(service.get().fileHandler.redirectToIndex);
        assertFalse(service.get().fileHandler.renderFolders);
        // After these changes the editing switch is hidden, and a fresh screen built from the
        // saved settings hides it too.
        assertEquals(View.GONE, activity.binding.allowEditingSwitch.getVisibility());
        assertFalse(settings.prefs.getBoolean("redirect_to_index", true));
        assertFalse(settings.prefs.getBoolean("render_folders", true));
        assertTrue(settings.prefs.getBoolean("autostart", false));

        // A second activity reads every switch state back from the saved settings, not from the
        // first screen.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(((CompoundButton) again.get().findViewById(R.id.renderFoldersSwitch)).isChecked());
        assertTrue(((CompoundButton) again.get().findViewById(R.id.autostartSwitch)).isChecked());
        assertEquals(View.GONE, again.get().binding.allowEditingSwitch.getVisibility());
    }

    @Test
    public void editingTurnsOnOnceAllFilesAccessIsGranted() throws Exception {
        // An external storage dir is registered and the all-files-access app op is left at its
        // default, so access starts out not granted.
        ShadowEnvironment.addExternalDir(temp.newFolder("sdcard").getAbsolutePath());
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        startServer();
        // Without that access, turning editing on sends the user to the system's all-files-access
        // settings, and the switch falls back off.
        activity.binding.allowEditingSwitch.setChecked(true);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.binding.allowEditingSwitch.isChecked());
        assertFalse(settings.isEditingAllowed());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Pausing and resuming makes the screen check the permission again; it now turns editing
        // on, in the settings and in the running server.
        controller.pause().resume();
        assertTrue(activity.binding.allowEditingSwitch.isChecked());
        assertTrue(settings.isEditingAllowed());
        assertTrue(service.get().fileHandler.allowEditing);
    }

    NetworkInterfaceView loopbackRow() {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so every call reflects the
            // adapter's current ticks rather than an earlier view.
            NetworkInterfaceView view = (NetworkInterfaceView) list.getAdapter().getView(i, null, list);
            if (view.networkInterface.getName().equals("lo")) return view;
        }
        // Fails the test when no interface named "lo" is offered.
        throw new AssertionError("no loopback row");
    }

    @Test
    public void theInterfacesDialogSavesTheTickedOnesAllowsAllOrCancels() throws Exception {
        startServer();
        activity.binding.allowedInterfacesSwitch.setChecked(true);
        // The neutral button allows every interface: the selection becomes null and the switch
        // goes off.
        press(BUTTON_NEUTRAL);
        assertFalse(activity.binding.allowedInterfacesSwitch.isChecked());
        assertNull(settings.getAllowedNetworkInterfaces());

        activity.binding.allowedInterfacesSwitch.setChecked(true);
        assertFalse(loopbackRow().binding.checkBox.isChecked());
        loopbackRow().binding.container.performClick();
        press(BUTTON_POSITIVE);
        // Ticking lo and saving stores that interface's index as a decimal string, which becomes
        // the first element of the saved selection.
        String loopback = Integer.toString(java.net.NetworkInterface.getByName("lo").getIndex());
        assertEquals(loopback, settings.getAllowedNetworkInterfaces()[0]);
        assertTrue(activity.binding.allowedInterfacesSwitch.isChecked());
        assertEquals(200, status(get("/a.txt")));

        activity.binding.allowedInterfacesSwitch.setChecked(false);
        // Turning the switch off reopens the dialog with lo still ticked; the negative button then
        // clears the selection.
        assertTrue(loopbackRow().binding.checkBox.isChecked());
        press(BUTTON_NEGATIVE);
        assertNull(settings.getAllowedNetworkInterfaces());
        assertFalse(activity.binding.allowedInterfacesSwitch.isChecked());
    }

    @Test
    public void theWhitelistDialogSavesModesAndIpsOrCancels() throws Exception {
        startServer();
        activity.binding.whiteListSwitch.setChecked(true);
        WhiteListView view = (WhiteListView) shadowOf(dialog()).getView();
        view.predefined.setChecked(true);
        // IPs are entered one per line, so these two lines become two saved entries.
        view.ips.setText("10.0.0.7\n127.0.0.1");
        press(BUTTON_POSITIVE);
        assertEquals(EnumSet.of(WhiteListMode.PREDEFINED), settings.getWhiteListMode());
        assertEquals(2, settings.getWhiteListOfIps().size());
        assertEquals(200, status(get("/a.txt")));

        activity.binding.whiteListSwitch.setChecked(false);
        // After turning the switch off, the neutral button keeps the switch on and leaves the
        // saved mode unchanged.
        press(BUTTON_NEUTRAL);
        assertTrue(activity.binding.whiteListSwitch.isChecked());
        assertEquals(EnumSet.of(WhiteListMode.PREDEFINED), settings.getWhiteListMode());
    }
}
