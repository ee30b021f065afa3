/*
 * Reads the text typed into a dialog's EditText when its positive button is pressed. Mode 0 treats
 * the text as custom response headers, and any other mode treats it as the server port. Both store
 * the result in the activity's settings. Headers are also pushed into a running server, while a
 * new port only shows a restart toast.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.text.Html;
import android.widget.EditText;
import android.widget.Toast;

import app.util.AppUtils;

import com.sylador.simpleserver.R;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import java.util.HashMap;

public final class TextInputDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;

    public TextInputDialogListener(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                String raw = input.getText().toString();
                HashMap<String, String> headers = AppUtils.parseHeaders(raw);
                ServerService instance = ServerService.instance;
                // Text that parses to no headers is stored as null, the same as clearing.
                // Otherwise the raw text is saved and the running server gets the parsed map.
                if (headers.isEmpty()) {
                    activity.settings.setCustomHeaders(null);
                    if (instance != null) {
                        instance.server.customHeaders = null;
                    }
                } else {
                    activity.settings.setCustomHeaders(raw);
                    if (instance != null) {
                        instance.server.customHeaders = headers;
                    }
                }
                // The switch ends up on only when at least one header was parsed.
                activity.binding.customHeadersSwitch.setChecked(!headers.isEmpty());
                break;
            }
            default: {
                try {
                    String text = input.getText().toString();
                    // Text that parseInt rejects, or a number that is no port, lands in the catch
                    // below. Nothing is saved and an error toast is shown.
                    int portNumber = Integer.parseInt(text);
                    // The accepted range is 0 to 65535 inclusive, so "8080" is saved, while
                    // "70000" throws and is reported like text that is not a number.
                    if (portNumber < 0 || portNumber > 65535) throw new NumberFormatException(text);
                    activity.settings.prefs.edit().putInt("port", portNumber).apply();
                    // The port label shows the number underlined, by passing a small HTML fragment
                    // through Html.fromHtml.
                    activity.binding.portText.setText(Html.fromHtml("<p><u>" + portNumber + "</u></p>"));
                    if (ServerService.instance != null) {
                        Toast.makeText(activity, R.string.need_restart, Toast.LENGTH_SHORT).show();
                    }
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }
}
