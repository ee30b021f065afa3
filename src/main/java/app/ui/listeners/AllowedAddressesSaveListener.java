/*
 * Applies the result of two save dialogs: mode 0 stores the allowed network interfaces picked in a
 * NetworkInterfaceAdapter, and any other mode stores the client white list from a WhiteListView.
 * Each branch writes the choice to the activity's settings first. When a ServerService instance
 * and its server exist, it then pushes the same choice into the running server. Last, it sets the
 * matching switch so the switch mirrors what was saved, and without a service only the stored
 * settings change.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import appsettings.WhiteListMode;
import app.server.ServerConfig;
import app.ui.common.NetworkInterfaceAdapter;
import app.ui.views.WhiteListView;
import app.util.AppUtils;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

public final class AllowedAddressesSaveListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds the dialog content, a NetworkInterfaceAdapter in mode 0 and a WhiteListView otherwise;
     * the cast in onClick throws if the mode and the object do not match.
     */
    public final Object selection;

    public AllowedAddressesSaveListener(MainActivity activity, Object selection, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                NetworkInterfaceAdapter adapter = (NetworkInterfaceAdapter) selection;
                HashSet<String> selected = adapter.selected;
                String[] interfaces = null;
                // An empty selection is saved as null, the same value the allow-all reset writes.
                // The running server then gets AppUtils.getNetworkInterfaces(null) instead of a
                // list of names.
                if (selected.isEmpty()) {
                    activity.settings.setAllowedNetworkInterfaces(null);
                    ServerService instance = ServerService.instance;
                    if (instance != null) {
                        ServerConfig server = instance.server;
                        if (server != null) {
                            server.allowedInterfaces = AppUtils.getNetworkInterfaces(null);
                        }
                    }
                } else {
                    interfaces = selected.toArray(new String[0]);
                    activity.settings.setAllowedNetworkInterfaces(interfaces);
                    ServerService instance = ServerService.instance;
                    if (instance != null) {
                        ServerConfig server = instance.server;
                        if (server != null) {
                            server.allowedInterfaces = AppUtils.getNetworkInterfaces(interfaces);
                        }
                    }
                }
                // The switch shows on only when at least one interface was picked: two names give
                // true, none gives false.
                activity.binding.allowedInterfacesSwitch.setChecked(selected.size() > 0);
                activity.applySettingsChanges();
                break;
            }
            default: {
                WhiteListView view = (WhiteListView) selection;
                HashSet<String> ips = view.getWhiteList();
                Set<WhiteListMode> modes = view.getWhiteListMode();
                activity.settings.setWhiteListMode(modes);
                activity.settings.setWhiteListOfIps(ips);
                ServerService instance = ServerService.instance;
                if (instance != null) {
                    // The pending and denied address sets are emptied, so no entry built under the
                    // old list survives the change.
                    instance.pendingIps.clear();
                    instance.deniedIps.clear();
                    if (instance.server != null) {
                        HashSet<InetAddress> addresses = null;
                        // With no modes the server gets null, and with modes but without
                        // PREDEFINED it gets an empty set. Only PREDEFINED adds the listed
                        // addresses.
                        if (!modes.isEmpty()) {
                            addresses = new HashSet<>();
                            if (modes.contains(WhiteListMode.PREDEFINED)) {
                                for (String ipString : ips) {
                                    try {
                                        // getByName parses literal IPs. A host name needs a
                                        // lookup, which the main thread may not make. Entries
                                        // that cannot be resolved are skipped and do not stop
                                        // the save.
                                        addresses.add(InetAddress.getByName(ipString));
                                    } catch (UnknownHostException | RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        instance.server.whiteListedAddresses = addresses;
                        // The auth timeout becomes 10 when no white-list mode is set and -1 when
                        // any mode is set.
                        instance.authConfig.timeout = modes.isEmpty() ? 10L : -1L;
                    }
                }
                // The switch follows the modes just saved, so SettingsToggleListener sees no
                // difference from the stored state and opens no new dialog.
                activity.binding.whiteListSwitch.setChecked(!modes.isEmpty());
                break;
            }
        }
    }
}
