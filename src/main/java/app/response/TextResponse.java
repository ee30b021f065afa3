/*
 * Wraps bytes in a body of known length; the String constructor sends UTF-8 plain text.
 */
package app.response;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class TextResponse extends HttpResponse {
	public TextResponse(String text) {
		this(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	public TextResponse(byte[] body, String contentType) {
		super(contentType, body.length, new ByteArrayInputStream(body));
	}
}
