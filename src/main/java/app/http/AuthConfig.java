/*
 * Guards the router with optional Basic auth. handleRequest checks isAuthorized first, answers 401
 * with a challenge on a mismatch, and otherwise forwards the request to the route's handler. When
 * no route matches, it returns null, which RequestHandler turns into a 404. DirectoryListing also
 * calls isAuthorized while an upload body is being parsed.
 */
package app.http;

import android.util.Base64;

import app.request.HttpRequest;
import app.request.RequestContext;
import app.request.RequestHandler;
import app.response.HttpResponse;
import handler.BinaryDataConsumer;

import java.nio.charset.StandardCharsets;

/**
 * The server's request handler: checks Basic auth when it is on, then hands the request to the
 * router's handler.
 */
public final class AuthConfig implements RequestHandler {
	public String username;
	public String password;
	/**
	 * Volatile because server threads read it while it can be switched elsewhere.
	 */
	public volatile boolean useBasicAuth;
	public long timeout;
	public Router router;

	public boolean isAuthorized(HttpRequest request) {
		if (!useBasicAuth) return true;
		// The header must match exactly; for example, user "user" with password "pw" expects
		// "Basic dXNlcjpwdw==".
		String expected = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		return expected.equals(request.headers.get("Authorization"));
	}

	@Override
	public HttpResponse handleRequest(RequestContext ctx, HttpRequest request, ServerContext server) throws Exception {
		if (!isAuthorized(request)) {
			HttpResponse response = new HttpResponse(401, "Unauthorized");
			response.headers.put("WWW-Authenticate", "Basic realm=\"Simple Server\", charset=\"UTF-8\"");
			return response;
		}
		BinaryDataConsumer handler = router.findHandler(request.method, request.uri);
		return handler == null ? null : handler.serve(ctx, request, server);
	}
}
