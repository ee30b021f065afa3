/*
 * Handles two dialog confirmations. Mode 0 takes a password field and the bytes of a PKCS12
 * certificate, and stores both only if they open a working key store. Any other mode opens a URI
 * with a view intent and falls back to a second URI when no app can open the first.
 */
package app.ui.listeners;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import appsettings.AppSettings;

import com.sylador.simpleserver.R;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object value;
    public final Serializable extra;

    public DialogActionListener(MainActivity activity, Object value, Serializable extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                EditText passwordInput = (EditText) value;
                byte[] certBytes = (byte[]) extra;
                AppSettings settings = activity.settings;
                String password = passwordInput.getText().toString();
                // Loading the key store checks the password against the file, and initialising a
                // KeyManagerFactory checks that a usable key can be read. Any failure jumps to the
                // catch before anything is saved.
                try {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(new ByteArrayInputStream(certBytes), password.toCharArray());
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(keyStore, password.toCharArray());

                    settings.setTlsCert(certBytes);
                    settings.setTlsCertPassword(password);
                    // The restart toast appears only while the service runs, as nothing here hands
                    // the new certificate to the live server.
                    activity.updateTlsState();
                    if (ServerService.instance != null) {
                        Toast.makeText(activity, R.string.need_restart, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The error text is built from R.string.errorf with the exception as its
                    // argument, and the stored certificate and password stay as they were.
                    Toast.makeText(activity, activity.getString(R.string.errorf, ex), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                String targetUri = (String) value;
                String fallbackUri = (String) extra;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Only ActivityNotFoundException triggers the fallback; if the fallback URI
                    // also has no handler, that second exception is not caught here.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
                }
                break;
            }
        }
    }
}
