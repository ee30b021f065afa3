/*
 * Reads and writes settings in the private preferences file "settings". Each getter reads at call
 * time, and each setter saves with apply, which writes in the background. The constructor loads
 * the device keystore once and wraps it in a kind 0 BodyBuffer. setTlsCert uses that wrapper to
 * store the certificate encrypted. getStorageRoot turns the stored root string into either a
 * document tree node or a disk folder node.
 */
package appsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.request.BodyBuffer;
import docfile.DocumentNode;
import docfile.FileStorageRoot;
import docfile.SafDocument;

import java.io.File;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The stored settings. The TLS certificate is kept encrypted with the device keystore's key
 * "config_tls_cert".
 */
public final class AppSettings {
    public final SharedPreferences prefs;
    /**
     * Null when the keystore could not be loaded.
     */
    public KeyStore keyStore;
    public final BodyBuffer keyStoreHelper;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) is the way AndroidKeyStore is opened.
            keyStore.load(null);
        } catch (Exception e) {
            // Without the keystore no certificate can be stored or read.
            Log.w("AppSettings", "No device keystore: " + e);
            keyStore = null;
        }
        // Built after the try, so it holds either the loaded keystore or null.
        keyStoreHelper = new BodyBuffer(keyStore, 0);
    }

    /**
     * A tree that the system chooser gave, or a folder on disk; the app's own files folder until
     * one is chosen.
     */
    public DocumentNode getStorageRoot(Context context) {
        String root = prefs.getString("storage_root", null);
        // A stored content Uri is a document tree; buildDocumentUriUsingTree with the tree's own
        // id gives the tree's top document.
        if (root != null && root.startsWith("content:")) {
            Uri tree = Uri.parse(root);
            return new SafDocument(null, context, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)));
        }
        // getExternalFilesDir can return null when shared storage is unavailable, so the app's
        // internal files folder is the last fallback.
        File dir = root != null ? new File(root) : context.getExternalFilesDir(null);
        return new FileStorageRoot(null, dir != null ? dir : context.getFilesDir());
    }

    /**
     * Takes a folder's file Uri or a document tree's content Uri.
     */
    public void setStorageRoot(Uri uri) {
        prefs.edit().putString("storage_root", "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString()).apply();
    }

    /**
     * Whether the root can be written without a storage permission: a document tree, or a folder
     * of the app's own.
     */
    public boolean isInternalPath(Context context) {
        DocumentNode root = getStorageRoot(context);
        if (!(root instanceof FileStorageRoot)) return true;
        // The trailing "/" makes the prefix test match whole folders; "/data/user/0/pkg/files/"
        // starts with "/data/user/0/pkg/", but a sibling "/data/user/0/pkgX/" does not.
        String path = ((FileStorageRoot) root).rootDir.getAbsolutePath() + "/";
        File external = context.getExternalFilesDir(null);
        return path.startsWith(context.getFilesDir().getParent() + "/")
                || (external != null && path.startsWith(external.getParent() + "/"));
    }

    public int getPort() {
        // 8080 until a port is saved.
        return prefs.getInt("port", 8080);
    }

    public String getPassword() {
        // An empty password until one is saved.
        return prefs.getString("password", "");
    }

    public String getCustomHeaders() {
        return prefs.getString("custom_headers", "");
    }

    public void setCustomHeaders(String headers) {
        // Removing the key makes the getter return "" again.
        if (headers == null) prefs.edit().remove("custom_headers").apply();
        else prefs.edit().putString("custom_headers", headers).apply();
    }

    public HashSet<WhiteListMode> getWhiteListMode() {
        HashSet<WhiteListMode> modes = new HashSet<>();
        for (String mode : prefs.getStringSet("white_list_mode", Collections.<String>emptySet())) {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // WhiteListMode constant.
            modes.add(WhiteListMode.valueOf(mode));
        }
        return modes;
    }

    public void setWhiteListMode(Set<WhiteListMode> modes) {
        HashSet<String> names = new HashSet<>();
        for (WhiteListMode mode : modes) names.add(mode.name());
        // Saved by name() so that valueOf in the getter reads them back.
        prefs.edit().putStringSet("white_list_mode", names).apply();
    }

    public HashSet<String> getWhiteListOfIps() {
        // A copy, so callers can change it without touching the preferences' own set.
        return new HashSet<>(prefs.getStringSet("white_list_ips", Collections.<String>emptySet()));
    }

    public void setWhiteListOfIps(Set<String> ips) {
        prefs.edit().putStringSet("white_list_ips", new HashSet<>(ips)).apply();
    }

    /**
     * Null when connections are allowed on every interface.
     */
    public String[] getAllowedNetworkInterfaces() {
        Set<String> interfaces = prefs.getStringSet("allowed_interfaces", null);
        // A stored empty set gives an empty array, meaning no interface is allowed, unlike null.
        return interfaces == null ? null : interfaces.toArray(new String[0]);
    }

    public void setAllowedNetworkInterfaces(String[] interfaces) {
        // Null removes the key, so the getter returns null again.
        if (interfaces == null) prefs.edit().remove("allowed_interfaces").apply();
        else prefs.edit().putStringSet("allowed_interfaces", new HashSet<>(Arrays.asList(interfaces))).apply();
    }

    public String getTlsCertPassword() {
        return prefs.getString("tls_cert_password", null);
    }

    public void setTlsCertPassword(String password) {
        prefs.edit().putString("tls_cert_password", password).apply();
    }

    /**
     * Null removes the certificate and its password.
     */
    public void setTlsCert(byte[] cert) {
        if (cert == null) {
            // The certificate and its password are removed together so neither remains alone.
            prefs.edit().remove("tls_cert").remove("tls_cert_password").apply();
            return;
        }
        try {
            // Stores Base64 of the IV and the cipher text; encrypt creates the key alias on first
            // use.
            prefs.edit().putString("tls_cert", keyStoreHelper.encrypt(cert, "config_tls_cert")).apply();
        } catch (Exception e) {
            // Any failure, including a null keystore, becomes an unchecked IllegalStateException
            // and nothing is saved.
            throw new IllegalStateException(e);
        }
    }

    public boolean isEditingAllowed() {
        // Editing stays off until it is switched on.
        return prefs.getBoolean("allow_editing", false);
    }
}
