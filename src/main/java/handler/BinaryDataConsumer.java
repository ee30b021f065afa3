/*
 * A single-method route handler: it takes the request with both contexts, returns the response,
 * and may throw any exception.
 */
package handler;

import app.http.ServerContext;
import app.request.HttpRequest;
import app.request.RequestContext;
import app.response.HttpResponse;

/**
 * A route handler of the Router.
 */
public interface BinaryDataConsumer {
	HttpResponse serve(RequestContext ctx, HttpRequest request, ServerContext serverContext) throws Exception;
}
