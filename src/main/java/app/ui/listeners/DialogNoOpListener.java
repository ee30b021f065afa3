/*
 * Dialog click listener that does nothing in every mode, for dialog items and buttons that need no
 * action beyond the dialog's own handling.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public final class DialogNoOpListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogNoOpListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }
}
