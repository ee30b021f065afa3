/*
 * Serves the files under shared storage as documents of one root, with ids made of "primary:" and
 * the path below it.
 */
package documents;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the device's external storage documents provider
 * ("com.android.externalstorage.documents"), which serves the system chooser's trees and which
 * Robolectric lacks. Document ids are "primary:" and the path below shared storage
 * (Environment.getExternalStorageDirectory()), mapped onto its folders. It holds only what
 * SafDocument, ContentResolver and DocumentsContract call on it; install() is the host setup.
 */
public class SharedStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};

    /** Gives Robolectric the shared storage that a device always has, and this provider over it. */
    public static void install() {
        String shared = RuntimeEnvironment.getTempDirectory().create("shared").toString();
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir(shared).toPath());
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SharedStorageProvider.class).create(info);
    }

    static File file(String documentId) throws FileNotFoundException {
        File file = new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
        if (!documentId.startsWith("primary:") || !file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    static String id(File file) {
        return "primary:" + Environment.getExternalStorageDirectory().toPath().relativize(file.toPath());
    }

    /** The columns asked for, in that order; all of them for a null projection. */
    static Cursor rows(String[] projection, File... files) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (File file : files) {
            String name = file.getName();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, id(file))
                    .add(Document.COLUMN_DISPLAY_NAME, name)
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                            : type != null ? type : "application/octet-stream")
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                    .add(Document.COLUMN_SIZE, file.length());
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS});
        // Only these three root columns are filled, so any other column asked for comes back null;
        // the device's root also gives a title, free space and further flags such as search.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        return rows(projection, file(documentId));
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        File[] children = file(parentDocumentId).listFiles();
        return rows(projection, children != null ? children : new File[0]);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** The image itself: the caller's decoder scales it to the size asked for. */
    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        return new AssetFileDescriptor(openDocument(documentId, "r", signal), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }

    /** A file's name takes the extension of its type, as the caller passes the name without it. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        boolean folder = Document.MIME_TYPE_DIR.equals(mimeType);
        String extension = folder ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File file = new File(file(parentDocumentId), extension != null ? displayName + "." + extension : displayName);
        try {
            // A name that is already taken fails here with IllegalStateException, where the device
            // provider picks a unique name such as one ending in " (1)".
            if (folder ? file.mkdir() : file.createNewFile()) return id(file);
        } catch (IOException e) {
            // reported below
        }
        throw new IllegalStateException("Failed to create " + file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        if (!file.delete()) throw new IllegalStateException("Failed to delete " + file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = file(documentId);
        // The name is used as given, and a taken one fails in move(), where the device provider
        // finds a unique name instead.
        return move(file, new File(file.getParentFile(), displayName));
    }

    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId) throws FileNotFoundException {
        File file = file(sourceDocumentId);
        return move(file, new File(file(targetParentDocumentId), file.getName()));
    }

    static String move(File from, File to) {
        if (to.exists() || !from.renameTo(to)) throw new IllegalStateException("Failed to move " + from + " to " + to);
        return id(to);
    }
}
