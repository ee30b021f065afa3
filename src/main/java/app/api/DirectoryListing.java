/*
 * Serves the JSON file API over the storage root that AppSettings supplies. serve resolves the
 * "path" parameter with AppUtils.findDocument, branches on the mode fixed at construction, and
 * answers through error and reply. Upload bytes never pass through serve: while the request is
 * still being parsed, openBodyStream repeats the editing, name, path and auth checks and gives the
 * parser a stream into the target folder. serve then only confirms that the folder exists.
 */
package app.api;

import android.webkit.MimeTypeMap;

import com.sylador.simpleserver.App;
import com.sylador.simpleserver.service.ServerService;

import app.fileutil.FileSortComparator;
import app.http.ServerContext;
import app.request.HttpRequest;
import app.request.RequestContext;
import app.response.HttpResponse;
import app.response.TextResponse;
import app.server.RequestProcessor;
import app.util.AppUtils;
import appsettings.AppSettings;
import docfile.DocumentNode;
import handler.BinaryDataConsumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file API. Modes: 1 delete, 2 list, 3 move, 4 new-folder, 5 rename, 6 upload. The writing
 * modes are refused while editing is off. Mode 0 is the request parser's fallbackHandler: it
 * streams the file parts of an upload into the folder named by the "path" parameter.
 */
public final class DirectoryListing implements BinaryDataConsumer, app.event.BinaryDataConsumer {
    /**
     * Read on every request, so a change to the editing flag or the root applies to the next call.
     */
    public final AppSettings storage;
    /**
     * Any value outside 1 to 5 falls to the switch's default.
     */
    public final int mode;

    public DirectoryListing(AppSettings storage, int mode) {
        this.storage = storage;
        this.mode = mode;
    }

    @Override
    public HttpResponse serve(RequestContext ctx, HttpRequest request, ServerContext serverContext) throws JSONException {
        String path = request.params.get("path");
        // Listing runs before the editing gate, so it works while editing is off; a missing "path"
        // lists the root.
        if (mode == 2) {
            String dirPath = path == null ? "/" : path;
            DocumentNode dir = AppUtils.findDocument(storage.getStorageRoot(App.context), dirPath);
            // Checked here because listDirectory returns an empty array for a missing folder,
            // which the client could not tell apart from an empty folder.
            if (dir == null || !dir.isDirectory()) return error(404, "Not found");
            return reply(200, listDirectory(dirPath, request.params.get("sort"), request.params.get("order")));
        }
        if (!storage.isEditingAllowed()) return error(403, "Editing is not allowed");
        // Unlike listing, the writing modes need an absolute path and never default to the root.
        if (path == null || !path.startsWith("/")) return error(400, "No path");
        DocumentNode file = AppUtils.findDocument(storage.getStorageRoot(App.context), path);
        if (file == null) return error(404, "Not found");
        String name = request.params.get("name");
        boolean done;
        switch (mode) {
            case 1:
                // For "/" the && stops before delete runs, so the root is never deleted and the
                // client gets 409.
                done = !"/".equals(path) && file.delete();
                break;
            case 3: {
                String dest = request.params.get("dest");
                // A destination that is missing or not absolute becomes null and takes the 404
                // below.
                DocumentNode destDir = dest == null || !dest.startsWith("/") ? null : AppUtils.findDocument(storage.getStorageRoot(App.context), dest);
                if (destDir == null || !destDir.isDirectory()) return error(404, "No destination folder");
                done = !"/".equals(path) && file.moveTo(destDir);
                break;
            }
            case 4:
                if (!isName(name)) return error(400, "Bad name");
                // isName keeps the new name to a single entry, so the folder is created directly
                // inside this one.
                done = file.isDirectory() && file.createDirectory(name) != null;
                break;
            case 5:
                if (!isName(name)) return error(400, "Bad name");
                done = !"/".equals(path) && file.renameTo(name);
                break;
            // Mode 6 and any unlisted mode succeed only when the path names a folder.
            default:
                // The parts were written while the request was parsed.
                done = file.isDirectory();
                break;
        }
        // A false from any file operation maps to 409; success always sends {"ok":true}.
        return done ? reply(200, new JSONObject().put("ok", true)) : error(409, "Failed");
    }

    /**
     * The rows of a folder for sort "type", "date", "size" or "name" (the default) and order "asc"
     * (the default) or "desc", with a ".." row below the root. Empty when the path is no folder.
     */
    public static JSONArray listDirectory(String path, String sort, String order) throws JSONException {
        JSONArray rows = new JSONArray();
        // The method is static, so it reads the root through App.components rather than the
        // instance's storage.
        DocumentNode dir = AppUtils.findDocument(App.components.appSettings.getStorageRoot(App.context), path);
        if (dir == null || !dir.isDirectory()) return rows;
        // The ".." row carries only name and directory, and it stays first whatever the sort.
        if (!"/".equals(path)) rows.put(new JSONObject().put("name", "..").put("directory", true));
        DocumentNode[] children = dir.listFiles();
        // Example: sort=size, order=desc gives comparator(-1, 2); sort=name, a missing sort or any
        // unknown key gives index -1.
        Arrays.sort(children, new FileSortComparator("desc".equals(order) ? -1 : 1, Arrays.asList("type", "date", "size").indexOf(sort)));
        for (DocumentNode child : children) {
            rows.put(new JSONObject()
                    .put("name", child.getName())
                    .put("directory", child.isDirectory())
                    .put("size", child.length())
                    .put("modified", child.lastModified()));
        }
        return rows;
    }

    @Override
    public OutputStream openBodyStream(HttpRequest request, String fileName) throws IOException {
        // Null while the service is not running, and then every part is dropped.
        ServerService service = ServerService.instance;
        String path = request.params.get("path");
        // This runs during parsing, before AuthConfig sees the request, so the auth and editing
        // checks must be made here too; a null result makes the parser drop the part.
        if (!"/api/file/upload".equals(request.uri) || !storage.isEditingAllowed() || !isName(fileName)
                || service == null || !service.authConfig.isAuthorized(request) || path == null || !path.startsWith("/"))
            return null;
        DocumentNode dir = AppUtils.findDocument(storage.getStorageRoot(App.context), path);
        if (dir == null || !dir.isDirectory()) return null;
        DocumentNode file = dir.findChild(fileName);
        if (file == null) {
            // A document provider takes the extension from the type.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
            file = dir.createFile(type != null ? type : "application/octet-stream", fileName);
        }
        // "wt" truncates, so an existing file with the same name is overwritten; the parser closes
        // the stream.
        return file == null ? null : App.context.getContentResolver().openOutputStream(file.getUri(), "wt");
    }

    @Override
    public ByteArrayOutputStream createBodyBuffer(HttpRequest request) {
        return new RequestProcessor().createBodyBuffer(request);
    }

    /**
     * A name of one entry: no separator, and neither "." nor "..".
     */
    public static boolean isName(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !".".equals(name) && !"..".equals(name);
    }

    public static HttpResponse error(int status, String message) throws JSONException {
        return reply(status, new JSONObject().put("error", message));
    }

    public static HttpResponse reply(int status, Object json) {
        // TextResponse takes Content-Length from the UTF-8 byte count, not from the character
        // count.
        HttpResponse response = new TextResponse(json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        response.status = status;
        // Every status other than 200 gets the text "Error".
        response.statusText = status == 200 ? "OK" : "Error";
        return response;
    }
}
