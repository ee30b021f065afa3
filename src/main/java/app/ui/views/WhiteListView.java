/*
 * Builds the whitelist dialog content in code from the stored settings and reads the edited values
 * back. The getters return new sets and write nothing; the caller stores them.
 */
package app.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sylador.simpleserver.R;

import appsettings.AppSettings;
import appsettings.WhiteListMode;

import java.util.HashSet;

/**
 * The whitelist dialog's content: a checkbox for each mode and the IP list, one IP a line.
 */
public final class WhiteListView extends LinearLayout {
    public final CheckBox predefined;
    public final CheckBox ask;
    public final EditText ips;

    public WhiteListView(Context context, AppSettings settings) {
        super(context);
        setOrientation(VERTICAL);
        HashSet<WhiteListMode> modes = settings.getWhiteListMode();
        predefined = new CheckBox(context);
        predefined.setText(R.string.white_list_predefined);
        predefined.setChecked(modes.contains(WhiteListMode.PREDEFINED));
        addView(predefined);
        ask = new CheckBox(context);
        ask.setText(R.string.white_list_ask);
        ask.setChecked(modes.contains(WhiteListMode.ASK));
        addView(ask);
        ips = new EditText(context);
        ips.setHint(R.string.white_list_ips_hint);
        ips.setSingleLine(false);
        ips.setText(TextUtils.join("\n", settings.getWhiteListOfIps()));
        addView(ips);
    }

    public HashSet<String> getWhiteList() {
        HashSet<String> list = new HashSet<>();
        for (String ip : ips.getText().toString().split("[\\s,]+")) {
            // A leading separator yields an empty first token, which is skipped.
            if (!ip.isEmpty()) list.add(ip);
        }
        return list;
    }

    public HashSet<WhiteListMode> getWhiteListMode() {
        HashSet<WhiteListMode> modes = new HashSet<>();
        // With both boxes unticked the set is empty.
        if (predefined.isChecked()) modes.add(WhiteListMode.PREDEFINED);
        if (ask.isChecked()) modes.add(WhiteListMode.ASK);
        return modes;
    }
}
