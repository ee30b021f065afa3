package app.ui.listeners;

import android.content.DialogInterface;

import com.sylador.simpleserver.activity.main.MainActivity;

/**
 * Runs when a settings dialog is dismissed by back or an outside tap. The switch that opened the
 * dialog is set back to the stored state, because nothing was saved.
 */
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
                MainActivity activity = this.activity;
                // Because the value matches the stored state, SettingsToggleListener's guard does
                // not reopen the dialog.
                activity.binding.whiteListSwitch.setChecked(!activity.settings.getWhiteListMode().isEmpty());
                break;
            }
            default: {
                MainActivity activity2 = this.activity;
                activity2.binding.customHeadersSwitch.setChecked(!activity2.settings.getCustomHeaders().isEmpty());
                break;
            }
        }
    }
}
