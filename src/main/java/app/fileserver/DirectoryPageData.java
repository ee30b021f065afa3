/*
 * Collects the values the directory listing template reads: the request URI, the handler's editing
 * flag, whether thumbnails are available (API level Q or newer), and the listing entries.
 */
package app.fileserver;

import android.os.Build;

import app.request.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

public final class DirectoryPageData extends HashMap {
    public DirectoryPageData(StaticFileHandler fileHandler, HttpRequest request, ArrayList listNoScript) {
        super();
        put("current_path", request.uri);
        put("allowEditing", fileHandler.allowEditing);
        put("thumbnails_support", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        put("list_no_script", listNoScript);
    }
}
