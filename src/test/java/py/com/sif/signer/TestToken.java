/*
 * Runs a daemon thread that polls the open windows every 100 ms for a showing dialog titled "Login
 * / PIN". On the event thread it types the current pin and clicks OK, or clicks Cancel when pin is
 * null. The thread starts on the class's first use, for example in answerWith. dialogsAnswered
 * counts the answers, so tests can check how many dialogs were shown.
 */
package py.com.sif.signer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Test helper: answers the project's PIN dialog as a user would, and reads the token's certificates. */
public final class TestToken {

	/** The PIN typed into the dialog; null presses Cancel. */
	public static volatile String pin = "123456";

	/**
	 * Increased once for each dialog answered, on the event thread, after the button has been
	 * clicked.
	 */
	public static final AtomicInteger dialogsAnswered = new AtomicInteger();

	static {
		// A daemon thread, so the endless loop does not keep the test JVM alive.
		Thread answering = new Thread(TestToken::answerDialogs, "pin-dialog");
		answering.setDaemon(true);
		answering.start();
	}

	public static void answerWith(String newPin) {
		pin = newPin;
	}

	/** A certificate that stubs/token.sh made: "signer" (on the token) or "revoked". */
	public static X509Certificate certificate(String name) throws IOException, GeneralSecurityException {
		// The path is relative to the working directory of the test run.
		try (InputStream in = new FileInputStream("target/token/" + name + ".pem")) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static void answerDialogs() {
		Window seenBefore = null;
		while (true) {
			try {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && "Login / PIN".equals(((JDialog) window).getTitle())) {
						// answer on the second look: JOptionPane resets its value once the dialog has been shown
						if (window == seenBefore) {
							// Swing components are changed only on the event thread, and
							// invokeAndWait keeps this loop from looking again before the answer
							// is done.
							SwingUtilities.invokeAndWait(() -> answer((JDialog) window));
						}
						seenBefore = window;
					}
				}
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void answer(JDialog dialog) {
		// The dialog may have closed between the poll and this run on the event thread.
		if (!dialog.isShowing()) {
			return;
		}
		// The button text comes from UIManager, so it matches the labels JOptionPane uses in the
		// current look and feel and locale.
		String button = UIManager.getString(pin == null ? "OptionPane.cancelButtonText" : "OptionPane.okButtonText");
		if (pin != null) {
			find(dialog, JPasswordField.class, null).setText(pin);
		}
		find(dialog, AbstractButton.class, button).doClick();
		dialogsAnswered.incrementAndGet();
	}

	/**
	 * Searches depth first and returns the first match, or null when there is none. A non-null
	 * text is compared as a button label, so it is passed only when the type is a button type.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}
