/*
 * Serves files and directory listings from the document tree at root. serve either renders the
 * bundled index page as a template over a directory's entries or hands off to serveFile. serveFile
 * resolves the URI and follows a directory to its index.html. It answers a matching
 * If-Modified-Since with 304 and otherwise streams the whole file, or the first requested byte
 * range, through the content resolver. parseRanges turns a Range header into ByteRange bounds,
 * which serveFile attaches to a RangeResponse. The three flags are public and read on every
 * request, so callers set them after construction.
 */
package app.fileserver;

import android.content.ContentResolver;
import android.webkit.MimeTypeMap;

import handler.BinaryDataConsumer;

import com.sylador.simpleserver.App;

import app.http.ServerContext;
import app.request.HttpRequest;
import app.request.RequestContext;

import app.fileutil.ByteRange;
import app.fileutil.RangeResponse;
import app.server.RequestProcessor;
import app.util.AppUtils;
import docfile.DocumentNode;
import app.response.HttpResponse;
import responses.TemplateResponse;
import app.api.DirectoryListing;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StaticFileHandler implements BinaryDataConsumer {
    /**
     * Every request URI is resolved against this tree through AppUtils.findDocument.
     */
    public DocumentNode root = null;
    /**
     * Bundled index HTML, read once with the platform default charset; serve uses it as the
     * listing template.
     */
    public final String indexPage;
    /**
     * When true, serve lets a directory that holds index.html go to serveFile instead of rendering
     * a listing.
     */
    public boolean redirectToIndex = false;
    /**
     * When false, serve skips listings and every request goes straight to serveFile.
     */
    public boolean renderFolders = false;
    public boolean allowEditing = false;

    public StaticFileHandler(final DocumentNode root) {
        this.root = root;

        try {
            // indexPage is final, so the constructor must either assign it or throw; the
            // IOException is rethrown unchecked without its cause.
            indexPage = AppUtils.readIndexHtml(App.context, Charset.defaultCharset());
        } catch (IOException e) {
            throw new RuntimeException("Can not read assets");
        }
    }

    /**
     * Parses a header such as bytes=0-99,200- into inclusive ranges, one per comma part. With a
     * 1000-byte file, bytes=500- gives 500..999 and bytes=0-5000 is clamped to 0..999, while -500
     * is read as 0..500. A start past the clamped end, as in bytes=1200- or any range on an empty
     * file, throws IllegalArgumentException. A header without '=' throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ArrayList<ByteRange> parseRanges(DocumentNode file, String range) {
        final String[] rangeStrings = range.split("=");
        final String[] parts = rangeStrings[1].split(",");

        final ArrayList<ByteRange> ranges = new ArrayList<>();

        for (String part : parts) {
            final String[] limits = part.split("-");
            long start = 0;
            long end = file.length() - 1;
            try {
                // An empty start such as in -500 fails to parse and keeps 0; for 500- the split
                // drops the trailing empty part, so limits[1] throws and the end stays at the last
                // byte.
                start = Long.parseLong(limits[0]);
            } catch (Exception e) {
                // keep the default bound
            }
            try {
                end = Long.parseLong(limits[1]);
            } catch (Exception e) {
                // keep the default bound
            }
            if (end > file.length() - 1) {
                end = file.length() - 1;
            }
            if (start < 0 || start > end) {
                throw new IllegalArgumentException("Unsatisfiable range");
            }
            ranges.add(new ByteRange(start, end));
        }
        return ranges;
    }


    /**
     * Returns null for non-GET requests and for a directory without index.html, and a 404 response
     * when nothing resolves.
     */
    public final HttpResponse serveFile(final HttpRequest request) throws FileNotFoundException {
        if (!request.method.equals("GET")) return null;
        final String uri = request.uri;

        DocumentNode file = AppUtils.findDocument(root, uri);
        if (file == null) return AppUtils.notFound();
        // A directory stands in for its index.html child. A URI without the trailing slash gets a
        // 301 to uri plus "/", so that relative links in the page resolve inside the directory.
        if (file.isDirectory()) {
            file = file.findChild("index.html");
            if (file != null && !uri.endsWith("/")) {
                final HttpResponse redirect = new HttpResponse(301, "Moved Permanently");
                redirect.headers.put("Location", uri.concat("/"));
                return redirect;
            }
        }
        if (file == null || file.isDirectory()) return null;
        final HashMap<String, String> requestHeaders = request.headers;
        final String modifiedSince = requestHeaders.get("If-Modified-Since");
        if (modifiedSince != null) {
            Date sinceDate = null;
            try {
                sinceDate = AppUtils.createHttpDateFormat().parse(modifiedSince);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Compared in whole seconds because HTTP dates carry no milliseconds: a file modified
            // at 10:00:00.700 matches If-Modified-Since 10:00:00 and gets 304. An unparsable date
            // is printed and ignored.
            if (sinceDate != null && file.lastModified() / 1000 <= sinceDate.getTime() / 1000) {
                final HttpResponse notModified = new HttpResponse();
                notModified.status = 304;
                notModified.statusText = "Not Modified";
                return notModified;
            }
        }

        String mimeType;
        // The type the document reports comes first; otherwise the extension of its URI is looked
        // up in MimeTypeMap.
        if (file.getType() != null) {
            mimeType = file.getType();
        } else {
            final String fileExt = MimeTypeMap.getFileExtensionFromUrl(file.getUri().toString());
            mimeType = fileExt != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt) : "application/octet-stream";
        }

        ArrayList<ByteRange> ranges = null;
        String range = requestHeaders.get("Range");
        if (range != null) {
            // Any parse failure, an unsatisfiable range included, falls through to a full 200
            // response.
            try {
                ranges = parseRanges(file, range);
            } catch (Exception e) {
                // malformed range: serve the whole file
            }
        }

        final ContentResolver resolver = App.context.getContentResolver();
        HttpResponse response;
        if (ranges != null) {
            // Only the first range is sent: the length, Content-Range and body all come from
            // ranges.get(0). For example, bytes=0-99 on a 1000-byte file gives Content-Range bytes
            // 0-99/1000 and 100 bytes.
            response = new RangeResponse(mimeType, ranges.get(0).length, resolver.openInputStream(file.getUri()));
            response.status = 206;
            response.statusText = "Partial Content";
            response.headers.put("Content-Range", "bytes " + ranges.get(0).start + "-" + ranges.get(0).end + "/" + file.length());
            ((RangeResponse) response).ranges = ranges;
        } else {
            response = new HttpResponse(mimeType, file.length(), new BufferedInputStream(resolver.openInputStream(file.getUri())));
        }
        response.headers.put("Accept-Ranges", "bytes");
        response.headers.put("Last-Modified", AppUtils.createHttpDateFormat().format(new Date(file.lastModified())));
        return response;
    }

    @Override
    public final HttpResponse serve(final RequestContext ctx,
                              HttpRequest request,
                              final ServerContext serverContext) throws FileNotFoundException, JSONException {

        // With listings off, directories are handled only through serveFile's index.html lookup.
        if (!renderFolders) return serveFile(request);

        final String uri = request.uri;
        final DocumentNode file = AppUtils.findDocument(root, uri);
        if (file == null) return AppUtils.notFound();

        // A directory gets the listing page unless redirecting to the index is on and it holds
        // index.html. In that case serveFile sends the index or a redirect.
        if (file.isDirectory() && (!redirectToIndex || file.findChild("index.html") == null)) {
            // Each JSON entry is wrapped, together with the directory URI, into a RequestProcessor
            // and passed as the template's no-script list.
            final JSONArray dirJson = DirectoryListing.listDirectory(uri, null, null);
            final int dirSize = dirJson.length();
            final ArrayList<RequestProcessor> list = new ArrayList<>(dirSize);
            for (int i = 0; i < dirJson.length(); i++) {
                final JSONObject item = dirJson.getJSONObject(i);

                list.add(new RequestProcessor(item, uri));
            }
            final DirectoryPageData data = new DirectoryPageData(this, request, list);
            return new TemplateResponse(indexPage, data);
        }

        // Files, and directories that the check above leaves to serveFile, take the plain file
        // path.
        return serveFile(request);
    }
}
