/*
 * Builds a whole frame in memory: the FIN bit with the opcode, the payload length in the shortest
 * of the three length forms, then the payload. It writes the frame in one call under the socket's
 * lock, which WebSocketHandler also takes, so writes from different threads never interleave. Text
 * goes out as UTF-8 with opcode 1 and bytes with opcode 2.
 */
package de.fentelix.android.pawserver.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends one unmasked WebSocket frame (RFC 6455) to a client.
 */
public class WebSocketMessage {

	public static void sendMessage(String message, Socket socket) throws IOException {
		send(0x1, message.getBytes("UTF-8"), socket);
	}

	public static void sendMessage(byte[] message, Socket socket) throws IOException {
		send(0x2, message, socket);
	}

	private static void send(int opcode, byte[] payload, Socket socket) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x80 | opcode);
		long length = payload.length;
		int lengthBytes = 0;
		if (length <= 125) {
			frame.write((int) length);
		} else if (length <= 0xffff) {
			frame.write(126);
			lengthBytes = 2;
		} else {
			frame.write(127);
			lengthBytes = 8;
		}
		// Writes the extended length big-endian; for example, 300 bytes gives 126, then 0x01 and
		// 0x2C. For payloads up to 125 bytes, lengthBytes is 0 and nothing is written here.
		for (int i = lengthBytes - 1; i >= 0; i--) {
			frame.write((int) (length >>> (8 * i)));
		}
		frame.write(payload);
		synchronized (socket) {
			OutputStream out = socket.getOutputStream();
			out.write(frame.toByteArray());
			out.flush();
		}
	}
}
