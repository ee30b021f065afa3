package app.request;

import android.net.Uri;

import app.event.BinaryDataConsumer;
import app.server.RequestProcessor;
import app.util.AppUtils;

import linestream.LineInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class RequestParser {
	/**
	 * Takes the bodies: a plain body goes into createBodyBuffer, each multipart file part into
	 * openBodyStream.
	 */
	public BinaryDataConsumer fallbackHandler = new RequestProcessor();

	/**
	 * Null when the connection closed before a request line came. A request line that is not
	 * "METHOD target VERSION" throws.
	 */
	public HttpRequest parseRequest(BufferedInputStream input, String clientIp) throws IOException {
		LineInputStream in = new LineInputStream(input);
		String line = in.readLine();
		if (line == null || line.isEmpty()) return null;
		String[] parts = line.split(" ");
		if (parts.length != 3 || !parts[1].startsWith("/") || !parts[2].startsWith("HTTP/"))
			throw new IOException("Malformed request line: " + line);

		HttpRequest request = new HttpRequest();
		request.method = parts[0];
		int query = parts[1].indexOf('?');
		request.uri = Uri.decode(query < 0 ? parts[1] : parts[1].substring(0, query));
		if (query >= 0) AppUtils.parseQuery(parts[1].substring(query + 1), request.params);

		while ((line = in.readLine()) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) request.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}

		String type = request.headers.get("Content-Type");
		if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			readMultipart(in, request, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		} else if (request.headers.containsKey("Content-Length")) {
			OutputStream body = fallbackHandler.createBodyBuffer(request);
			AppUtils.copyRange(in, body, Long.parseLong(request.headers.get("Content-Length")));
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				AppUtils.parseQuery(body.toString(), request.params);
		}
		return request;
	}

	/**
	 * Streams each file part into fallbackHandler.openBodyStream, and puts each other part into
	 * params. The CRLF before a delimiter belongs to the delimiter, so the line end of each line
	 * is held back until the next line shows it is not one.
	 */
	public void readMultipart(LineInputStream in, HttpRequest request, String boundary) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		byte[] buf = new byte[8192];
		int n;
		do {
			n = in.readLine(buf);
			if (n == 0) return;
		} while (!isDelimiter(buf, n, delimiter));

		while (n > delimiter.length + 1 && buf[delimiter.length] != '-') {
			String name = null;
			String fileName = null;
			String header;
			while ((header = in.readLine()) != null && !header.isEmpty()) {
				if (header.toLowerCase().startsWith("content-disposition")) {
					name = dispositionParam(header, "name");
					fileName = dispositionParam(header, "filename");
				}
			}
			OutputStream out = fileName != null ? fallbackHandler.openBodyStream(request, fileName) : new ByteArrayOutputStream();
			int held = 0;
			while ((n = in.readLine(buf)) > 0) {
				if (held == 2 && isDelimiter(buf, n, delimiter)) break;
				if (held == 1 && n == 1 && buf[0] == '\n') {
					held = 2;
					continue;
				}
				int hold = n >= 2 && buf[n - 2] == '\r' && buf[n - 1] == '\n' ? 2 : buf[n - 1] == '\r' ? 1 : 0;
				if (out != null) {
					out.write(CRLF, 0, held);
					out.write(buf, 0, n - hold);
				}
				held = hold;
			}
			if (out != null) out.close();
			if (fileName == null && name != null) request.params.put(name, out.toString());
		}
	}

	public static final byte[] CRLF = {'\r', '\n'};

	public static boolean isDelimiter(byte[] line, int n, byte[] delimiter) {
		if (n < delimiter.length + 1) return false;
		for (int i = 0; i < delimiter.length; i++) {
			if (line[i] != delimiter[i]) return false;
		}
		// "--boundary" is followed by its line end, or by "--" on the last one.
		return line[delimiter.length] == '\r' || line[delimiter.length] == '\n' || line[delimiter.length] == '-';
	}

	public static String dispositionParam(String header, String param) {
		for (String part : header.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(param)) return kv[1].replace("\"", "");
		}
		return null;
	}
}
