package documents;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host bridge: Robolectric's ContentResolver hands a provider the old five-argument query, which
 * DocumentsProvider refuses, while a device's resolver uses the Bundle form. This shadow forwards
 * the one to the other. Registered in robolectric.properties.
 */
@Implements(DocumentsProvider.class)
public class DocumentsQueryBridge {
    @RealObject
    DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
