/*
 * Unit tests for the server config XML built and edited by ServerConfigUtil, for multipart uploads
 * stored by UploadUtil, and for Utils.isPortAvailable. The settings test runs on a fresh install
 * dir, so it first sees no config file.
 */
package de.fentelix.android.pawserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fentelix.android.pawserver.AppHost;
import de.fentelix.android.pawserver.PawServerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.paw.server.PawServer;
import org.robolectric.RobolectricTestRunner;

import sunlabs.brazil.server.Request;
import sunlabs.brazil.util.http.MimeHeaders;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void buildsServerConfigWithProxyAndAdminOnlyWhenSet() {
		PawServer paw = new PawServer();
		// The elements asserted below map the arguments: 8080 port, true http, false https, 1000
		// maxPost, "wifi" connectionType, 3 log.
		String plain = ServerConfigUtil.buildServerConfig(paw, 8080, true, false, 1000, "wifi", 3);
		for (String element : new String[] { "<port>8080</port>", "<log>3</log>", "<http>true</http>",
				"<https>false</https>", "<passthrough>false</passthrough>", "<maxPost>1000</maxPost>",
				"<connectionType>wifi</connectionType>" }) {
			assertTrue(element, plain.contains(element));
		}
		assertFalse(plain.contains("proxyhost"));
		assertFalse(plain.contains("<admin>"));

		// Proxy elements appear only once proxyHost is set, and the admin block only with
		// adminActive. No proxy user is set, so none is written.
		paw.proxyHost = "proxy";
		paw.proxyPort = "3128";
		paw.adminActive = true;
		paw.adminPort = "9000";
		String full = ServerConfigUtil.buildServerConfig(paw, 8080, true, false, 1000, "wifi", 3);
		assertTrue(full.contains("<proxyhost>proxy</proxyhost>"));
		assertTrue(full.contains("<proxyport>3128</proxyport>"));
		assertFalse(full.contains("proxyuser"));
		assertTrue(full.replaceAll("\\s", "").contains("<admin><port>9000</port>"));
	}

	@Test
	public void readsAndStoresServerSettings() throws Exception {
		AppHost.freshInstallDir();
		// Without a config file, storing reports false and reading gives an empty string.
		assertFalse(ServerConfigUtil.storeServerSetting("port", "9090"));
		assertEquals("", ServerConfigUtil.getServerSetting("port"));
		File config = new File(PawServerActivity.SERVER_CONFIG);
		config.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(config);
		out.write(ServerConfigUtil.buildServerConfig(new PawServer(), 8080, false, false, 1000, "", 3).getBytes());
		out.close();
		assertEquals("8080", ServerConfigUtil.getServerSetting("port"));
		// A key the file lacks also reads as an empty string.
		assertEquals("", ServerConfigUtil.getServerSetting("missing"));
		assertTrue(ServerConfigUtil.storeServerSetting("port", "9090"));
		assertEquals("9090", ServerConfigUtil.getServerSetting("port"));
		assertEquals("1000", ServerConfigUtil.getServerSetting("maxPost"));
		// Markup characters must round-trip unchanged, and the other settings must be kept.
		assertTrue(ServerConfigUtil.storeServerSetting("connectionType", "a&b<c>"));
		assertEquals("a&b<c>", ServerConfigUtil.getServerSetting("connectionType"));
		assertEquals("9090", ServerConfigUtil.getServerSetting("port"));
	}

	@Test
	public void storesAllowedFilePartsWithoutOverwriting() throws Exception {
		File dir = new File(AppHost.freshInstallDir(), "upload");
		dir.mkdirs();
		Files.write(new File(dir, "a.jpg").toPath(), "old".getBytes());
		// Three parts with boundary XyZ: a plain field, a.JPG and notes.txt.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"a.JPG\"\r\n\r\nnew\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"f2\"; filename=\"notes.txt\"\r\n\r\ntext\r\n"
				+ "--XyZ--\r\n";
		// An anonymous subclass, with its headers and body set directly.
		Request request = new Request() {
		};
		request.headers = new MimeHeaders();
		request.headers.put("Content-Type", "multipart/form-data; boundary=XyZ");
		request.postData = body.getBytes();

		// Only JPG is allowed, so the field and notes.txt are skipped. a.JPG becomes a.jpg, which
		// exists, and with overwrite false it is stored as a-1.jpg.
		assertEquals(Arrays.asList("a-1.jpg"), UploadUtil.processUpload(dir, request, false, new String[] { "JPG" }));
		assertEquals("new", new String(Files.readAllBytes(new File(dir, "a-1.jpg").toPath())));
		assertEquals("old", new String(Files.readAllBytes(new File(dir, "a.jpg").toPath())));
		assertFalse(new File(dir, "notes.txt").exists());
		// With overwrite true and no extension list, a.jpg is replaced and notes.txt is accepted.
		assertEquals(Arrays.asList("a.jpg", "notes.txt"), UploadUtil.processUpload(dir, request, true));
		assertEquals("new", new String(Files.readAllBytes(new File(dir, "a.jpg").toPath())));
	}

	@Test
	public void isPortAvailableTellsAListeningPortFromAFreeOne() throws Exception {
		// Port 0 lets the system pick a free port, which stays in use while this socket listens.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		assertFalse(Utils.isPortAvailable(port));
		socket.close();
		assertTrue(Utils.isPortAvailable(port));
		assertFalse(Utils.isPortAvailable(80));
	}
}
