/*
 * The main screen reads AppSettings from App.components, restores each switch and text field from
 * the stored preferences, and then attaches listener objects that pick their action from an index.
 * Most changes go both to the preferences and, when ServerService.instance exists, straight into
 * the running server's fields, so they act without a restart. ServerService.stateCallback points
 * back at this activity so the service can reach it, and onDestroy clears it only if it still
 * points here. File and folder picks come back through onActivityResult with request code 10, told
 * apart by the static fields of FilePickerActivity.
 */
package com.sylador.simpleserver.activity.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sylador.simpleserver.App;
import com.sylador.simpleserver.R;
import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.service.ServerService;

import app.ui.common.PermissionHelper;
import app.ui.listeners.ActivityRefreshRunnable;
import app.ui.listeners.DebouncedSaveWatcher;
import app.ui.listeners.DialogActionListener;
import app.ui.listeners.ForegroundServices;
import app.ui.listeners.MainMenuClickListener;
import app.ui.listeners.ResultCallbackHolder;
import app.ui.listeners.SettingsToggleListener;
import app.util.AppUtils;
import appsettings.AppSettings;
import docfile.DocumentNode;
import docfile.FileStorageRoot;
import textlinks.LinkSpan;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The main screen: the server switch, its address while it runs, and the settings.
 */
public class MainActivity extends Activity {
  /**
   * Looks up the views of activity_main once, so the rest of the class reads fields instead of
   * calling findViewById; it must be built after setContentView, or each lookup finds nothing and
   * returns null.
   */
  public static final class Binding {
    public final ViewGroup transitionRoot;
    public final CompoundButton toggle;
    public final TextView addressText;
    public final TextView portText;
    public final TextView storageText;
    public final View basicAuthLayout;
    public final EditText username;
    public final EditText password;
    public final View tlsLayout;
    public final Button certButton;
    public final CompoundButton customHeadersSwitch;
    /** Shown while folders are rendered. */
    public final CompoundButton allowEditingSwitch;
    public final CompoundButton allowedInterfacesSwitch;
    public final CompoundButton whiteListSwitch;

    public Binding(Activity activity) {
      transitionRoot = activity.findViewById(R.id.transitionRoot);
      toggle = activity.findViewById(R.id.toggle);
      addressText = activity.findViewById(R.id.addressText);
      portText = activity.findViewById(R.id.portText);
      storageText = activity.findViewById(R.id.storageText);
      basicAuthLayout = activity.findViewById(R.id.basicAuthLayout);
      username = activity.findViewById(R.id.username);
      password = activity.findViewById(R.id.password);
      tlsLayout = activity.findViewById(R.id.tlsLayout);
      certButton = activity.findViewById(R.id.certButton);
      customHeadersSwitch = activity.findViewById(R.id.customHeadersSwitch);
      allowEditingSwitch = activity.findViewById(R.id.allowEditingSwitch);
      allowedInterfacesSwitch = activity.findViewById(R.id.allowedInterfacesSwitch);
      whiteListSwitch = activity.findViewById(R.id.whiteListSwitch);
    }
  }

  public Binding binding;
  public AppSettings settings;
  /**
   * Bound to the main looper, so work posted to it may touch the views.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /** Saves the Basic auth username and password fields; a running server takes them at once. */
  public final Runnable saveRunnable = new Runnable() {
    @Override
    public void run() {
      // Both fields are read on every run, so a change to either one saves the pair together.
      String username = binding.username.getText().toString();
      String password = binding.password.getText().toString();
      settings.prefs.edit()
              .putString("username", username)
              .putString("password", password)
              .apply();
      if (ServerService.instance != null) {
        ServerService.instance.authConfig.username = username;
        ServerService.instance.authConfig.password = password;
      }
    }
  };
  /** Set while the all-files access settings screen is open for editing. */
  public boolean editingRequested = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // App.components is set in attachBaseContext, before any activity exists, so it is not null
    // here.
    settings = App.components.appSettings;
    setContentView(R.layout.activity_main);
    binding = new Binding(this);

