/*
 * Runs the HTTP file server as a foreground Android service. onCreate reads the settings and
 * builds the request pipeline: an AuthConfig holds a Router mapping paths to file, listing and
 * thumbnail handlers, and a RequestParser has a listing fallback. Both go into a ServerConfig that
 * listens on the configured port, with or without TLS. showConnectionRequest posts Allow, Deny and
 * Add-to-whitelist notifications for an IP. Their actions come back through onStartCommand, which
 * updates pendingIps, deniedIps and the live whitelist. The static instance and stateCallback are
 * set or run on start and stop, and onDestroy closes the socket and waits for the server thread.
 */
package com.sylador.simpleserver.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import app.server.ServerConfig;
import app.server.ServerTask;

import app.http.AuthConfig;
import app.http.Router;
import app.http.ServerContext;
import app.http.ServerEvent;
import app.http.ServerEventListener;

import app.request.BodyBuffer;
import app.request.RequestParser;

import app.fileserver.StaticFileHandler;
import app.fileutil.ThumbnailHandler;
import app.ui.listeners.ActivityRefreshRunnable;
import app.util.AppUtils;

import appsettings.AppSettings;
import appsettings.WhiteListMode;

import docfile.DocumentNode;

import com.sylador.simpleserver.App;
import com.sylador.simpleserver.R;
import com.sylador.simpleserver.activity.main.MainActivity;

import app.net.NetworkInterfaceAdapter;

import app.api.DirectoryListing;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The service works only as a started service, since onBind throws.
 */
public class ServerService extends Service implements ServerEventListener {
  /**
   * Run at the end of both onCreate and onDestroy, whether or not the server started; null means
   * nothing is notified.
   */
  public static ActivityRefreshRunnable stateCallback = null;
  /**
   * Set first in onCreate and cleared first in onDestroy, so it is non-null only between those two
   * calls.
   */
  public static ServerService instance = null;
  /**
   * When null, dispatchEvent drops every event.
   */
  public NetworkInterfaceAdapter connectionListener = null;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public final AppSettings settings = App.components.appSettings;

  public ServerConfig server = null;
  public StaticFileHandler fileHandler;
  public AuthConfig authConfig;
  public ServerContext serverContext;

  public DirectoryListing fallbackHandler;

  @Override
  public void dispatchEvent(ServerEvent event) {
    if (connectionListener != null) {
      mainHandler.post(new ServerTask(connectionListener, event, 2));
    }
  }

  /**
   * Starts at 100 so prompt ids stay apart from the foreground notification id 1; each prompt
   * takes the next value.
   */
  public int nextNotificationId = 100;
  public final HashSet<String> pendingIps = new HashSet<>(); // IPs awaiting user allow/deny
  public final HashSet<String> deniedIps = new HashSet<>(); // IPs previously denied in this session

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any server setup, so other code can reach the service even if the start below
    // fails.
    instance = this;
    {
      Intent notificationIntent = new Intent(this, MainActivity.class);
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Tapping the ongoing notification reopens MainActivity; FLAG_IMMUTABLE only exists from API
      // M, so older versions pass 0.
      PendingIntent pendingIntent =
              PendingIntent.getActivity(this, 0, notificationIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE);

      Notification.Builder builder;

      // From Android O a notification must name a channel, here "http_service".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder = new Notification.Builder(this, "http_service");
      } else {
        builder = new Notification.Builder(this);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        builder.setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
      }

      Notification notification =
              builder.setContentTitle(getText(R.string.app_name))
                      .setContentText(getString(R.string.http_service_running))
                      .setSmallIcon(R.drawable.ic_baseline_http_24)
                      .setContentIntent(pendingIntent)
                      .setTicker(getText(R.string.app_name))
                      .setOngoing(true)
                      .setAutoCancel(false)
                      .setPriority(Notification.PRIORITY_DEFAULT)
                      .build();

