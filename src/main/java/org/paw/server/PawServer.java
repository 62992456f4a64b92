/*
 * Builds and starts a Brazil server on a new ServerSocket, configured entirely through Properties:
 * the handler chain, the file root under the install directory and a few MIME types. The anonymous
 * Server subclass appends log lines up to the chosen level to the log file. stop closes the
 * listening socket to end the server. start must come before stop, which uses the server field
 * that start sets.
 */
package org.paw.server;

import de.fentelix.android.pawserver.LogFileActivity;
import de.fentelix.android.pawserver.PawServerActivity;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.Properties;

import org.paw.handler.android.websocket.WebSocketHandler;

import sunlabs.brazil.server.ChainHandler;
import sunlabs.brazil.server.FileHandler;
import sunlabs.brazil.server.Server;

/**
 * The web server: a Brazil server whose chain serves WebSockets first, then the files under
 * INSTALL_DIR/html. Its log lines go to INSTALL_DIR/logs/server.log.
 */
public class PawServer {

	public boolean passThrough = false;
	public String proxyHost;
	public String proxyPort;
	public String proxyUser;
	public String proxyPasswd;
	public boolean adminActive = false;
	public String adminPort;
	public String adminUser;
	public String adminPass;

	public Server server;

	public void start(int port, int maxPost, int logLevel) throws IOException {
		Properties props = new Properties();
		// Order matters: websocket is tried first and declines non-upgrade requests, so those
		// reach the file handler.
		props.put("handlers", "websocket file");
		props.put("websocket.class", WebSocketHandler.class.getName());
		props.put("file.class", FileHandler.class.getName());
		props.put("file.root", PawServerActivity.INSTALL_DIR + "/html");
		props.put("mime.html", "text/html");
		props.put("mime.htm", "text/html");
		props.put("mime.txt", "text/plain");
		props.put("mime.css", "text/css");
		props.put("mime.js", "application/javascript");
		props.put("mime.png", "image/png");
		props.put("mime.jpg", "image/jpeg");
		server = new Server(new ServerSocket(port), ChainHandler.class.getName(), props) {
			@Override
			public synchronized void log(int level, Object obj, String message) {
				// Only levels up to logLevel are written; with logLevel 2, messages at levels 0 to
				// 2 are kept and level 3 is dropped.
				if (level > logLevel) {
					return;
				}
				try {
					// The file is opened in append mode per message and closed right after; the
					// synchronized method keeps lines from concurrent requests from interleaving.
					Writer out = new FileWriter(LogFileActivity.SERVER_LOG_FILE, true);
					out.write(level + " " + ((obj != null) ? obj + ": " : "") + message + "\n");
					out.close();
				} catch (IOException e) {
					// The log is lost, the request is still served
				}
			}
		};
		server.maxPost = maxPost;
		server.logLevel = logLevel;
		server.start();
	}

	/**
	 * Closes the listening socket; the server thread then ends.
	 */
	public void stop() {
		try {
			server.listen.close();
		} catch (IOException e) {
			// Already closed
		}
	}
}
