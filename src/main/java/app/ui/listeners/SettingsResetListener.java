/*
 * Dialog button handler that resets settings. Mode 0 allows all network interfaces, mode 1 puts
 * the white-list switch back to its saved state, mode 2 clears custom headers, and any other mode
 * asks for notification permission. The resets write the settings first and then push the cleared
 * value into the running server when a service exists.
 */
package app.ui.listeners;

import android.Manifest;
import android.content.DialogInterface;

import app.server.ServerConfig;
import app.ui.common.PermissionHelper;
import app.util.AppUtils;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

public final class SettingsResetListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public SettingsResetListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                // Null is the stored value for no interface limit, and the live server then gets
                // AppUtils.getNetworkInterfaces(null) for the same case.
                activity.settings.setAllowedNetworkInterfaces(null);
                activity.binding.allowedInterfacesSwitch.setChecked(false);
                activity.applySettingsChanges();
                ServerService instance = ServerService.instance;
                if (instance != null) {
                    ServerConfig server = instance.server;
                    if (server != null) {
                        server.allowedInterfaces = AppUtils.getNetworkInterfaces(null);
                    }
                }
                break;
            }
            case 1: {
                // Mode 1 backs a cancel button, so nothing is saved; syncing the switch to the
                // settings undoes the user's toggle.
                activity.binding.whiteListSwitch.setChecked(!activity.settings.getWhiteListMode().isEmpty());
                break;
            }
            case 2: {
                activity.settings.setCustomHeaders(null);
                ServerService instance = ServerService.instance;
                if (instance != null) {
                    // Null custom headers on the server match the null written to settings above.
                    instance.server.customHeaders = null;
                }
                activity.binding.customHeadersSwitch.setChecked(false);
                break;
            }
            default: {
                PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS});
                break;
            }
        }
    }
}
