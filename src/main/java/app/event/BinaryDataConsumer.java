package app.event;

import app.request.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes the body of a request while it is parsed.
 */
public interface BinaryDataConsumer {
	/**
	 * Called for each file part of a multipart body with the part's file name. A null result
	 * drops the part.
	 */
	OutputStream openBodyStream(HttpRequest request, String boundary) throws IOException;

	ByteArrayOutputStream createBodyBuffer(HttpRequest request);
}
