/*
 * Answers a WebSocket upgrade with the 101 handshake and files the socket under the first protocol
 * the client offered. It then holds the request thread, reading client frames until a close or an
 * error, after which the socket is unlisted. Other code sends to the listed sockets through
 * getProtocolSocketMapping, locking each socket as this class does when it writes. Requests
 * without an "Upgrade: websocket" header return false, so the chain passes them on.
 */
package org.paw.handler.android.websocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import android.util.Base64;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

/**
 * Takes WebSocket upgrade requests (RFC 6455). Each open socket is listed under its protocol
 * until the client closes it; other requests go on to the next handler.
 */
public class WebSocketHandler implements Handler {

	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final Map<String, List<Socket>> protocolSocketMapping = new ConcurrentHashMap<String, List<Socket>>();

	public boolean init(Server server, String prefix) {
		return true;
	}

	public Map<String, List<Socket>> getProtocolSocketMapping() {
		return protocolSocketMapping;
	}

	public boolean respond(Request request) throws IOException {
		if (!"websocket".equalsIgnoreCase(request.getRequestHeader("Upgrade"))) {
			return false;
		}
		String protocol = request.getRequestHeader("Sec-WebSocket-Protocol");
		// Only the first offered protocol is used, so "chat, superchat" gives "chat"; without the
		// header the socket is filed under "".
		protocol = (protocol == null) ? "" : protocol.split(",")[0].trim();
		Socket socket = request.sock;
		OutputStream out = socket.getOutputStream();
		// The accept value is the Base64 of the SHA-1 of the client's key joined with the RFC 6455
		// GUID.
		String response = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Accept: " + accept(request.getRequestHeader("Sec-WebSocket-Key")) + "\r\n"
				+ ((protocol.length() > 0) ? "Sec-WebSocket-Protocol: " + protocol + "\r\n" : "") + "\r\n";
		// The connection stays open indefinitely, so reads must not time out while the client is
		// idle.
		socket.setSoTimeout(0);
		// putIfAbsent followed by get yields one shared list per protocol, even when two
		// handshakes race.
		protocolSocketMapping.putIfAbsent(protocol, new CopyOnWriteArrayList<Socket>());
		List<Socket> sockets = protocolSocketMapping.get(protocol);
		// Listed under the socket's lock, so that a message sent meanwhile follows the handshake.
		synchronized (socket) {
			sockets.add(socket);
			out.write(response.getBytes("ISO-8859-1"));
			out.flush();
		}
		try {
			readUntilClose(socket);
		} catch (IOException e) {
			// The client went away without a close frame
		} finally {
			sockets.remove(socket);
		}
		// Marked not keep-alive, so the server does not treat this socket as reusable for another
		// HTTP request.
		request.keepAlive = false;
		return true;
	}

	private static String accept(String key) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).getBytes("ISO-8859-1"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Reads the client's frames; a close frame is answered with a close frame.
	 */
	private static void readUntilClose(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (true) {
			int first = in.read();
			if (first < 0) {
				return;
			}
			// The second byte holds the mask bit and the 7-bit length, where 126 and 127 announce
			// a 2- or 8-byte length that follows.
			int second = in.readUnsignedByte();
			long length = second & 0x7f;
			if (length == 126) {
				length = in.readUnsignedShort();
			} else if (length == 127) {
				length = in.readLong();
			}
			// The payload and the 4-byte mask key are read and discarded; for example, a second
			// byte of 0x85 means masked with length 5, so 9 bytes are skipped.
			in.readFully(new byte[(int) length + (((second & 0x80) != 0) ? 4 : 0)]);
			// A low nibble of 8 is the close opcode; the reply is written under the socket's lock,
			// and the loop ends.
			if ((first & 0x0f) == 8) {
				synchronized (socket) {
					socket.getOutputStream().write(new byte[] { (byte) 0x88, 0 });
					socket.getOutputStream().flush();
				}
				return;
			}
		}
	}
}
