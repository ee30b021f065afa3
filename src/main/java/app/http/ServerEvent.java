/*
 * One log entry: a client IP and a text, shown by the logs adapter.
 */
package app.http;

public final class ServerEvent {
	public final String ip;
	public final String text;

	public ServerEvent(String ip, String text) {
		this.ip = ip;
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
