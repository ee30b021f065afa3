package linestream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads lines ending in '\n' and plain bytes from the same stream.
 */
public final class LineInputStream extends FilterInputStream {
	public LineInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads up to and including '\n', or until buf is full or the stream ends. Returns the count
	 * read, 0 at the end of the stream.
	 */
	public int readLine(byte[] buf) throws IOException {
		int n = 0;
		while (n < buf.length) {
			int c = in.read();
			if (c == -1) break;
			buf[n++] = (byte) c;
			if (c == '\n') break;
		}
		return n;
	}

	/**
	 * A line of at most 8 KiB without its line end, or null at the end of the stream.
	 */
	public String readLine() throws IOException {
		byte[] buf = new byte[8192];
		int n = readLine(buf);
		if (n == 0) return null;
		while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r')) n--;
		return new String(buf, 0, n, StandardCharsets.UTF_8);
	}
}
