/*
 * Sends only the first stored byte range after the headers: send skips to the range start, then
 * copies 20 KB reads until the range length is used up, trimming the last read.
 */
package app.fileutil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.response.HttpResponse;

public final class RangeResponse extends HttpResponse {
	public ArrayList<ByteRange> ranges;

	public RangeResponse(String contentType, long responseLength, InputStream inputStream) {
		super(contentType, responseLength, inputStream);
	}

	@Override
	public final void send(BufferedOutputStream os) throws IOException {
		final byte[] headerBytes = getHeaderString().getBytes();
		try (final InputStream inputStream = this.stream) {
			os.write(headerBytes);
			os.flush();

			inputStream.skip(ranges.get(0).start);
			long rangeLength = ranges.get(0).length;
			final byte[] buffer = new byte[20480];
			int count;
			while ((count = inputStream.read(buffer)) > 0) {
				rangeLength -= count;
				if (rangeLength > 0) {
					os.write(buffer, 0, count);
				} else {
					// rangeLength is now zero or negative, so adding it to count gives the bytes
					// still owed: 30 left and a 20480-byte read give 30.
					count = (int) rangeLength + count;
					os.write(buffer, 0, count);
					break;
				}
			}
		}
	}
}
