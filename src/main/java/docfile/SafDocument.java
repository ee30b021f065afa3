/*
 * Wraps a Storage Access Framework document URI as a DocumentNode. Name, type, date and size are
 * cached in fields: either filled at once by the long constructor, which listFiles uses with one
 * cursor row per child, or queried through AppUtils on first use. Folder copies recurse through
 * listFiles and the create methods. moveTo falls back to copy-then-delete when a same-named file
 * exists. renameTo and moveTo replace the stored URI with the one the provider returns.
 */
package docfile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;

public final class SafDocument extends DocumentNode {
    public final Context context;
    public Uri uri;
    public String displayName;
    public String mimeType;
    /**
     * Boxed so that null can mean not yet loaded; the getters query once and keep the result.
     */
    public Long lastModified;
    public Long size;

    /**
     * Leaves all metadata null, so each getter queries the provider on its first call.
     */
    public SafDocument(DocumentNode parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    /**
     * Takes metadata already read from a cursor, so the getters need no further queries.
     */
    public SafDocument(DocumentNode parent, Context context, Uri uri, String displayName, String mimeType, long lastModified, long size) {
        super(parent);
        this.context = context;
        this.uri = uri;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.lastModified = lastModified;
        this.size = size;
    }

    public static Uri createDocument(Context ctx, Uri parent, String mimeType, String displayName) {
        // a file's name is passed without its extension, a folder's name whole
        int index = displayName.lastIndexOf(".");
        // Only a dot inside a file's name counts: "photo.jpg" becomes "photo" and "a.tar.gz"
        // becomes "a.tar", while ".hidden" and "name." stay as they are.
        if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) && index > 0 && index < displayName.length() - 1) {
            displayName = displayName.substring(0, index);
        }

        // Any exception from the provider becomes null, which the create methods pass on as a null
        // node.
        try {
            return DocumentsContract.createDocument(ctx.getContentResolver(), parent, mimeType, displayName);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public boolean copyTo(DocumentNode destFolder) {
        DocumentNode destFile;
        // A same-named child in the destination is reused, otherwise created. If that name belongs
        // to a file, the copy fails. Each child is then copied in turn.
        if (this.isDirectory()) {
            destFile = destFolder.findChild(getName());
            if (destFile == null) destFile = destFolder.createDirectory(this.getName());
            if (destFile == null || !destFile.isDirectory()) return false;

            boolean all = true;
            DocumentNode[] list = listFiles();
            for (DocumentNode file : list) {
                boolean ok = file.copyTo(destFile);
                // Each child's copy has already run before the AND, so one failure doesn't stop
                // the rest. The result is true only if every child succeeded, and an empty folder
                // gives true.
                all = all & ok;
            }
            return all;
        }

        ContentResolver res = context.getContentResolver();
        destFile = destFolder.findChild(getName());
        // An existing same-named file is reused. Mode "wt" truncates it, so no old bytes remain
        // past the new end.
        if (destFile == null) destFile = destFolder.createFile(getType(), getName());
        if (destFile != null && !destFile.isDirectory()) {
            try (BufferedInputStream in = new BufferedInputStream(res.openInputStream(uri));
                 OutputStream out = new BufferedOutputStream(res.openOutputStream(destFile.getUri(), "wt"))) {
                AppUtils.copyStream(in, out);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public DocumentNode createDirectory(String mkdirName) {
        Uri result = createDocument(context, uri, DocumentsContract.Document.MIME_TYPE_DIR, mkdirName);
        // The new node has this node as parent, and its metadata is queried lazily.
        return (result != null) ? new SafDocument(this, context, result) : null;
    }

    @Override
    public DocumentNode createFile(String mimeType, String name) {
        Uri result = createDocument(context, uri, mimeType, name);
        return (result != null) ? new SafDocument(this, context, result) : null;
    }

    @Override
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public String getName() {
        // Cached after the first query; renameTo clears it so the new name is fetched.
        if (displayName == null) displayName = AppUtils.queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        return displayName;
    }

    @Override
    public String getType() {
        String mime = getMimeType();
        // Folders report null; other documents report their MIME type.
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime) ? null : mime;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean setLastModified(long milliseconds) {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(getMimeType());
    }

    @Override
    public long lastModified() {
        if (lastModified == null) lastModified = AppUtils.queryLong(context, uri, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        return lastModified;
    }

    @Override
    public long length() {
        if (size == null) size = AppUtils.queryLong(context, uri, OpenableColumns.SIZE);
        return size;
    }

    @Override
    public DocumentNode[] listFiles() {
        ContentResolver resolver = context.getContentResolver();
        // The child URI is built from this node's tree URI and document id, so this only works on
        // URIs that belong to a granted tree.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        Cursor c = null;
        ArrayList<DocumentNode> res = new ArrayList<>();
        try {
            // The getters below read by index 0 to 4, so they depend on this column order.
            String[] cols = new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    OpenableColumns.DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    OpenableColumns.SIZE
            };
            c = resolver.query(childrenUri, cols, null, null, null);
            // A null cursor throws here. Like any query error, it is logged and the children
            // collected so far are returned.
            while (c.moveToNext()) {
                String documentId = c.getString(0);
                String displayName = c.getString(1);
                String mimeType = c.getString(2);
                long lastModified = c.getLong(3);
                long size = c.getLong(4);
                // Built inside this node's tree, so each child can in turn list its own children.
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(this.uri, documentId);
                res.add(new SafDocument(this, context, documentUri, displayName, mimeType, lastModified, size));
            }
        } catch (Exception ex) {
            Log.w("DocumentFile", "Failed query: " + ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Always an array, empty on failure, never null, so findChild can loop over it directly.
        return res.toArray(new DocumentNode[0]);
    }

    @Override
    public boolean moveTo(DocumentNode destFolder) {
        ContentResolver res = context.getContentResolver();
        // A same-named folder in the destination blocks the move. A same-named file is written
        // over by a copy, and this node deleted once the copy is done, but only when this node
        // has a non-empty type that is not the folder type.
        DocumentNode destFile = destFolder.findChild(getName());
        if(destFile != null) {
            if (destFile.isDirectory()) return false;
            String mimeType = getMimeType();
            if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) && !TextUtils.isEmpty(mimeType)) return copyTo(destFolder) && delete();
        }

        // moveDocument needs API 24, so older devices get false here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) try {
            // Needs parent to be set. Only FileNotFoundException is caught here, so other
            // exceptions reach the caller.
            Uri moved = DocumentsContract.moveDocument(res, uri, parent.getUri(), destFolder.getUri());
            // Later calls use the new location; the cached name, type, date and size are kept.
            if (moved != null) uri = moved;
            return moved != null;
        } catch (FileNotFoundException ignored) {}

        return false;
    }

    @Override
    public boolean renameTo(String name) {
        try {
            Uri result = DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
            if (result != null) {
                // The provider may return a different URI after renaming, so later calls use the
                // new one, and the new name is queried again.
                uri = result;
                displayName = null;
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public String getMimeType() {
        // Cached after the first query; isDirectory, getType and moveTo all read it through here.
        if (mimeType == null) mimeType = AppUtils.queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE);
        return mimeType;
    }

}
