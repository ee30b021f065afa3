package app.request;

import java.util.HashMap;

public final class HttpRequest {
	public String method;
	/**
	 * The decoded path, without the query string.
	 */
	public String uri;
	public final HashMap<String, String> headers = new HashMap<>();
	/**
	 * Decoded values from the query string and from a url-encoded or multipart form body.
	 */
	public final HashMap<String, String> params = new HashMap<>();
	public BodyBuffer body;
}
