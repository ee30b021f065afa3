/*
 * Gives request handlers the event listener and the auth handler.
 */
package app.http;

public final class ServerContext {
	public ServerEventListener service;
	public AuthConfig authConfig;
}
