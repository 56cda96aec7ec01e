/*
 * Jetty WebSocket endpoint that echoes each text message back to its sender, prefixed with SENDING
 * BACK. onWebSocketConnect stores the session that onWebSocketText later writes to, while close,
 * error and binary events are only printed.
 */
package py.com.sif.signer.websocket.listener;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class SIFListener implements WebSocketListener {

    /**
     * Set on connect and used by onWebSocketText to reach the remote peer.
     */
    private Session session;

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        System.out.println("CLOSING!!!");
    }

    @Override
    public void onWebSocketConnect(Session session) {
        System.out.println("CONNECTING!!!");
        this.session = session;
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        System.out.println("ERROR!!!");
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int length) {
        System.out.println("BINARY!!!");
    }

    @Override
    public void onWebSocketText(String message) {
           try {
                // A failed send is printed, not rethrown.
                session.getRemote().sendString("SENDING BACK "+ message);
         } catch (IOException e) {
                e.printStackTrace();
         }
    }
}
