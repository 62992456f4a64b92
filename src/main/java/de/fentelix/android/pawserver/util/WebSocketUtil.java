/*
 * Finds the running server's WebSocketHandler and sends text or binary messages to the sockets it
 * maps to a given protocol. getSocketsForProtocol walks the handlers of the server's ChainHandler,
 * takes the first WebSocketHandler and looks up the protocol's socket list, which the send methods
 * then loop over.
 */
package de.fentelix.android.pawserver.util;

import android.util.Log;

import de.fentelix.android.pawserver.Constants;
import de.fentelix.android.pawserver.PawServerService;
import de.fentelix.android.pawserver.websocket.WebSocketMessage;

import java.net.Socket;
import java.util.List;

import org.paw.handler.android.websocket.WebSocketHandler;

import sunlabs.brazil.server.ChainHandler;
import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Server;

public class WebSocketUtil {
	public static List<Socket> getSocketsForProtocol(String protocol){
		WebSocketHandler wsHandler= null;
		Server s = PawServerService.getService().getPawServer().server;
		// Requires the server's root handler to be a ChainHandler.
		ChainHandler chain = (ChainHandler) s.handler;
		for (int i = 0; i < chain.handlers.length; i++) {
			Handler h = chain.handlers[i];
			if (h instanceof WebSocketHandler){
				wsHandler = (WebSocketHandler)h;
				break;
			}
		}
		// Yields null when no WebSocketHandler is in the chain; senders treat null and empty lists
		// alike by doing nothing.
		return ((wsHandler!=null)?wsHandler.getProtocolSocketMapping().get(protocol):null);
	}

	public static void sendMessageToSockets(String message, List<Socket> sockets) {
		if (sockets!=null && sockets.size()>0){
			for (Socket socket : sockets) {
				// A failure on one socket is logged and the loop goes on to the rest.
				try {
					WebSocketMessage.sendMessage(message, socket);
				} catch (Exception e) {
					Log.e(Constants.TAG, e.getMessage(),e);
				}
			}
		}
	}
	
	public static void sendMessageByProtocol(String message,String protocol) {
		List<Socket> webSockets = getSocketsForProtocol(protocol);
		sendMessageToSockets(message, webSockets);
	}
	
	/**
	 * Binary counterpart of the String overload, with the same per-socket error handling.
	 */
	public static void sendMessageToSockets(byte[] message, List<Socket> sockets) {
		if (sockets!=null && sockets.size()>0){
			for (Socket socket : sockets) {
				try {
					WebSocketMessage.sendMessage(message, socket);
				} catch (Exception e) {
					Log.e(Constants.TAG, e.getMessage(),e);
				}
			}
		}
	}
	
	public static void sendMessageByProtocol(byte[] message,String protocol) {
		List<Socket> webSockets = getSocketsForProtocol(protocol);
		sendMessageToSockets(message, webSockets);
	}

}
