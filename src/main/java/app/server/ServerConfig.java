package app.server;

import com.sylador.simpleserver.service.ServerService;

import app.http.ServerContext;
import app.http.ServerEvent;
import app.request.BodyBuffer;
import app.request.RequestHandler;
import app.request.RequestParser;
import appsettings.WhiteListMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server: its settings, its socket and the thread that accepts connections. Each accepted
 * connection is served by a ServerTask of kind 0 on a thread of its own.
 */
public final class ServerConfig implements Runnable {
	public RequestParser requestParser = new RequestParser();
	public RequestHandler requestHandler = new RequestProcessor(this);
	public ServerContext serverContext;
	/**
	 * Kind 1: carries the service, which prompts for unknown clients.
	 */
	public BodyBuffer serviceHolder;
	public volatile HashMap<String, String> customHeaders;
	/**
	 * Null allows connections on every interface.
	 */
	public volatile HashSet<NetworkInterface> allowedInterfaces;
	/**
	 * Null allows every client.
	 */
	public volatile HashSet<InetAddress> whiteListedAddresses;
	public volatile boolean running = false;
	public volatile boolean stopping = false;
	public ServerSocket serverSocket;
	public Thread serverThread;

	public void start(ServerSocket socket) {
		serverSocket = socket;
		running = true;
		serverThread = new Thread(this, "http-server");
		serverThread.start();
	}

	public void startTls(int port, byte[] pkcs12, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new ByteArrayInputStream(pkcs12), password.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		start(context.getServerSocketFactory().createServerSocket(port));
	}

	@Override
	public void run() {
		while (!stopping) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				if (!stopping) e.printStackTrace();
				continue;
			}
			if (isAllowed(socket)) {
				new Thread(new ServerTask(this, socket, 0)).start();
			} else {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		running = false;
	}

	/**
	 * Refuses a connection that came in on no allowed interface, or from a client outside the
	 * whitelist. With ASK on, the service then prompts for that client.
	 */
	public boolean isAllowed(Socket socket) {
		String ip = socket.getInetAddress().getHostAddress();
		HashSet<NetworkInterface> interfaces = allowedInterfaces;
		boolean allowed = interfaces == null;
		if (interfaces != null) {
			for (NetworkInterface ni : interfaces) {
				allowed |= Collections.list(ni.getInetAddresses()).contains(socket.getLocalAddress());
			}
		}
		HashSet<InetAddress> whiteList = whiteListedAddresses;
		if (allowed && whiteList != null && !whiteList.contains(socket.getInetAddress())) {
			allowed = false;
			ServerService service = (ServerService) serviceHolder.output;
			if (service.settings.getWhiteListMode().contains(WhiteListMode.ASK))
				service.mainHandler.post(new ServerTask(serviceHolder, ip, 3));
		}
		if (!allowed) serverContext.service.dispatchEvent(new ServerEvent(ip, "Refused"));
		return allowed;
	}
}