    // These three values also decide which sections start visible, further down.
    boolean basicAuth = settings.prefs.getBoolean("use_basic_auth", false);
    boolean tls = settings.prefs.getBoolean("use_tls", false);
    boolean renderFolders = settings.prefs.getBoolean("render_folders", true);
    // Stored states are set before the listeners, so that none of them fires.
    bindSwitch(R.id.basicAuthSwitch, basicAuth, 0);
    // The third argument is the index SettingsToggleListener acts on; updateEditingUi reuses index
    // 6 when it re-attaches the editing listener, so the indexes must stay in step.
    bindSwitch(R.id.tlsSwitch, tls, 1);
    bindSwitch(R.id.autostartSwitch, settings.prefs.getBoolean("autostart", false), 2);
    // Custom headers count as on whenever any header is stored; there is no separate flag.
    bindSwitch(R.id.customHeadersSwitch, !settings.getCustomHeaders().isEmpty(), 3);
    bindSwitch(R.id.redirectToIndexSwitch, settings.prefs.getBoolean("redirect_to_index", true), 4);
    bindSwitch(R.id.renderFoldersSwitch, renderFolders, 5);
    bindSwitch(R.id.allowEditingSwitch, settings.isEditingAllowed(), 6);
    // A null interface list means no restriction: the switch starts off, and applySettingsChanges
    // then lists every interface of the device.
    bindSwitch(R.id.allowedInterfacesSwitch, settings.getAllowedNetworkInterfaces() != null, 7);
    // On whenever the stored white list mode is not empty.
    bindSwitch(R.id.whiteListSwitch, !settings.getWhiteListMode().isEmpty(), 8);
    binding.basicAuthLayout.setVisibility(basicAuth ? View.VISIBLE : View.GONE);
    binding.tlsLayout.setVisibility(tls ? View.VISIBLE : View.GONE);
    binding.allowEditingSwitch.setVisibility(renderFolders ? View.VISIBLE : View.GONE);

    binding.username.setText(settings.prefs.getString("username", ""));
    binding.password.setText(settings.getPassword());
    // The watchers are attached after setText, so restoring the stored text does not trigger a
    // save.
    binding.username.addTextChangedListener(new DebouncedSaveWatcher(this, 0));
    binding.password.addTextChangedListener(new DebouncedSaveWatcher(this, 1));

    // Each view gets its own index into MainMenuClickListener: 0 certificate button, 1 storage
    // text, 2 server switch, 3 port, 4 logs button.
    binding.certButton.setOnClickListener(new MainMenuClickListener(this, 0));
    binding.storageText.setOnClickListener(new MainMenuClickListener(this, 1));
    binding.toggle.setOnClickListener(new MainMenuClickListener(this, 2));
    binding.portText.setOnClickListener(new MainMenuClickListener(this, 3));
    findViewById(R.id.logsButton).setOnClickListener(new MainMenuClickListener(this, 4));
    // Html.fromHtml wraps the port in <u>, so it renders underlined like a link.
    binding.portText.setText(Html.fromHtml("<p><u>" + settings.getPort() + "</u></p>"));

