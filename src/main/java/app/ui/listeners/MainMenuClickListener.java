/*
 * Handles clicks on the main screen's controls, and the action number given at construction picks
 * the branch. Action 0 removes a TLS certificate or starts picking one, action 1 starts picking
 * the storage folder, and action 2 checks the notification permission before toggling the server.
 * Action 3 opens a port editor, and any other number opens the logs screen. File and folder
 * pickers both start for result with request code 10, after a static field on FilePickerActivity
 * is set to this activity, and the dialogs opened here pass their results to
 * TextInputDialogListener, SettingsResetListener and FileChooserClickListener.
 */
package app.ui.listeners;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import appsettings.AppSettings;
import docfile.DocumentNode;
import docfile.FileStorageRoot;
import app.network.ui.AddressAdapter;
import app.ui.common.FileChooserClickListener;
import app.ui.common.PermissionHelper;

import com.sylador.simpleserver.R;
import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.activity.LogsActivity;
import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import java.io.File;

public final class MainMenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                AppSettings settings = activity.settings;
                // A saved password marks a certificate as installed, so this click removes the
                // certificate instead of picking a new one. Only the certificate is cleared here.
                if (settings.getTlsCertPassword() != null) {
                    settings.setTlsCert(null);
                    activity.updateTlsState();
                    if (ServerService.instance != null) {
                        Toast.makeText(activity, R.string.need_restart, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    FilePickerActivity.fileResultActivity = activity;
                    // Above Android 10 the system content picker is used, limited to openable
                    // local files of any type; older versions use the app's own
                    // FilePickerActivity.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        Intent intentGet = new Intent(Intent.ACTION_GET_CONTENT);
                        intentGet.setType("*/*");
                        intentGet.addCategory(Intent.CATEGORY_OPENABLE);
                        intentGet.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        try {
                            activity.startActivityForResult(intentGet, 10);
                        } catch (Exception ex) {
                            Toast.makeText(activity, activity.getString(R.string.err_not_file_chooser), Toast.LENGTH_SHORT).show();
                            // If no app handles the intent, the static result target is cleared
                            // again so the field does not keep pointing at this activity.
                            FilePickerActivity.fileResultActivity = null;
                        }
                    } else {
                        Intent intent = new Intent(activity, FilePickerActivity.class);
                        // Below KitKat documentsDir stays null, since DIRECTORY_DOCUMENTS was
                        // added at that level.
                        String documentsDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                ? Environment.DIRECTORY_DOCUMENTS : null;
                        String filesDir = activity.getFilesDir().getAbsolutePath();
                        File publicDir = Environment.getExternalStoragePublicDirectory(documentsDir);
                        // Prefer the public documents folder, fall back to app-private storage
                        intent.putExtra("path", publicDir != null && (publicDir.exists() || publicDir.mkdir())
                                ? publicDir.getAbsolutePath() : filesDir);
                        intent.putExtra("type", "file");
                        activity.startActivityForResult(intent, 10);
                    }
                }
                break;
            }
            case 1: {
                DocumentNode root = activity.settings.getStorageRoot(activity);
                FilePickerActivity.folderResultActivity = activity;
                // From Android 11 the user first chooses between the system chooser and direct
                // access in a two-row dialog. Titles and descriptions are passed as parallel
                // arrays in the same order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.select_file_chooser)
                            .setAdapter(new AddressAdapter(activity,
                                    new String[]{
                                            activity.getString(R.string.system_file_chooser),
                                            activity.getString(R.string.direct_file_chooser)
                                    },
                                    new String[]{
                                            activity.getString(R.string.system_file_chooser_desc),
                                            activity.getString(R.string.direct_file_chooser_desc)
                                    }), new FileChooserClickListener(activity, root, activity)
                            ).show();
                } else {
                    // The start folder falls back in order: the current FileStorageRoot's folder,
                    // then the app's external files folder, then its internal files folder. As a
                    // result rootDir is not null when the intent is built.
                    File rootDir = null;
                    if (root instanceof FileStorageRoot) {
                        rootDir = ((FileStorageRoot) root).rootDir;
                    }
                    if (rootDir == null) {
                        rootDir = activity.getExternalFilesDir(null);
                        if (rootDir == null) {
                            rootDir = activity.getFilesDir();
                        }
                    }
                    Intent intent = new Intent(activity, FilePickerActivity.class);
                    intent.putExtra("path", rootDir.getAbsolutePath());
                    intent.putExtra("type", "folder");
                    activity.startActivityForResult(intent, 10);
                }
                break;
            }
            case 2: {
                // From Android 13 the server toggles only once notification permission is granted.
                // Otherwise the user sees a rationale dialog or the system request, and the break
                // leaves the server untouched until the next tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (PermissionHelper.permissionState(activity) != PackageManager.PERMISSION_GRANTED) {
                        if (PermissionHelper.shouldShowRationale(activity)) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.permission_required)
                                    .setMessage(R.string.notifications_permission_message)
                                    .setPositiveButton(android.R.string.ok, new SettingsResetListener(activity, 3))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        } else {
                            PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS});
                        }
                        break;
                    }
                }
                activity.toggleServer(v);
                break;
            }
            case 3: {
                EditText portEditor = new EditText(activity);
                // The number input type brings up a numeric keyboard. The typed text is checked
                // only when OK is pressed, by TextInputDialogListener mode 1.
                portEditor.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                portEditor.setText(Integer.toString(activity.settings.getPort()));
                portEditor.setSingleLine();
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.port)
                        .setView(portEditor)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new TextInputDialogListener(activity, portEditor, 1))
                        .show();
                break;
            }
            default:
                activity.startActivity(new Intent(activity, LogsActivity.class));
                break;
        }
    }
}
