/*
 * Adds src to dst's suppressed exceptions through reflection, silently ignoring any failure.
 */
package app.server;

import java.lang.reflect.Method;

public abstract class ThrowableUtils {
	public static void addSuppressed(Throwable dst, Throwable src) {
		try {
			Method addSuppressed = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
			addSuppressed.invoke(dst, src);
		} catch (Exception ignored) {
		}
	}
}
