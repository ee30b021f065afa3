/*
 * Acts on the choice made in the storage folder dialog. Item 0 opens the system document tree
 * picker. Any other item opens FilePickerActivity at the current disk root, or at external storage
 * when the root is a document tree.
 */
package app.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.sylador.simpleserver.activity.FilePickerActivity;
import com.sylador.simpleserver.activity.main.MainActivity;

import docfile.DocumentNode;
import docfile.FileStorageRoot;

/**
 * The storage folder chooser: 0 the system folder chooser, 1 FilePickerActivity. Both answer
 * MainActivity with request code 10.
 */
public final class FileChooserClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final DocumentNode root;
    public final MainActivity activity;

    public FileChooserClickListener(Context context, DocumentNode root, MainActivity activity) {
        this.context = context;
        this.root = root;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // The tree Uri comes back in MainActivity's result for code 10.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 10);
        } else {
            Intent intent = new Intent(context, FilePickerActivity.class);
            // A document tree root has no disk path, so the picker starts at external storage
            // instead.
            intent.putExtra("path", root instanceof FileStorageRoot
                    ? ((FileStorageRoot) root).rootDir.getAbsolutePath()
                    : Environment.getExternalStorageDirectory().getAbsolutePath());
            // Asks the picker for a folder rather than a file.
            intent.putExtra("type", "folder");
            activity.startActivityForResult(intent, 10);
        }
    }
}
