package com.torvibex.toolx.network.interfaces.http.server.websocket;

import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Handles a websocket connection (RFC 6455) after the HTTP upgrade: it reads the frames of the
 * client, hands complete messages to its {@link WSOperation} and writes the replies.
 * Each transaction processes one frame.
 */
public final class WebSocketProtocolHandler {
	/**
	 * The key suffix of the handshake (RFC 6455).
	 */
	private static final String HANDSHAKE_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private static final int OPCODE_CONTINUATION = 0;
	private static final int OPCODE_TEXT = 1;
	private static final int OPCODE_BINARY = 2;
	private static final int OPCODE_CLOSE = 8;
	private static final int OPCODE_PING = 9;
	private static final int OPCODE_PONG = 10;

	private final int connectionId;
	private final WSOperation operation;
	private final String key;

	/**
	 * The parts of a fragmented message, or null.
	 */
	private ByteArrayOutputStream fragments;
	private boolean fragmentsText;

	private WebSocketProtocolHandler(int connectionId, WSOperation operation, String key) {
		this.connectionId = connectionId;
		this.operation = operation;
		this.key = key;
	}

	/**
	 * Checks whether a request asks for a websocket connection that one of the operations serves.
	 * @return the handler for the connection (the transaction then keeps the connection open), or null.
	 */
	public static WebSocketProtocolHandler isWebSocket(ProtocolHandlerContext context, TransactionInfo transactionInfo,
			RequestHeaderReader requestHeaderReader, ArrayList<WSOperation> operations) throws Exception {
		String upgrade = requestHeaderReader.getFieldValue("Upgrade");
		String key = requestHeaderReader.getFieldValue("Sec-WebSocket-Key");
		if (upgrade == null || !upgrade.trim().equalsIgnoreCase("websocket") || key == null || operations == null)
			return null;
		WSOperation[] list;
		synchronized (operations) {
			list = operations.toArray(new WSOperation[0]);
		}
		for (WSOperation operation : list) {
			if (operation.acceptsRequest(requestHeaderReader)) {
				Message.print("WebSocketProtocolHandler", "Websocket operation " + operation.getClass().getName() + " for connection " + context.getConnectionId());
				transactionInfo.setKeepOpen(true);
				return new WebSocketProtocolHandler(context.getConnectionId(), operation, key.trim());
			}
		}
		return null;
	}

	/**
	 * Writes the response that accepts the websocket connection.
	 */
	public final void processConnectionRequest(OutputStream outputStream) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + HANDSHAKE_GUID).getBytes(StandardCharsets.ISO_8859_1));
		ResponseHeaderWriter responseHeaderWriter = new ResponseHeaderWriter(HTTPVersion.V1_1, 101);
		responseHeaderWriter.addHeaderLine("Upgrade", "websocket");
		responseHeaderWriter.addHeaderLine("Connection", "Upgrade");
		responseHeaderWriter.addHeaderLine("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(digest));
		responseHeaderWriter.write(outputStream);
	}

	/**
	 * Processes one frame of the client. An incomplete frame asks for more input; a close frame is
	 * answered and ends the connection.
	 */
	public final void processRequest(TransactionInfo transactionInfo, InputStream inputStream, OutputStream outputStream)
			throws Exception {
		// Frame header: FIN and opcode, then mask flag and length.
		int b0 = inputStream.read();
		int b1 = inputStream.read();
		if (b1 < 0) {
			transactionInfo.setNeedMoreInput(true);
			return;
		}
		boolean fin = (b0 & 0x80) != 0;
		int opcode = b0 & 0x0F;
		boolean masked = (b1 & 0x80) != 0;
		long length = b1 & 0x7F;
		int extra = (length == 126) ? 2 : (length == 127) ? 8 : 0;
		if (inputStream.available() < extra + (masked ? 4 : 0)) {
			transactionInfo.setNeedMoreInput(true);
			return;
		}
		if (extra > 0) {
			length = 0;
			for (int i = 0; i < extra; i++)
				length = (length << 8) | inputStream.read();
		}
		if (length > Integer.MAX_VALUE)
			throw new RuntimeException("WebSocketProtocolHandler : Frame of " + length + " bytes is too large");
		byte[] mask = new byte[4];
		if (masked)
			readFully(inputStream, mask);
		if (inputStream.available() < length) {
			transactionInfo.setNeedMoreInput(true);
			return;
		}
		byte[] payload = new byte[(int) length];
		readFully(inputStream, payload);
		if (masked)
			for (int i = 0; i < payload.length; i++)
				payload[i] ^= mask[i & 3];

		transactionInfo.setKeepOpen(true);
		switch (opcode) {
			case OPCODE_CLOSE:
				// Echo the close frame (with its status code) and close the connection.
				writeFrame(outputStream, OPCODE_CLOSE, payload);
				transactionInfo.setKeepOpen(false);
				Message.print("WebSocketProtocolHandler", "Closed websocket connection " + connectionId);
				break;
			case OPCODE_PING:
				writeFrame(outputStream, OPCODE_PONG, payload);
				break;
			case OPCODE_PONG:
				break;
			case OPCODE_TEXT:
			case OPCODE_BINARY:
				if (fin) {
					processMessage(outputStream, payload, opcode == OPCODE_TEXT);
				} else {
					fragments = new ByteArrayOutputStream();
					fragments.write(payload);
					fragmentsText = (opcode == OPCODE_TEXT);
				}
				break;
			case OPCODE_CONTINUATION:
				if (fragments == null)
					throw new RuntimeException("WebSocketProtocolHandler : Continuation frame without a message on connection " + connectionId);
				fragments.write(payload);
				if (fin) {
					byte[] message = fragments.toByteArray();
					fragments = null;
					processMessage(outputStream, message, fragmentsText);
				}
				break;
			default:
				throw new RuntimeException("WebSocketProtocolHandler : Unknown opcode " + opcode + " on connection " + connectionId);
		}
	}

	/**
	 * Hands a message to the operation and writes its reply.
	 */
	private void processMessage(OutputStream outputStream, byte[] message, boolean text) throws Exception {
		byte[] reply = operation.processMessage(message, text);
		if (reply != null)
			writeFrame(outputStream, text ? OPCODE_TEXT : OPCODE_BINARY, reply);
	}

	/**
	 * Writes an unmasked final frame.
	 */
	private static void writeFrame(OutputStream outputStream, int opcode, byte[] payload) throws Exception {
		outputStream.write(0x80 | opcode);
		if (payload.length < 126) {
			outputStream.write(payload.length);
		} else if (payload.length <= 0xFFFF) {
			outputStream.write(126);
			outputStream.write(payload.length >> 8);
			outputStream.write(payload.length);
		} else {
			outputStream.write(127);
			for (int shift = 56; shift >= 0; shift -= 8)
				outputStream.write((int) ((long) payload.length >> shift));
		}
		outputStream.write(payload);
	}

	private static void readFully(InputStream inputStream, byte[] buffer) throws Exception {
		int offset = 0;
		while (offset < buffer.length) {
			int n = inputStream.read(buffer, offset, buffer.length - offset);
			if (n < 0)
				throw new EOFException("WebSocketProtocolHandler : Unexpected end of frame");
			offset += n;
		}
	}
}
