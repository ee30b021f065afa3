/*
 * Answers thumbnail requests for the file named by the path parameter under the AppSettings
 * storage root. It returns 400 below API Q or without a path, and 404 for files that are missing,
 * directories, not an image or video, or that use an unsupported scheme. A matching
 * If-Modified-Since gets 304 at second precision. Otherwise a bitmap is built through Thumbnails
 * and returned WebP-encoded with Last-Modified.
 */
package app.fileutil;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Size;

import com.sylador.simpleserver.App;

import app.util.AppUtils;
import appsettings.AppSettings;
import handler.BinaryDataConsumer;
import app.http.ServerContext;
import app.request.HttpRequest;
import app.request.RequestContext;
import docfile.DocumentNode;
import app.response.HttpResponse;
import compat.ThumbnailSize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class ThumbnailHandler implements BinaryDataConsumer {
	public final AppSettings storage;

	public ThumbnailHandler(AppSettings storage) {
		this.storage = storage;
	}

	@Override
	public final HttpResponse serve(RequestContext ctx, HttpRequest request, ServerContext serverContext)
			throws IOException {
		// ContentResolver.loadThumbnail and the Size-based ThumbnailUtils methods used by
		// Thumbnails exist only from API 29 (Q).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return AppUtils.badRequest();

		if (!request.params.containsKey("path")) return AppUtils.badRequest();
		final String path = request.params.get("path");

		// The path is resolved from the storage root on each request.
		final DocumentNode file = AppUtils.findDocument(storage.getStorageRoot(App.context), path);
		if (file == null || file.isDirectory()) return AppUtils.notFound();

		final String modifiedSince = request.headers.get("If-Modified-Since");
		if (modifiedSince != null) {
			Date sinceDate = null;
			try {
				sinceDate = AppUtils.createHttpDateFormat().parse(modifiedSince);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sinceDate != null && file.lastModified() / 1000 <= sinceDate.getTime() / 1000) {
				final HttpResponse notModified = new HttpResponse();
				notModified.status = 304;
				notModified.statusText = "Not Modified";
				return notModified;
			}
		}


		// From API 30 (R) the platform's default thumbnail size is used; below that, a fixed
		// 512x384.
		final Size size = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ThumbnailSize.getDefault() : new Size(512,384);

		Bitmap bitmap;
		final ContentResolver resolver = App.context.getContentResolver();

		String mimeType = AppUtils.getMimeType(App.context, file.getUri());
		if (mimeType == null) return AppUtils.notFound();

		if (!mimeType.startsWith("image/") && !mimeType.startsWith("video/")) return AppUtils.notFound();

		// File URIs go through ThumbnailUtils on the path, chosen by image or video type; content
		// URIs use a single resolver call for both kinds.
		if ("file".equals(file.getUri().getScheme())) {
			File f = new File(file.getUri().getPath());
			if (mimeType.startsWith("image/")) {
				bitmap = Thumbnails.imageFileThumbnail(f, size);
			} else {
				bitmap = Thumbnails.videoFileThumbnail(f, size);
			}
		} else if ("content".equals(file.getUri().getScheme())){
			bitmap = Thumbnails.uriThumbnail(resolver, file.getUri(), size);
		} else {
			return AppUtils.notFound();
		}

		if (bitmap == null) return AppUtils.notFound();

		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		int qlt;
		Bitmap.CompressFormat format;
		// PNG sources are encoded lossless at quality 100 and all others lossy at 95; below API 30
		// (R) only the generic WEBP format exists, so it is used with the same quality.
		if ("image/png".equals(mimeType)) {
			qlt = 100;
			format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP;
		} else {
			qlt = 95;
			format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
		}
		bitmap.compress(format, qlt, os);
		final InputStream stream = new ByteArrayInputStream(os.toByteArray());
		// The whole encoded image is held in memory, so os.size() is its exact Content-Length.
		final HttpResponse response = new HttpResponse("image/webp", os.size(), stream);
		response.headers.put("Last-Modified", AppUtils.createHttpDateFormat().format(new Date(file.lastModified())));
		return response;
	}
}
