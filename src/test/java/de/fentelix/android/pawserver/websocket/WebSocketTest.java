/*
 * Talks to the running server over a raw socket on 8080. It does a WebSocket handshake for
 * protocol "chat", then checks that WebSocketUtil delivers messages only to sockets of the named
 * protocol. It also checks that a client close frame is answered and removes the socket from the
 * registry.
 */
package de.fentelix.android.pawserver.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fentelix.android.pawserver.AppHost;
import de.fentelix.android.pawserver.util.WebSocketUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Expects an unmasked server frame: FIN plus the opcode, then a 7-bit length, or 126 followed
	 * by a 16-bit length. The payloads here stay under 65536 bytes.
	 */
	private static byte[] readFrame(DataInputStream in, int opcode) throws Exception {
		assertEquals(0x80 | opcode, in.readUnsignedByte());
		int length = in.readUnsignedByte();
		if (length == 126) {
			length = in.readUnsignedShort();
		}
		byte[] payload = new byte[length];
		in.readFully(payload);
		return payload;
	}

	@Test
	public void messagesReachTheClientsOfTheirProtocolUntilTheyClose() throws Exception {
		AppHost.freshInstallDir();
		AppHost.start();
		Socket client = new Socket("localhost", 8080);
		// A read timeout makes a missing frame fail the test instead of hanging it.
		client.setSoTimeout(5000);
		OutputStream out = client.getOutputStream();
		out.write(("GET /chat HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n"
				+ "Sec-WebSocket-Protocol: chat\r\n\r\n").getBytes());
		DataInputStream in = new DataInputStream(client.getInputStream());
		StringBuilder response = new StringBuilder();
		// Reads byte by byte up to the blank line, so no frame bytes are taken as headers.
		while (!response.toString().endsWith("\r\n\r\n")) {
			response.append((char) in.readUnsignedByte());
		}
		assertTrue(response.toString(), response.toString().startsWith("HTTP/1.1 101 "));
		// For this key, RFC 6455 gives this accept value as its example.
		assertTrue(response.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		assertTrue(response.toString().contains("Sec-WebSocket-Protocol: chat\r\n"));
		assertEquals(1, WebSocketUtil.getSocketsForProtocol("chat").size());

		WebSocketUtil.sendMessageByProtocol("hello", "chat");
		assertEquals("hello", new String(readFrame(in, 1), "UTF-8"));
		// 300 bytes exceed 125, so the 126 extended length is used; a byte array goes out as
		// binary, opcode 2.
		byte[] large = new byte[300];
		Arrays.fill(large, (byte) 7);
		WebSocketUtil.sendMessageByProtocol(large, "chat");
		assertArrayEquals(large, readFrame(in, 2));
		// No client speaks "other", so the next frame read must be "next".
		WebSocketUtil.sendMessageByProtocol("lost", "other");
		WebSocketUtil.sendMessageByProtocol("next", "chat");
		assertEquals("next", new String(readFrame(in, 1), "UTF-8"));

		// A client close frame: 0x88 is FIN plus close, and 0x80 is masked with an empty payload,
		// followed by the four mask bytes.
		out.write(new byte[] { (byte) 0x88, (byte) 0x80, 1, 2, 3, 4 });
		assertEquals(0, readFrame(in, 8).length);
		AppHost.idleUntil(() -> WebSocketUtil.getSocketsForProtocol("chat").isEmpty());
		assertTrue(WebSocketUtil.getSocketsForProtocol("chat").isEmpty());
		client.close();
	}
}
