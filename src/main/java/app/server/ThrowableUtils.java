package app.server;

import java.lang.reflect.Method;

public abstract class ThrowableUtils {
	public static void addSuppressed(Throwable dst, Throwable src) {
		try {
			// The method is looked up by reflection; if it is missing or fails, nothing is
			// recorded.
			Method ad = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
			ad.invoke(dst, src);
		} catch (Exception ignored) {
		}
	}
}
