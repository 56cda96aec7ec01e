/*
 * Starts the WebSocket service in a daemon thread, connects to the port named in sif.properties,
 * and checks that each text message comes back with the prefix "SENDING BACK ".
 */
package py.com.sif.signer.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import py.com.sif.signer.utils.SIFUtils;

public class SIFServerTest {

	@Test
	public void serviceEchoesEachTextMessage() throws Exception {
		Thread service = new Thread(() -> {
			try {
				SIFServer.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so the running server does not keep the JVM alive after the test.
		service.setDaemon(true);
		service.start();

		BlockingQueue<String> answers = new LinkedBlockingQueue<>();
		WebSocket.Listener listener = new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				answers.add(data.toString());
				// Asks for the next message. Without this request the listener would receive no
				// further messages after the first.
				webSocket.request(1);
				return null;
			}
		};
		URI address = URI.create("ws://localhost:" + SIFUtils.getDefaultValue("port") + "/");
		WebSocket webSocket = null;
		// Retries up to 51 times, 200 ms apart (about 10 s), while the server is not yet
		// listening. join reports the failed connection as a RuntimeException.
		for (int attempt = 0; webSocket == null; attempt++) {
			try {
				webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(address, listener).join();
			} catch (RuntimeException notYetListening) {
				if (attempt == 50) {
					throw notYetListening;
				}
				Thread.sleep(200);
			}
		}
		webSocket.sendText("hola", true).join();
		// poll returns null after 10 s without an answer, which fails the comparison.
		assertEquals("SENDING BACK hola", answers.poll(10, TimeUnit.SECONDS));
		webSocket.sendText("firmar", true).join();
		assertEquals("SENDING BACK firmar", answers.poll(10, TimeUnit.SECONDS));
	}

}