    // Registers this activity with the service; onDestroy removes it only if no newer MainActivity
    // has replaced it in the meantime.
    ServerService.stateCallback = new ActivityRefreshRunnable(this);
    updateStorageText();
    updateTlsState();
    refreshUi();
  }

  public void bindSwitch(int id, boolean checked, int mode) {
    CompoundButton view = findViewById(id);
    view.setChecked(checked);
    view.setOnCheckedChangeListener(new SettingsToggleListener(this, mode));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The flag is set only by checkManageStorage on Android 11 and later, where
    // isExternalStorageManager exists; it is cleared first so a later resume does not repeat the
    // check, and editing turns on only if the user granted access on that settings screen.
    if (editingRequested) {
      editingRequested = false;
      if (Environment.isExternalStorageManager()) updateEditingUi();
    }
  }

  @Override
  protected void onDestroy() {
    // A newer MainActivity may already have put its own callback here in onCreate, so only a
    // callback that still refers to this activity is cleared.
    if (ServerService.stateCallback != null && ServerService.stateCallback.activity == this)
      ServerService.stateCallback = null;
    super.onDestroy();
  }

  /** Shows whether the server runs, and its addresses. */
  public void refreshUi() {
    ServerService service = ServerService.instance;
    // Any missing link in the chain (no service, no server object, or not running) reads as off.
    binding.toggle.setChecked(service != null && service.server != null && service.server.running);
    applySettingsChanges();
  }

  /** Shows a link for each IPv4 address that the running server can be reached on. */
  public void applySettingsChanges() {
    ServerService service = ServerService.instance;
    // With no running server the address list is hidden and nothing else is computed.
    if (service == null || service.server == null || !service.server.running) {
      binding.addressText.setVisibility(View.GONE);
      return;
    }
    // The scheme follows the stored TLS flag.
    String prefix = (settings.prefs.getBoolean("use_tls", false) ? "https://" : "http://");
    String suffix = ":" + service.server.serverSocket.getLocalPort() + "/";
    ArrayList<String> urls = new ArrayList<>();
    try {
      // Stored interface names limit the list; null means all interfaces of the device.
      String[] stored = settings.getAllowedNetworkInterfaces();
      Collection<NetworkInterface> interfaces = stored != null
              ? AppUtils.getNetworkInterfaces(stored) : Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface ni : interfaces) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
          // Only IPv4 addresses are listed; IPv6 addresses are skipped.
          if (address instanceof Inet4Address) urls.add(prefix + address.getHostAddress() + suffix);
        }
      }
    } catch (Exception e) {
      // A failure while listing interfaces is only printed, and the addresses collected before it
      // are still shown.
      e.printStackTrace();
    }
    binding.addressText.setText(TextUtils.join("\n", urls));
    binding.addressText.setVisibility(View.VISIBLE);
    // Each URL becomes its own link span, with a ResultCallbackHolder that carries that URL and
    // code 1.
    for (String url : urls) LinkSpan.linkify(binding.addressText, url, new ResultCallbackHolder(this, url, 1));
  }

  public void updateTlsState() {
    // A stored certificate password is taken as the sign that a certificate is set, so the button
    // then offers removal.
    binding.certButton.setText(settings.getTlsCertPassword() != null ? R.string.remove_certificate : R.string.select_certificate);
  }

  public void updateStorageText() {
    DocumentNode root = settings.getStorageRoot(this);
    // File roots show their absolute path; any other kind of root shows only its getName().
    binding.storageText.setText(getString(R.string.storage_folder,
            root instanceof FileStorageRoot ? ((FileStorageRoot) root).rootDir.getAbsolutePath() : root.getName()));
  }

  /**
   * Turns editing on once the storage root can be written; else asks for the permission, and
   * comes back here once it is granted.
   */
  public void updateEditingUi() {
    // An internal path, or granted storage access, is enough to turn editing on without asking.
    if (settings.isInternalPath(this) || checkManageStorage()) {
      settings.prefs.edit().putBoolean("allow_editing", true).apply();
      // The listener is removed while the switch is set, so setChecked does not call it back, and
      // it is then attached again with index 6, as in onCreate.
      binding.allowEditingSwitch.setOnCheckedChangeListener(null);
      binding.allowEditingSwitch.setChecked(true);
      binding.allowEditingSwitch.setOnCheckedChangeListener(new SettingsToggleListener(this, 6));
      // A running server allows edits at once.
      if (ServerService.instance != null) ServerService.instance.fileHandler.allowEditing = true;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      PermissionHelper.requestStorage(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }
  }

  /**
   * Whether shared storage can be written. From Android 11, when it can't, this opens the
   * settings screen that grants all-files access.
   */
  public boolean checkManageStorage() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (Environment.isExternalStorageManager()) return true;
      // Set before the screen opens, so onResume knows to check the grant when the user comes
      // back.
      editingRequested = true;
      startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
      return false;
    }
    // Before Android 11 the plain WRITE_EXTERNAL_STORAGE grant decides.
    return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The server switch flipped itself at the tap that asked for notifications.
    if (requestCode == 1) refreshUi();
    // Only the first result is checked, as a single permission is requested; a denial does nothing
    // here.
    if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      updateEditingUi();
  }

  public void toggleServer(View v) {
    Intent intent = new Intent(this, ServerService.class);
    // Whether ServerService.instance exists decides between stop and start; from Android 8.0 the
    // start goes through ForegroundServices.
    if (ServerService.instance != null) {
      stopService(intent);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ForegroundServices.startServiceFromActivity(this, intent);
    } else {
      startService(intent);
    }
  }

  public void openLink(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      // With no app able to open the URL, the error is shown as a toast instead of escaping the
      // handler.
      Toast.makeText(this, getString(R.string.errorf, e), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Request code 10 answers the certificate picker (its password is asked next) or the storage
   * folder chooser (the folder becomes the root that the server serves).
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != 10) return;
    // Both static flags are read and cleared before the result is checked, so a cancelled pick
    // leaves no stale target for the next result.
    boolean certificate = FilePickerActivity.fileResultActivity != null;
    boolean folder = FilePickerActivity.folderResultActivity != null;
    FilePickerActivity.fileResultActivity = null;
    FilePickerActivity.folderResultActivity = null;
    // Cancelled or empty results end here, after the flags are already cleared.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (certificate) {
      // The whole certificate is read into memory before the password dialog opens, and the stream
      // closes on leaving the try.
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        ByteArrayOutputStream cert = new ByteArrayOutputStream();
        AppUtils.copyStream(new BufferedInputStream(in), cert);
        EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // DialogActionListener gets the password field, the certificate bytes and index 0; cancel
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.certificate_password)
                .setView(passwordInput)
                .setPositiveButton(android.R.string.ok, new DialogActionListener(this, passwordInput, cert.toByteArray(), 0))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
      } catch (Exception e) {
        // Any read failure shows the error as a toast, and no dialog opens.
        Toast.makeText(this, getString(R.string.errorf, e), Toast.LENGTH_SHORT).show();
      }
    } else if (folder) {
      // A content Uri needs a persisted grant to stay readable and writable after the app
      // restarts; file Uris from FilePickerActivity skip this.
      if ("content".equals(uri.getScheme())) {
        getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
      settings.setStorageRoot(uri);
      // A running server serves from the new root at once.
      if (ServerService.instance != null) ServerService.instance.fileHandler.root = settings.getStorageRoot(this);
      updateStorageText();
    }
  }
}
