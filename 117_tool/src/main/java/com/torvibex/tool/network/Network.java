package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Opens services of a remote service container. The container is addressed as
 * "dox://host:port" (or "sdox://host:port" over SSL); each request is sent as a
 * {@link RunServiceRequest} in the binary data object format (DOXB) on its own connection.
 */
public final class Network {
	/**
	 * The default port of a DOX server.
	 */
	private static final int DEFAULT_PORT = 1100;

	private Network() {
	}

	/**
	 * Opens a service.
	 * @param server the address of the service container, "dox://host[:port]" or "sdox://host[:port]".
	 * @param serviceName the name of the service in the container.
	 * @return the service handle.
	 */
	public static I_Service openService(String server, String serviceName) throws Exception {
		if (server == null || server.trim().length() == 0)
			throw new IllegalArgumentException("Network : No server address for service '" + serviceName + "'");
		if (serviceName == null || serviceName.length() == 0)
			throw new IllegalArgumentException("Network : No service name for server '" + server + "'");
		// Split "protocol://host:port/path"; a missing protocol means "dox".
		String address = server.trim();
		String protocol = "dox";
		int x = address.indexOf(':');
		if (x > 0 && (address.startsWith("//", x + 1) || !address.substring(x + 1).matches("\\d+(/.*)?"))) {
			protocol = address.substring(0, x).toLowerCase();
			address = address.substring(x + 1);
		}
		while (address.startsWith("/"))
			address = address.substring(1);
		x = address.indexOf('/');
		if (x >= 0)
			address = address.substring(0, x);
		if (!protocol.equals("dox") && !protocol.equals("sdox"))
			throw new IllegalArgumentException("Network : Unsupported protocol '" + protocol + "' in server address '" + server + "'");
		String host = address;
		int port = DEFAULT_PORT;
		x = address.lastIndexOf(':');
		if (x >= 0) {
			host = address.substring(0, x);
			port = Integer.parseInt(address.substring(x + 1));
		}
		if (host.length() == 0)
			throw new IllegalArgumentException("Network : No host in server address '" + server + "'");
		return new RemoteService(server, host, port, protocol.equals("sdox"), serviceName);
	}

	/**
	 * A service of a remote container.
	 */
	private static final class RemoteService implements I_Service {
		private final String server;
		private final String host;
		private final int port;
		private final boolean secure;
		private final String serviceName;
		private volatile boolean closed;

		RemoteService(String server, String host, int port, boolean secure, String serviceName) {
			this.server = server;
			this.host = host;
			this.port = port;
			this.secure = secure;
			this.serviceName = serviceName;
		}

		@Override
		public Object process(Object request) throws Exception {
			if (closed)
				throw new IllegalStateException("Network : Service '" + serviceName + "' on '" + server + "' is closed");
			if (request != null && !(request instanceof I_DataObject))
				throw new IllegalArgumentException("Network : Request '" + request.getClass().getName() + "' is not a data object");
			Object reply = transmit(new RunServiceRequest(serviceName, (I_DataObject) request));
			// The container answers null when it has no service of this name.
			if (reply == null)
				throw new RuntimeException("Network : Service '" + serviceName + "' not found on '" + server + "'");
			if (reply instanceof Exception)
				throw (Exception) reply;
			if (!(reply instanceof RunServiceReply))
				throw new RuntimeException("Network : Service '" + serviceName + "' on '" + server + "' failed: " + reply);
			return ((RunServiceReply) reply).getReplyObject();
		}

		/**
		 * Sends one request on a new connection and reads the reply.
		 */
		private Object transmit(I_DataObject request) throws Exception {
			long t = System.currentTimeMillis();
			Socket socket = secure ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
			try {
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
				int versionId = Integer.parseInt(Settings.get("doxb.default.version", "1"));
				BinaryWriter writer = new BinaryWriter(versionId, new OutputStreamWrapper(out, "server-request"));
				writer.writeObject(request);
				out.flush();
				BinaryReader reader = new BinaryReader(new InputStreamWrapper(new BufferedInputStream(socket.getInputStream()), "server-response"));
				Object reply = reader.readObject();
				Message.print("Network", "Processed request for service '" + serviceName + "' on '" + server + "' (" + (System.currentTimeMillis() - t) + " ms)");
				return reply;
			} finally {
				socket.close();
			}
		}

		@Override
		public void close() {
			closed = true;
		}
	}
}
