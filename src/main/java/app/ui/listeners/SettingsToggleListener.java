/*
 * Reacts to the settings switches, and the mode given at construction names the switch. Simple
 * switches write their boolean under a preference key, show or hide the related layout, and copy
 * the value into the running ServerService when there is one, while TLS only asks for a restart.
 * The custom headers, interfaces and white-list switches open an editor dialog instead of saving,
 * and that dialog's listeners later set the switch to match what was stored. These three open
 * their dialog only when the new check state differs from the stored one, so the listeners' own
 * setChecked calls, which match the stored state, open nothing.
 */
package app.ui.listeners;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Build;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import appsettings.AppSettings;
import app.server.ServerTask;
import app.ui.common.NetworkInterfaceAdapter;
import app.ui.common.PermissionHelper;
import app.ui.views.WhiteListView;

import com.sylador.simpleserver.R;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;

    public SettingsToggleListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Starting a delayed transition before the visibility change animates the
                    // layout shift; this needs KitKat or newer.
                    TransitionManager.beginDelayedTransition(activity.binding.transitionRoot);
                }
                activity.settings.prefs.edit().putBoolean("use_basic_auth", isChecked).apply();
                activity.binding.basicAuthLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                ServerService instance = ServerService.instance;
                if (instance != null) {
                    // The new value goes straight into the running service's auth config, with no
                    // restart toast, unlike the TLS switch.
                    instance.authConfig.useBasicAuth = isChecked;
                }
                break;
            }
            case 1: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(activity.binding.transitionRoot);
                }
                activity.settings.prefs.edit().putBoolean("use_tls", isChecked).apply();
                activity.binding.tlsLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (ServerService.instance != null) {
                    Toast.makeText(activity, R.string.need_restart, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                // Autostart is only stored, and nothing in a running service changes.
                activity.settings.prefs.edit().putBoolean("autostart", isChecked).apply();
                break;
            }
            case 3: {
                AppSettings settings = activity.settings;
                boolean areCustomHeaders = !settings.getCustomHeaders().isEmpty();
                // For example, saved headers "X-A: 1" with the switch turned off give isChecked
                // false and areCustomHeaders true, so the editor opens with the saved text.
                if (isChecked != areCustomHeaders) {
                    EditText editor = new EditText(activity);
                    editor.setText(settings.getCustomHeaders());
                    editor.setSingleLine(false);
                    editor.setMinLines(2);
                    editor.setHint(R.string.custom_headers_hint);
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.customize_headers)
                            .setView(editor)
                            .setCancelable(true)
                            .setNegativeButton(R.string.clear, new SettingsResetListener(activity, 2))
                            .setPositiveButton(R.string.save, new TextInputDialogListener(activity, editor, 0))
                            .setOnCancelListener(new CancelSyncListener(activity, 1))
                            .show();
                }
                break;
            }
            case 4: {
                activity.settings.prefs.edit().putBoolean("redirect_to_index", isChecked).apply();
                ServerService instance = ServerService.instance;
                if (instance != null) {
                    instance.fileHandler.redirectToIndex = isChecked;
                }
                break;
            }
            case 5: {
                activity.settings.prefs.edit().putBoolean("render_folders", isChecked).apply();
                // The editing switch is visible only while folder rendering is on.
                activity.binding.allowEditingSwitch.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                ServerService instance = ServerService.instance;
                if (instance != null) {
                    instance.fileHandler.renderFolders = isChecked;
                }
                break;
            }
            case 6: {
                // Turning editing on unchecks this switch and hands the rest to updateEditingUi.
                // This branch saves nothing.
                if (isChecked) {
                    activity.binding.allowEditingSwitch.setChecked(false);
                    activity.updateEditingUi();
                } else {
                    // Turning editing off saves false and updates the running file handler at
                    // once.
                    AppSettings settings = activity.settings;
                    settings.prefs.edit().putBoolean("allow_editing", isChecked).apply();
                    ServerService instance = ServerService.instance;
                    if (instance != null) {
                        instance.fileHandler.allowEditing = isChecked;
                    }
                    if (isChecked) {
                        if (!settings.isInternalPath(activity)) {
                            if (!activity.checkManageStorage()) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    PermissionHelper.requestStorage(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 7: {
                String[] interfaces = activity.settings.getAllowedNetworkInterfaces();
                // A null list means all interfaces are allowed, so the switch counts as on when
                // any list is stored.
                boolean areInterfaces = interfaces != null;
                if (isChecked != areInterfaces) {
                    ArrayList<NetworkInterface> list = new ArrayList<>();
                    try {
                        // Only non-virtual interfaces are listed. If enumeration throws part-way,
                        // the dialog shows the interfaces read before the failure.
                        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
                        while (enumeration.hasMoreElements()) {
                            NetworkInterface iface = enumeration.nextElement();
                            if (!iface.isVirtual()) {
                                list.add(iface);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The adapter gets the stored names, which may be null, alongside the listed
                    // interfaces.
                    NetworkInterfaceAdapter adapter = new NetworkInterfaceAdapter(list, interfaces);
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.set_allowed_network_inerfaces)
                            .setAdapter(adapter, new DialogNoOpListener(0))
                            .setPositiveButton(R.string.save, new AllowedAddressesSaveListener(activity, adapter, 0))
                            .setNeutralButton(android.R.string.cancel, new DialogNoOpListener(1))
                            .setNegativeButton(R.string.allow_all, new SettingsResetListener(activity, 0))
                            .setCancelable(true)
                            .create();
                    // Letting list items take focus lets the views inside each row receive focus,
                    // rather than only the row as a whole.
                    dialog.getListView().setItemsCanFocus(true);
                    dialog.show();
                    // The ServerTask is posted to the switch's queue, so it runs after this
                    // callback returns and after the dialog has been shown.
                    activity.binding.allowedInterfacesSwitch.post(new ServerTask(activity, interfaces, 1));
                }
                break;
            }
            default: {
                AppSettings settings = activity.settings;
                // The white list counts as on when at least one WhiteListMode is stored.
                boolean isWhiteListOn = !settings.getWhiteListMode().isEmpty();
                if (isChecked != isWhiteListOn) {
                    WhiteListView view = new WhiteListView(activity, settings);
                    new AlertDialog.Builder(activity)
                            .setCancelable(true)
                            .setTitle(R.string.white_list_of_clients_ips)
                            .setView(view)
                            .setPositiveButton(R.string.save, new AllowedAddressesSaveListener(activity, view, 1))
                            .setNeutralButton(android.R.string.cancel, new SettingsResetListener(activity, 1))
                            .setOnCancelListener(new CancelSyncListener(activity, 0))
                            .show();
                }
                break;
            }
        }
    }
}
