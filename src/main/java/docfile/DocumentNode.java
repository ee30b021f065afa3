/*
 * Abstract node in a file tree that keeps a link to its parent, set once at construction.
 * Subclasses provide every file operation and metadata getter. Only the child lookup is shared.
 */
package docfile;

import android.net.Uri;

public abstract class DocumentNode {
    public final DocumentNode parent;

    public DocumentNode(DocumentNode parent) {
        this.parent = parent;
    }

    public abstract boolean copyTo(DocumentNode destFolder);

    public abstract DocumentNode createDirectory(String mkdirName);

    public abstract DocumentNode createFile(String mimeType, String name);

    public abstract boolean delete();

    public abstract String getName();

    public abstract String getType();

    public abstract Uri getUri();

    public abstract boolean setLastModified(long milliseconds);

    public abstract boolean isDirectory();

    public abstract long lastModified();

    public abstract long length();

    public abstract DocumentNode[] listFiles();

    public abstract boolean moveTo(DocumentNode destFolder);

    public abstract boolean renameTo(String name);

    /**
     * Scans listFiles() in order and returns the first child whose name equals the given one
     * exactly, with case counting. It returns null when no child matches or the list is empty. A
     * null name throws NullPointerException.
     */
    public final DocumentNode findChild(String name) {
        DocumentNode[] children = this.listFiles();
        int count = children.length;

        for(int i = 0; i < count; ++i) {
            DocumentNode documentNode = children[i];
            if (name.equals(documentNode.getName())) return documentNode;
        }

        return null;
    }
}
