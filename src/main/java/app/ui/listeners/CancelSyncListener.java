/*
 * Restores a settings switch when its dialog is cancelled. Mode 0 sets the white-list switch and
 * any other mode the custom-headers switch, each from whether the saved value is empty, so a
 * toggle the user did not save is undone.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.sylador.simpleserver.activity.main.MainActivity;

public final class CancelSyncListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final MainActivity activity;

    public CancelSyncListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (mode) {
            case 0: {
                activity.binding.whiteListSwitch.setChecked(!activity.settings.getWhiteListMode().isEmpty());
                break;
            }
            default: {
                activity.binding.customHeadersSwitch.setChecked(!activity.settings.getCustomHeaders().isEmpty());
                break;
            }
        }
    }
}
