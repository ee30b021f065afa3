/*
 * Packs an action code and two untyped arguments into a Runnable, and run casts the arguments
 * according to that code. For an accepted socket it parses one request with the server's parser
 * and asks the server's handler for a response. A thrown exception becomes a 500 and a null
 * response a 404. It then adds the server's custom headers, writes and flushes the response,
 * dispatches a ServerEvent built from method, URI and status, and closes the socket whatever
 * happened.
 */
package app.server;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import app.http.ServerEvent;
import app.event.ServerEventHandler;

import app.request.BodyBuffer;
import app.request.HttpRequest;
import app.request.RequestContext;

import app.response.HttpResponse;
import app.response.TextResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

// Runnable that dispatches to one of several actions selected by kind
public final class ServerTask implements Runnable {
	@Override
	public final void run() {
		// kind 0 serves one connection, 1 updates the allowed interfaces switch, 2 forwards an
		// event, and any other value shows a connection request.
		switch (kind) {
			case 0: {
				ServerConfig server = (ServerConfig) o1;
				Socket socket = (Socket) o2;
				// The outer try/finally closes the socket even when opening the streams, parsing
				// or sending throws; the inner try-with-resources closes the buffered streams
				// first.
				try {
					try (BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
						 BufferedInputStream in = new BufferedInputStream(socket.getInputStream())) {
						String hostAddress = socket.getInetAddress().getHostAddress();
						HttpRequest request = server.requestParser.parseRequest(in, hostAddress);
						// When the parser yields no request, nothing is written and no event is
						// dispatched; the socket is only closed.
						if (request != null) {
							RequestContext ctx = new RequestContext();
							Exception error = null;
							HttpResponse response;
							try {
								response = server.requestHandler.handleRequest(ctx, request, server.serverContext);
							} catch (Exception e) {
								e.printStackTrace();
								error = e;
								response = null;
							}
							// For example, a handler that throws with message "boom" produces the
							// body "Internal Server Error: boom" with status 500.
							if (error != null) {
								response = new TextResponse("Internal Server Error: " + error.getMessage());
								response.status = 500;
								response.statusText = "Internal Server Error";
							} else if (response == null) {
								response = new TextResponse("Not Found");
								response.status = 404;
								response.statusText = "Not Found";
							}
							// putAll runs after the handler built its headers, so a custom header
							// replaces a handler header with the same key.
							HashMap headers = server.customHeaders;
							if (headers != null) {
								response.headers.putAll(headers);
							}
							response.send(out);
							out.flush();
							// The event is sent only after the response was flushed, so a failed
							// send skips it.
							server.serverContext.service.dispatchEvent(new ServerEvent(hostAddress, request.method + " " + request.uri + " " + response.status));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case 1:
				((MainActivity) o1).binding.allowedInterfacesSwitch.setChecked(o2 != null);
				break;
			case 2: {
				ServerEventHandler handler = (ServerEventHandler) o1;
				ServerEvent event = (ServerEvent) o2;
				handler.handleEvent(event);
				break;
			}
			default: {
				BodyBuffer holder = (BodyBuffer) o1;
				ServerService.showConnectionRequest((ServerService) holder.output, (String) o2);
				break;
			}
		}
	}

	/**
	 * The meaning of both objects depends on kind, so callers must pass the types run casts them
	 * to.
	 */
	public ServerTask(Object o1, Object o2, int kind) {
		this.kind = kind;
		this.o1 = o1;
		this.o2 = o2;
	}

	public final int kind;
	public final Object o1;
	public final Object o2;
}
