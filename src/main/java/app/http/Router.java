package app.http;

import handler.BinaryDataConsumer;

import java.util.HashMap;
import java.util.Set;

/**
 * Finds the handler of a path: an exact route first, then the "/" route for every other path.
 */
public final class Router {
	public final HashMap<String, Set<String>> methods = new HashMap<>();
	public final HashMap<String, BinaryDataConsumer> handlers = new HashMap<>();

	public void addRoute(String path, Set<String> methods, BinaryDataConsumer handler) {
		this.methods.put(path, methods);
		handlers.put(path, handler);
	}

	/**
	 * Null when no route takes the path, or its route does not take the method.
	 */
	public BinaryDataConsumer findHandler(String method, String path) {
		if (!handlers.containsKey(path)) path = "/";
		Set<String> allowed = methods.get(path);
		return allowed != null && allowed.contains(method) ? handlers.get(path) : null;
	}
}
