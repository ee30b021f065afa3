/*
 * Tests the running HTTP server end to end over real loopback sockets: custom headers on every
 * reply, error statuses, parameter decoding, basic auth, HTTPS, interface and whitelist refusal,
 * event dispatch and shutdown. Each test writes its settings before start(), so the service reads
 * them when it is created, and a few then change settings or routes on the live service. stop()
 * destroys the service only while ServerService.instance is set.
 */
package com.sylador.simpleserver;

import static com.sylador.simpleserver.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.CompoundButton;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;
import app.net.NetworkInterfaceAdapter;
import app.response.TextResponse;
import app.ui.listeners.SettingsResetListener;
import appsettings.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import java.net.*;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.net.ssl.*;

@RunWith(RobolectricTestRunner.class)
public class ServerCoreTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    ServiceController<ServerService> service;
    AppSettings settings = App.components.appSettings;

    @After
    public void stop() {
        if (ServerService.instance != null) service.destroy();
    }

    void start() throws Exception {
        // Serves a temporary folder holding a.txt on TestSupport.port.
        service = TestSupport.startServer(TestSupport.folder(temp.getRoot(), "a.txt"));
    }

    @Test
    public void everyReplyCarriesTheCustomHeadersAndErrorsGetTheirStatus() throws Exception {
        // Header lines are separated by newlines, and each one must come back as its own
        // CRLF-terminated header.
        settings.setCustomHeaders("X-Served-By: test\nAccess-Control-Allow-Origin: *");
        start();
        // A route that throws gives a 500 whose body carries the exception message, and the custom
        // headers are still sent.
        service.get().authConfig.router.addRoute("/boom", Collections.singleton("GET"), (ctx, request, server) -> {
            throw new IllegalStateException("it broke");
        });
        String ok = get("/a.txt");
        assertTrue(ok, ok.startsWith("HTTP/1.1 200") && ok.contains("X-Served-By: test\r\n") && ok.contains("Access-Control-Allow-Origin: *"));
        // DELETE on an existing file gets 404, and error replies carry the custom headers as well.
        String missing = http("DELETE /a.txt HTTP/1.1\r\n\r\n");
        assertTrue(missing, missing.startsWith("HTTP/1.1 404") && missing.contains("X-Served-By: test"));
        String broken = get("/boom");
        assertTrue(broken, broken.startsWith("HTTP/1.1 500") && broken.contains("X-Served-By: test"));
        assertTrue(broken, body(broken).contains("it broke"));
        // An unparsable request line gets no reply at all.
        assertEquals("", http("NOT A REQUEST LINE AT ALL\r\n\r\n"));
    }

    @Test
    public void queryAndFormValuesReachTheParamsDecoded() throws Exception {
        start();
        service.get().authConfig.router.addRoute("/echo", new HashSet<>(java.util.Arrays.asList("GET", "POST")),
                (ctx, request, server) -> new TextResponse(request.params.get("a") + "|" + request.params.get("b") + "|" + request.uri));
        // In the query, '+' becomes a space, %C3%BC decodes as UTF-8 to ü and %26 to '&'; the
        // route sees the path without its query.
        assertEquals("x y|ü&|/echo", body(get("/echo?a=x+y&b=%C3%BC%26")));
        // A urlencoded POST body is decoded the same way into the same params.
        assertEquals("1 2|=|/echo", body(post("/echo", "a=1%202&b=%3D")));
    }

    @Test
    public void basicAuthAsksForTheStoredCredentialsAndTheSwitchTurnsItOffAtOnce() throws Exception {
        // The stored password contains a colon. Of the two credential headers that follow, the
        // first gets 401 and the second 200.
        settings.prefs.edit().putBoolean("use_basic_auth", true).putString("username", "ann").putString("password", "pa:ss").apply();
        start();
        String denied = get("/a.txt");
        assertTrue(denied, denied.startsWith("HTTP/1.1 401") && denied.contains("WWW-Authenticate: Basic realm="));
        assertEquals(401, status(get("/a.txt", "Authorization: Basic YW5uOndyb25n\r\n")));
        assertEquals(200, status(get("/a.txt", "Authorization: Basic YW5uOnBhOnNz\r\n")));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CompoundButton) activity.findViewById(R.id.basicAuthSwitch)).setChecked(false);
        assertEquals(200, status(get("/a.txt")));
    }

    @Test
    public void httpsServesWithTheStoredCertificate() throws Exception {
        // Certificate, password and use_tls are all stored before start(), so the service opens a
        // TLS socket.
        settings.setTlsCert(certificate());
        settings.setTlsCertPassword("secret");
        settings.prefs.edit().putBoolean("use_tls", true).apply();
        start();
        SSLContext context = SSLContext.getInstance("TLS");
        // Trusts the self-signed certificate, as curl -k does.
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", TestSupport.port)) {
            socket.getOutputStream().write("GET /a.txt HTTP/1.1\r\n\r\n".getBytes());
            assertEquals("content of a.txt", body(TestSupport.readAll(socket.getInputStream())));
        }
    }

    @Test
    public void httpsWithoutACertificateFailsToStartAndStops() throws Exception {
        // TLS is on but no certificate is stored, so creation shows a toast, the service stops
        // itself and running_state stays false.
        settings.prefs.edit().putBoolean("use_tls", true).apply();
        TestSupport.usePort();
        service = Robolectric.buildService(ServerService.class).create();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Certificate or certificate password not set"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(service.get().server.running);
        assertFalse(settings.prefs.getBoolean("running_state", false));
    }

    @Test
    public void connectionsOnAnInterfaceOutsideTheSelectionAreRefusedUntilAllowAll() throws Exception {
        // This selection excludes the interface that loopback connections arrive on, so they are
        // refused.
        settings.setAllowedNetworkInterfaces(new String[]{"999999"});
        start();
        assertEquals("", get("/a.txt"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The reset listener clears the selection to null, which lets every interface in,
        // including for the running server.
        new SettingsResetListener(activity, 0).onClick(null, 0);
        assertEquals(200, status(get("/a.txt")));
        assertNull(settings.getAllowedNetworkInterfaces());
    }

    @Test
    public void clientsOutsideTheWhitelistAreRefusedAndAskPromptsForThem() throws Exception {
        // With PREDEFINED alone, an unlisted client is refused silently and no prompt with id 100
        // is posted. Adding ASK makes the next refusal post one on new_connections.
        settings.setWhiteListMode(EnumSet.of(WhiteListMode.PREDEFINED));
        settings.setWhiteListOfIps(Collections.singleton("10.9.8.7"));
        start();
        assertEquals("", get("/a.txt"));
        idle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(100));

        settings.setWhiteListMode(EnumSet.of(WhiteListMode.PREDEFINED, WhiteListMode.ASK));
        assertEquals("", get("/a.txt"));
        idle();
        assertEquals("new_connections", shadowOf(notifications).getNotification(100).getChannelId());
    }

    @Test
    public void eachRequestAndEachRefusalIsDispatched() throws Exception {
        start();
        NetworkInterfaceAdapter events = new NetworkInterfaceAdapter(service.get());
        // An adapter installed as the listener collects one event per request and one per refusal.
        service.get().connectionListener = events;
        get("/a.txt");
        // An empty whitelisted set makes the second request a refusal.
        service.get().server.whiteListedAddresses = new HashSet<>();
        get("/a.txt");
        // Events reach the adapter through the main looper, so it has to be idled before counting.
        idle();
        assertEquals(2, events.getCount());
        assertEquals("GET /a.txt 200", events.getItem(0).text);
        assertEquals("127.0.0.1", events.getItem(1).ip);
        assertEquals("Refused", events.getItem(1).text);
    }

    @Test
    public void stoppingClosesTheSocketAndEndsTheAcceptThread() throws Exception {
        start();
        // The thread is captured before destroy, so the test can check afterwards that it ended.
        Thread thread = service.get().server.serverThread;
        service.destroy();
        assertTrue(service.get().server.serverSocket.isClosed());
        assertFalse(thread.isAlive());
        assertFalse(settings.prefs.getBoolean("running_state", true));
        // A refused connection proves the port is no longer listening.
        try (Socket socket = new Socket("127.0.0.1", TestSupport.port)) {
            throw new AssertionError("still listening");
        } catch (ConnectException expected) {
        }
    }
}
