package app.request;

/**
 * Created for each request and handed to its handlers.
 */
public final class RequestContext {
}
