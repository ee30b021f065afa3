/*
 * Wraps a java.io.File as a DocumentNode. Each node keeps its File in rootDir and hands out new
 * nodes, with itself as parent, for its children and for the files and folders it creates. Copy
 * and move go through AppUtils helpers on File paths and require the destination to be a
 * FileStorageRoot too; delete removes the children first, since File.delete removes only an empty
 * folder.
 */
package docfile;

import android.net.Uri;

import com.sylador.simpleserver.App;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * A DocumentNode over a java.io.File. Folders are copied, moved and deleted with their contents.
 */
public final class FileStorageRoot extends DocumentNode {
    public File rootDir;

    public FileStorageRoot(DocumentNode parent, File rootDir) {
        super(parent);
        this.rootDir = rootDir;
    }

    @Override
    public boolean copyTo(DocumentNode destFolder) {
        // The target is the destination folder's File plus this node's name; a destination of any
        // other DocumentNode kind throws ClassCastException.
        return AppUtils.copyRecursively(rootDir, new File(((FileStorageRoot) destFolder).rootDir, getName()));
    }

    @Override
    public DocumentNode createDirectory(String mkdirName) {
        File dir = new File(rootDir, mkdirName);
        // mkdir fails, giving null, when the name already exists or the parent is missing.
        return dir.mkdir() ? new FileStorageRoot(this, dir) : null;
    }

    @Override
    public DocumentNode createFile(String mimeType, String name) {
        File file = new File(rootDir, name);
        try {
            // createNewFile returns false for an existing name, so null means nothing was created.
            return file.createNewFile() ? new FileStorageRoot(this, file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean delete() {
        // Children are deleted depth first, and their results are ignored; a child left behind
        // shows up only as a false result from the final delete.
        for (DocumentNode child : listFiles()) child.delete();
        return rootDir.delete();
    }

    @Override
    public String getName() {
        return rootDir.getName();
    }

    @Override
    public String getType() {
        // Folders have no type; for files the MIME type is looked up from the file Uri through
        // App.context.
        return rootDir.isDirectory() ? null : AppUtils.getMimeType(App.context, getUri());
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(rootDir);
    }

    @Override
    public boolean setLastModified(long milliseconds) {
        return rootDir.setLastModified(milliseconds);
    }

    @Override
    public boolean isDirectory() {
        return rootDir.isDirectory();
    }

    @Override
    public long lastModified() {
        return rootDir.lastModified();
    }

    @Override
    public long length() {
        return rootDir.length();
    }

    @Override
    public DocumentNode[] listFiles() {
        File[] files = rootDir.listFiles();
        // listFiles gives null for a plain file or an unreadable folder; an empty array spares
        // callers a null check.
        if (files == null) return new DocumentNode[0];
        DocumentNode[] nodes = new DocumentNode[files.length];
        for (int i = 0; i < files.length; i++) nodes[i] = new FileStorageRoot(this, files[i]);
        return nodes;
    }

    @Override
    public boolean moveTo(DocumentNode destFolder) {
        return AppUtils.moveRecursively(rootDir, new File(((FileStorageRoot) destFolder).rootDir, getName()));
    }

    @Override
    public boolean renameTo(String name) {
        File renamed = new File(rootDir.getParentFile(), name);
        // An existing target is refused rather than overwritten, and rootDir changes only after
        // the rename succeeds.
        if (renamed.exists() || !rootDir.renameTo(renamed)) return false;
        rootDir = renamed;
        return true;
    }
}