      // Made foreground before the slower server setup, since a service started as foreground on
      // Android O and later must call startForeground promptly or the system stops it.
      startForeground(1, notification);
    }

    DocumentNode documentRoot = settings.getStorageRoot(getApplicationContext());

    serverContext = new ServerContext();
    serverContext.service = this;

    authConfig = new AuthConfig();
    authConfig.username = settings.prefs.getString("username", "");
    authConfig.password = settings.getPassword();
    authConfig.useBasicAuth = settings.prefs.getBoolean("use_basic_auth", false);
    // Example: with no whitelist mode selected the timeout is -1, and with any mode selected it is
    // 10; what each value means is decided inside AuthConfig.
    authConfig.timeout = settings.getWhiteListMode().isEmpty()? 10L : -1L;
    serverContext.authConfig = authConfig;

    Router router = new Router();
    // authConfig is also the server's requestHandler, so every request reaches this router through
    // the auth layer.
    authConfig.router = router;

    fileHandler = new StaticFileHandler(documentRoot);
    fileHandler.redirectToIndex = settings.prefs.getBoolean("redirect_to_index", true);
    fileHandler.renderFolders = settings.prefs.getBoolean("render_folders", true);
    fileHandler.allowEditing = settings.isEditingAllowed();

    // Only "/" accepts GET and HEAD; each API path gets its own DirectoryListing built with a
    // different integer, and a method outside a route's set does not match that route.
    router.addRoute("/", new HashSet<>(Arrays.asList("GET", "HEAD")), fileHandler);
    router.addRoute("/api/file/new-folder", new HashSet<>(Collections.singletonList("POST")), new DirectoryListing(settings, 4));
    router.addRoute("/api/file/rename", new HashSet<>(Collections.singletonList("POST")), new DirectoryListing(settings, 5));
    router.addRoute("/api/file/upload", new HashSet<>(Collections.singletonList("POST")), new DirectoryListing(settings, 6));
    router.addRoute("/api/file/delete", new HashSet<>(Collections.singletonList("POST")), new DirectoryListing(settings, 1));
    router.addRoute("/api/file/move", new HashSet<>(Collections.singletonList("POST")), new DirectoryListing(settings, 3));
    router.addRoute("/api/file/list", new HashSet<>(Collections.singletonList("GET")), new DirectoryListing(settings, 2));
    router.addRoute("/api/file/thumbnail", new HashSet<>(Collections.singletonList("GET")), new ThumbnailHandler(settings));

    // Given to the parser below as its fallback, separate from the routed handlers.
    fallbackHandler = new DirectoryListing(settings, 0);

    RequestParser requestParser = new RequestParser();
    requestParser.fallbackHandler = fallbackHandler;

    this.server = new ServerConfig();
    server.requestParser = requestParser;
    server.serverContext = serverContext;
    server.requestHandler = authConfig;
    server.serviceHolder = new BodyBuffer(this, 1);

    // A null or empty list leaves allowedInterfaces unset on the server.
    String[] allowedInterfaces = settings.getAllowedNetworkInterfaces();
    if (allowedInterfaces != null && allowedInterfaces.length > 0)
      server.allowedInterfaces = AppUtils.getNetworkInterfaces(allowedInterfaces);

    // With a mode selected but not PREDEFINED, the whitelist starts as an empty set;
    // onStartCommand can add addresses to it later.
    if (!settings.getWhiteListMode().isEmpty()) {
      HashSet<InetAddress> allowedAddresses = new HashSet<>();
      if (settings.getWhiteListMode().contains(WhiteListMode.PREDEFINED)) {
        HashSet<String> ips = settings.getWhiteListOfIps();
        for (String ip : ips) {
          try {
            // Entries that fail to parse or resolve, a host name among them as the main thread
            // may not look it up, are logged and skipped, so one bad entry does not stop the start.
            allowedAddresses.add(InetAddress.getByName(ip));
          } catch (UnknownHostException | RuntimeException e) {
            e.printStackTrace();
          }
        }
      }
      server.whiteListedAddresses = allowedAddresses;
    }

    String customHeadersStr = settings.getCustomHeaders();
    // Headers are attached only when parsing yields at least one entry, so text that parses to
    // nothing leaves customHeaders unset.
    if (!customHeadersStr.isEmpty()) {
      HashMap<String, String> customHeaders = AppUtils.parseHeaders(customHeadersStr);
      if (!customHeaders.isEmpty()) server.customHeaders = customHeaders;
    }

    try {
      // setup https
      if (settings.prefs.getBoolean("use_tls", false)) {
        byte[] cert = null;
        String encodedCert = settings.prefs.getString("tls_cert", null);
        if (encodedCert != null) {
          try {
            // When the keystore holds the alias, the stored value is decrypted through the
            // keystore helper instead.
            if (settings.keyStore.containsAlias("config_tls_cert")) {
              cert = settings.keyStoreHelper.decrypt(encodedCert, "config_tls_cert");
            } else {
              // older storage format: certificate encrypted with a static AES key
              SecretKeySpec keySpec = new SecretKeySpec("PLACEHOLDER_AES_KEY_24CH".getBytes(), "AES");
              Cipher cipher = Cipher.getInstance("AES");
              cipher.init(Cipher.DECRYPT_MODE, keySpec);
              // The stored value is Base64 text, decoded before decryption; any failure in either
              // branch is swallowed and leaves cert null.
              cert = cipher.doFinal(Base64.decode(encodedCert, Base64.DEFAULT));
            }
          } catch (Exception ignored) {
          }
        }
        String password = settings.getTlsCertPassword();
        // A missing certificate or password throws here, and the catch below reports it the same
        // way as a bind failure.
        if (cert != null && password != null) {
          server.startTls(settings.getPort(), cert, password);
        } else {
          throw new IllegalStateException("Certificate or certificate password not set!");
        }
      } else {
        // Example: if the configured port is already in use, the ServerSocket constructor throws,
        // the flag below is not set, and the catch stops the service.
        server.start(new ServerSocket(settings.getPort()));
      }
      // Written only after a successful start; AppReplaceReceiver reads this flag to decide
      // whether to restart after an update.
      settings.prefs.edit().putBoolean("running_state", true).apply();
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), getString(R.string.errorf, e), Toast.LENGTH_LONG).show();
      // On failure the service stops itself, so onDestroy runs and clears the static instance.
      stopSelf();
    }
    if (stateCallback != null)
      stateCallback.run();
  }

  /**
   * Handles the notification action intents and always returns START_NOT_STICKY, so the system
   * does not recreate the service with a null intent after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Dismiss the notification the action was triggered from
      int notificationId = intent.getIntExtra("notificationId", -1);
      if (notificationId != -1) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancel(notificationId);
      }

      // Additional handling for specific actions
      String action = intent.getAction();
      if (action != null) {
        switch (action) {
          // Both actions remove the IP from pendingIps; the whitelist action also saves it and
          // turns on PREDEFINED mode.
          case "com.sylador.simpleserver.action.ADD_CONNECTION_IP_TO_WHITELIST":
          case "com.sylador.simpleserver.action.ALLOW_CONNECTION": {
            String ipToHandle = intent.getStringExtra("ip");
            if (ipToHandle != null) {
              pendingIps.remove(ipToHandle);
              if ("com.sylador.simpleserver.action.ADD_CONNECTION_IP_TO_WHITELIST".equals(action)) {
                HashSet<String> whitelistOfIps = settings.getWhiteListOfIps();
                whitelistOfIps.add(ipToHandle);
                settings.setWhiteListOfIps(whitelistOfIps);

                HashSet<WhiteListMode> whitelistMode = settings.getWhiteListMode();
                // onCreate loads the saved IP list only when PREDEFINED is among the modes, so
                // this makes the saved IP apply on the next start.
                if (!whitelistMode.contains(WhiteListMode.PREDEFINED)) {
                  whitelistMode.add(WhiteListMode.PREDEFINED);
                  settings.setWhiteListMode(whitelistMode);
                }
              }

              if (server != null) {
                try {
                  // The IP also goes into the live whitelist so it applies without a restart; a
                  // plain Allow changes only this in-memory set, which is lost when the service
                  // ends.
                  InetAddress address = InetAddress.getByName(ipToHandle);
                  // The set is null when no whitelist mode was on at start, so it is created here.
                  if (server.whiteListedAddresses == null) {
                    server.whiteListedAddresses = new HashSet<>();
                  }
                  server.whiteListedAddresses.add(address);
                } catch (UnknownHostException e) {
                  e.printStackTrace();
                }
              }
            }
            break;
          }
          case "com.sylador.simpleserver.action.DENY_CONNECTION": {
            String deniedIp = intent.getStringExtra("ip");
            if (deniedIp != null) {
              pendingIps.remove(deniedIp);
              // Once in deniedIps, the IP gets no further prompts until a new service instance
              // starts.
              deniedIps.add(deniedIp);
            }
            break;
          }
        }
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    instance = null;
    // If the start failed, server.running decides whether this shutdown runs; running_state is
    // cleared only in this branch.
    if (server != null && server.running) {
      server.stopping = true;
      try {
        // Closing the listening socket makes any accept blocked on it throw, which lets the join
        // below finish.
        server.serverSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (server.serverThread != null && server.serverThread.isAlive()) {
        try {
          // join has no timeout and runs on the main thread, so onDestroy waits for the server
          // thread to end.
          server.serverThread.join();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        server.serverThread = null;
      }
      settings.prefs.edit().putBoolean("running_state", false).apply();
    }
    if (stateCallback != null)
      stateCallback.run();

    // Cancel all active notifications
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // cancelAll also removes any connection prompts still showing, whose actions would otherwise
    // start a new service.
    if (notificationManager != null) notificationManager.cancelAll();

    super.onDestroy();
  }
  
  /**
   * Returns early for an IP that is pending or already denied, so each IP gets at most one open
   * prompt.
   */
  public static void showConnectionRequest(ServerService service, String ip) {
    // Prevent duplicate notifications for the same IP while it's pending
    if (service.pendingIps.contains(ip)) return;
    // Do not prompt again for an IP already denied in this service lifecycle
    if (service.deniedIps.contains(ip)) return;
    service.pendingIps.add(ip);

    // Post-increment: the first prompt gets 100 and the next gets 101.
    int notifId = service.nextNotificationId++;

    Intent allowIntent = new Intent(service, ServerService.class);
    allowIntent.putExtra("ip", ip);
    allowIntent.putExtra("notificationId", notifId);
    allowIntent.setAction("com.sylador.simpleserver.action.ALLOW_CONNECTION");
    // notifId is the request code, and each of the three intents has a different action, so the
    // three PendingIntents stay distinct and do not replace each other or those of other prompts.
    PendingIntent allowPending = PendingIntent.getService(service, notifId, allowIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

    Intent denyIntent = new Intent(service, ServerService.class);
    denyIntent.putExtra("ip", ip);
    denyIntent.putExtra("notificationId", notifId);
    denyIntent.setAction("com.sylador.simpleserver.action.DENY_CONNECTION");
    PendingIntent denyPending = PendingIntent.getService(service, notifId, denyIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

    Intent addToWhitelistIntent = new Intent(service, ServerService.class);
    addToWhitelistIntent.putExtra("ip", ip);
    addToWhitelistIntent.putExtra("notificationId", notifId);
    addToWhitelistIntent.setAction("com.sylador.simpleserver.action.ADD_CONNECTION_IP_TO_WHITELIST");
    PendingIntent addToWhitelistPending = PendingIntent.getService(service, notifId, addToWhitelistIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

    // Build with proper API handling
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Prompts use the "new_connections" channel, separate from the service channel.
      builder = new Notification.Builder(service, "new_connections");
    } else {
      builder = new Notification.Builder(service);
    }

    Notification notification = builder
            .setContentTitle(service.getText(R.string.app_name))
            .setContentText(service.getString(R.string.new_connection, ip))
            .setSmallIcon(R.drawable.baseline_private_connectivity_24)
            .addAction(R.drawable.baseline_check_24, service.getString(R.string.allow), allowPending)
            .addAction(R.drawable.baseline_clear_24, service.getString(R.string.deny), denyPending)
            .addAction(R.drawable.baseline_save_24, service.getString(R.string.add_to_whitelist), addToWhitelistPending)
            .setStyle(new Notification.BigTextStyle().bigText(service.getString(R.string.new_connection, ip)))
            .setDeleteIntent(denyPending) // default action: deny when user swipes away
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(false)
            .setOngoing(false)
            .build();

    NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // Posted under notifId, which the action intents carry so onStartCommand can cancel this
      // prompt.
      notificationManager.notify(notifId, notification);
    }
  }

  /**
   * Binding is not supported, so any bindService call fails.
   */
  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not supported");
  }
}
