/*
 * Writes one HTTP/1.1 response: the status line and headers as UTF-8, then the optional body
 * stream. The constructors set either the status or the body; send copies the body to the
 * connection and then closes it.
 */
package app.response;

import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse {
	public int status = 200;
	public String statusText = "OK";
	public final HashMap<String, String> headers = new HashMap<>();
	/**
	 * The body, or null for none. send closes it.
	 */
	public InputStream stream;

	public HttpResponse() {
	}

	public HttpResponse(int status, String statusText) {
		this.status = status;
		this.statusText = statusText;
	}

	public HttpResponse(String contentType, long contentLength, InputStream stream) {
		if (contentType != null) headers.put("Content-Type", contentType);
		// Always set, so the caller must pass the stream's exact byte length.
		headers.put("Content-Length", Long.toString(contentLength));
		this.stream = stream;
	}

	public String getHeaderString() {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(statusText).append("\r\n");
		// Header order follows HashMap iteration, so it is not fixed.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		// Each connection carries one request.
		return sb.append("Connection: close\r\n\r\n").toString();
	}

	public void send(BufferedOutputStream os) throws IOException {
		os.write(getHeaderString().getBytes(StandardCharsets.UTF_8));
		if (stream != null) {
			// try-with-resources closes the body stream even when the copy throws.
			try (BufferedInputStream in = new BufferedInputStream(stream)) {
				AppUtils.copyStream(in, os);
			}
		}
	}
}
