/*
 * Static helpers: canned error responses, recursive copy and move of files, bounded and unbounded
 * stream copying, query and header parsing, path lookup in a document tree, view search, HTTP date
 * formatting, MIME lookup, asset reading, interface lookup and single-column content-provider
 * queries. Many failures are logged and turned into a false, null or zero result instead of being
 * thrown.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.sylador.simpleserver.App;

import app.response.HttpResponse;

import docfile.DocumentNode;

import linestream.LineInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public abstract class AppUtils {

	public static HttpResponse badRequest() {
		return new HttpResponse(400, "Bad Request");
	}

	public static HttpResponse notFound() {
		return new HttpResponse(404, "Not found");
	}

	public static void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (RuntimeException rethrown) {
				// Runtime exceptions from close propagate; only checked exceptions are swallowed.
				throw rethrown;
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Copies src to dst, descending into directories and creating
	 * missing destination folders.
	 *
	 * @return true on success
	 */
	public static boolean copyRecursively(File src, File dst) {
		if (src.isDirectory()) {
			if (!dst.exists()) {
				if (!dst.mkdirs()) {
					return false; // bail fast
				}
			}
			boolean result = true;
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					// The &= keeps copying the remaining children after one fails, while still
					// making the result false.
					result &= copyRecursively(child, new File(dst, child.getName()));
				}
			}
			return result;
		} else {
			try {
				// FileOutputStream truncates an existing destination file, so it is overwritten.
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
					 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
					copyStream(in, out);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public static void copyRange(LineInputStream in, OutputStream out, long len) throws IOException {
		byte[] buf = new byte[1024];
		int bytesRead;
		long pos = 0;
		while (pos < len) {
			// For len 2500 the reads ask for at most 1024, 1024 and 452 bytes; at end of stream
			// the loop stops early, so fewer than len bytes may be written without an error.
			int bufSize = (int) Math.min(buf.length, len - pos);
			bytesRead = in.read(buf, 0, bufSize);
			if (bytesRead == -1)
				break;
			out.write(buf, 0, bytesRead);
			pos += bytesRead;
		}
	}

	public static void copyStream(BufferedInputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int bytesRead;
		while ((bytesRead = in.read(buf)) != -1) {
			out.write(buf, 0, bytesRead);
		}
	}

	/**
	 * Only pieces with exactly one '=' and a non-empty value are kept: "a=1&b=&c=x=y" stores only
	 * a. A repeated key keeps its last value.
	 */
	public static void parseQuery(String v, HashMap params) {
		String[] param = v.split("&");
		for (int i = 0; i < param.length; i++) {
			String[] value = param[i].split("=");
			if (value.length == 2) {
				try {
					params.put(URLDecoder.decode(value[0], "UTF-8"), URLDecoder.decode(value[1], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The path must start with '/'. For "/a/b" it walks child "a" and then its child "b",
	 * returning null as soon as a segment has no match; a trailing slash adds no segment.
	 */
	public static DocumentNode findDocument(DocumentNode parent, String path) {
		if ("/".equals(path)) return parent;
		String[] segments = path.substring(1).split("/");
		for (String path_segment : segments) {
			parent = parent.findChild(path_segment);
			if (parent == null) return null;
		}
		return parent;
	}

	/**
	 * Only the children are searched, not v itself, and findViewById on each child covers that
	 * child's subtree; a view that is not a ViewGroup gives null.
	 */
	public static View findViewByIdRecursive(View v, int id) {
		View res;
		if (!(v instanceof ViewGroup)) return null;
		ViewGroup vg = (ViewGroup)v;
		for (int i = 0; i < vg.getChildCount(); i++) {
			res = vg.getChildAt(i).findViewById(id);
			if (res != null) return res;
		}
		return null;
	}

	public static SimpleDateFormat createHttpDateFormat() {
		// The US locale keeps day and month names in English, and the GMT zone makes the trailing
		// zone read GMT.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat;
	}

	public static String getMimeType(App app, Uri uri) {
		String mimeType = null;
		// Content URIs ask the resolver, file URIs go by the lowercased extension, and any other
		// scheme gives null.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			ContentResolver cr = app.getContentResolver();
			mimeType = cr.getType(uri);
		} else if ("file".equals(uri.getScheme())) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.US));
		}
		return mimeType;
	}

	public static String readIndexHtml(App app, Charset charset) throws IOException {
		// The whole asset is read into memory; with a null charset, toString decodes with the
		// platform default.
		InputStream is = app.getResources().getAssets().open("index.html");
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		while (true) {
			int avail = is.read(buffer);
			if (avail == -1) break;
			os.write(buffer, 0, avail);
		}
		is.close();
		os.close();
		if(charset != null) {
			return new String(os.toByteArray(), charset);
		} else {
			return os.toString();
		}
	}

	/**
	 * A null array gives null, not an empty set. From KitKat on, each name is parsed as an
	 * interface index, below that it is looked up by name; entries that fail to parse or match
	 * nothing are skipped.
	 */
	public static HashSet getNetworkInterfaces(String[] names) {
		if (names == null) return null;
		HashSet interfaces = new HashSet();
		NetworkInterface ni;
		for (String iname : names) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					ni = NetworkInterface.getByIndex(Integer.parseInt(iname));
				} else {
					ni = NetworkInterface.getByName(iname);
				}
				if (ni != null) interfaces.add(ni);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return interfaces;
	}

	public static boolean moveRecursively(File src, File dst) {
		// A plain rename is tried first; only when it fails does the move fall back to copying and
		// deleting.
		boolean renameResult = src.renameTo(dst);
		if (renameResult) return true;

		if (src.isDirectory()) {
			if (!dst.exists()) {
				if (!dst.mkdirs()) {
					return false; //bail fast
				}
			}
			boolean result = true;
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					result &= moveRecursively(child, new File(dst, child.getName()));
				}
				// If any child failed, the source folder is kept and false is returned, leaving
				// the moved children at dst.
				if (!result) return false;
			}
			if (!src.delete()) return false;
			return true;
		} else {
			try {
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
					 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
					copyStream(in, out);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		// The source file is deleted only after its copy finished without an exception.
		return src.delete();
	}

	public static HashMap parseHeaders(String headers_txt) {
		HashMap headers = new HashMap();
		String[] headers_lines = headers_txt.split("\n");
		for (String header : headers_lines) {
			// Splitting at every ':' means a line whose value holds a colon, such as "Host:
			// a:8080", gives three parts and is skipped; trim also strips a trailing '\r'.
			String[] parts = header.split(":");
			if (parts.length == 2) {
				String k = parts[0].trim();
				String v = parts[1].trim();
				if (k.length() > 0 && v.length() > 0)
					headers.put(k, v);
			}
		}
		return headers;
	}

	/**
	 * Reads one column of the first row; no row, a null value or any exception, including a null
	 * cursor, yields 0, and the cursor is always closed.
	 */
	public static long queryLong(Context context, Uri uri, String columnName) {
		final ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { columnName }, null, null, null);
			if (!cursor.moveToFirst() || cursor.isNull(0)) {
				return 0;
			} else {
				return cursor.getLong(0);
			}
		} catch (Exception e) {
			Log.w("DocumentFile", "Failed query: " + e);
			return 0;
		} finally {
			closeQuietly(cursor);
		}
	}

	/**
	 * Same flow as queryLong, but null stands for a missing row, null value or failed query.
	 */
	public static String queryString(Context context, Uri uri, String columnName) {
		final ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { columnName }, null, null, null);
			if (!cursor.moveToFirst() || cursor.isNull(0)) {
				return null;
			} else {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Log.w("DocumentFile", "Failed query: " + e);
			return null;
		} finally {
			closeQuietly(cursor);
		}
	}
}
