/*
 * Starts an embedded Jetty server on the port taken from the default settings and routes WebSocket
 * connections to SIFListener. It then blocks the main thread until the server stops.
 */
package py.com.sif.signer.websocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import py.com.sif.signer.utils.SIFUtils;
import py.com.sif.signer.websocket.listener.SIFListener;

public class SIFServer {

	public static void main(String[] args) throws Exception {
		// A non-numeric port value makes parseInt throw NumberFormatException before the server
		// exists.
		Server server = new Server(Integer.parseInt(SIFUtils.getDefaultValue("port")));
		server.setHandler(new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				// Registering the class rather than an instance lets the factory create a listener
				// for each connection.
				factory.register(SIFListener.class);
			}
		});
		server.start();
		// join keeps main from returning while the server is running.
		server.join();
	}

}
