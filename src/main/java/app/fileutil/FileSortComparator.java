/*
 * Orders directory entries for listing. Directories sort before files, then entries are compared
 * by the key chosen in sortKey: 0 for media type, 1 for last-modified time, 2 for size, and any
 * other value for name only. Ties are broken by case-insensitive name. sortDirection multiplies
 * every result except the directory-first step, so 1 gives ascending order and -1 descending.
 */
package app.fileutil;

import com.sylador.simpleserver.App;

import app.util.AppUtils;
import docfile.DocumentNode;

import java.util.Comparator;

public final class FileSortComparator implements Comparator {
	public final int sortKey;
	public final int sortDirection;

	/**
	 * The arguments come in direction-then-key order, the reverse of the field order.
	 */
	public FileSortComparator(int sortDirection, int sortKey) {
		this.sortKey = sortKey;
		this.sortDirection = sortDirection;
	}

	@Override
	public final int compare(Object o1, Object o2) {
		switch (sortKey) {
			case 0: {
				DocumentNode f1 = (DocumentNode) o1;
				DocumentNode f2 = (DocumentNode) o2;
				// directories come before files regardless of sort direction
				int cFolder = f2.isDirectory() == f1.isDirectory() ? 0 : !f2.isDirectory() ? -1 : 1;
				if (cFolder != 0) {
					return cFolder;
				}
				// Only files are grouped by type: images first, then videos, then everything else,
				// with an unknown type counting as octet-stream. Direction -1 reverses the
				// grouping, and both MIME types are looked up on each comparison.
				if (!f1.isDirectory()) {
					String mime1 = AppUtils.getMimeType(App.context, f1.getUri());
					if (mime1 == null) mime1 = "application/octet-stream";
					String mime2 = AppUtils.getMimeType(App.context, f2.getUri());
					if (mime2 == null) mime2 = "application/octet-stream";

					if (mime1.startsWith("image/") && !mime2.startsWith("image/")) {
						return -1 * sortDirection;
					} else if (mime2.startsWith("image/") && !mime1.startsWith("image/")) {
						return sortDirection;
					}
					if (mime1.startsWith("video/") && !mime2.startsWith("video/")) {
						return -1 * sortDirection;
					} else if (mime2.startsWith("video/") && !mime1.startsWith("video/")) {
						return sortDirection;
					}
				}
				return f1.getName().compareToIgnoreCase(f2.getName()) * sortDirection;
			}
			case 1: {
				DocumentNode f1 = (DocumentNode) o1;
				DocumentNode f2 = (DocumentNode) o2;
				int cFolder = f2.isDirectory() == f1.isDirectory() ? 0 : !f2.isDirectory() ? -1 : 1;
				if (cFolder != 0) {
					return cFolder;
				}

				long d1 = f1.lastModified();
				long d2 = f2.lastModified();
				// A three-way compare on the longs avoids casting their difference to int, which
				// could overflow for far-apart times.
				int cDate = (d1 < d2 ? -1 : (d1 == d2 ? 0 : 1));
				if (cDate != 0) {
					return cDate * sortDirection;
				}

				return f1.getName().compareToIgnoreCase(f2.getName()) * sortDirection;
			}
			case 2: {
				DocumentNode f1 = (DocumentNode) o1;
				DocumentNode f2 = (DocumentNode) o2;
				int cFolder = f2.isDirectory() == f1.isDirectory() ? 0 : !f2.isDirectory() ? -1 : 1;
				if (cFolder != 0) {
					return cFolder;
				}

				long s1 = f1.length();
				long s2 = f2.length();
				int cSize = (s1 < s2 ? -1 : (s1 == s2 ? 0 : 1));
				if (cSize != 0) {
					return cSize * sortDirection;
				}

				return f1.getName().compareToIgnoreCase(f2.getName()) * sortDirection;
			}
			default:
				DocumentNode f1 = (DocumentNode) o1;
				DocumentNode f2 = (DocumentNode) o2;
				int cFolder = f2.isDirectory() == f1.isDirectory() ? 0 : !f2.isDirectory() ? -1 : 1;
				if (cFolder != 0) {
					return cFolder;
				}

				return f1.getName().compareToIgnoreCase(f2.getName()) * sortDirection;
		}
	}
}
