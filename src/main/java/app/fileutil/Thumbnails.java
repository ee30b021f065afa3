/*
 * Static wrappers around the platform thumbnail calls: a resolver call for content URIs and
 * ThumbnailUtils calls for image and video files, each at the given size with no cancellation
 * signal.
 */
package app.fileutil;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Size;

import java.io.File;
import java.io.IOException;

public abstract class Thumbnails {

	public static Bitmap uriThumbnail(ContentResolver resolver, Uri uri, Size size) throws IOException {
		return resolver.loadThumbnail(uri, size, null);
	}

	public static Bitmap imageFileThumbnail(File file, Size size) throws IOException {
		return ThumbnailUtils.createImageThumbnail(file, size, null);
	}

	public static Bitmap videoFileThumbnail(File file, Size size) throws IOException {
		return ThumbnailUtils.createVideoThumbnail(file, size, null);
	}
}
