/*
 * Receives server events; the logs adapter implements it to add rows.
 */
package app.event;

import app.http.ServerEvent;

public interface ServerEventHandler {
	void handleEvent(ServerEvent event);
}
