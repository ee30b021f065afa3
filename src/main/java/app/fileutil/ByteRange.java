/*
 * Inclusive byte span whose length counts both ends, so 0..99 gives 100.
 */
package app.fileutil;

public final class ByteRange {
	public final long start;
	public final long end;
	public final long length;

	public ByteRange(long start, long end){
		this.start = start;
		this.end = end;
		this.length = end - start + 1;
	}
}
