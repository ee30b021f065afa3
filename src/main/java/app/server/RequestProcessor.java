package app.server;

import android.net.Uri;

import app.event.BinaryDataConsumer;
import app.http.ServerContext;

import app.request.BodyBuffer;
import app.request.HttpRequest;
import app.request.RequestContext;
import app.request.RequestHandler;

import app.response.HttpResponse;
import app.response.TextResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestProcessor implements BinaryDataConsumer, RequestHandler {
	/**
	 * A row of the listing page, read by index.html: the entry's name, the link that opens it, and
	 * whether it is a folder.
	 */
	public String name;
	public String link;
	public boolean directory;

	public RequestProcessor(ServerConfig server) {
	}

	@Override
	public OutputStream openBodyStream(HttpRequest request, String boundary) {
		// Streamed bodies are never accepted here; this always throws.
		throw new UnsupportedOperationException("Not supported. Implement BinaryDataConsumer and set it to ((DefaultRequestParser)SimpleHttpServer.requestParser).binaryDataConsumer");
	}

	@Override
	public ByteArrayOutputStream createBodyBuffer(HttpRequest request) {
		// The buffer is attached to the request before it is returned, so written bytes end up in
		// request.body.
		BodyBuffer body = new BodyBuffer();
		request.body = body;
		return (ByteArrayOutputStream) body.output;
	}

	@Override
	public HttpResponse handleRequest(RequestContext ctx, HttpRequest request, ServerContext server) {
		// Every request gets the same fixed text reply.
		return new TextResponse(RequestProcessor.class.getSimpleName() + "working!");
	}	
	public RequestProcessor(JSONObject jo, String path) throws JSONException {
		// The JSON must contain "name" and "directory", or JSONException is thrown.
		name = jo.getString("name");
		boolean up_node = "..".equals(jo.getString("name"));
		// The parent of a path that ends in '/' is reached through the relative link.
		link = up_node ? ".." : Uri.encode(path + (path.endsWith("/") ? "" : "/") + name, "/");
		if(up_node) {
			int last_sep = path.lastIndexOf('/');
			// For "/docs/file" this gives "/docs/"; a path ending in '/' is skipped.
			if(last_sep >= 0 && last_sep < path.length() - 1) { //just skip ending slash
				link = Uri.encode(path.substring(0, last_sep + 1), "/");
			}
		} 
		directory = jo.getBoolean("directory");
	}
	public RequestProcessor() {
	}

}
