package app.http;

public interface ServerEventListener {
	/**
	 * Called on a server thread for each handled request and each refused connection.
	 */
	void dispatchEvent(ServerEvent event);
}
