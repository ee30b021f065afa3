package app.request;

import app.http.ServerContext;
import app.response.HttpResponse;

public interface RequestHandler {
	/**
	 * A null result becomes a 404, and an exception a 500.
	 */
	HttpResponse handleRequest(RequestContext ctx, HttpRequest request, ServerContext server) throws Exception;
}
