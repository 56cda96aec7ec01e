/*
 * Asks the user for a token password or PIN through a Swing dialog whenever handle receives
 * callbacks. Each PasswordCallback gets its own modal dialog showing the callback's prompt. On OK,
 * the typed characters are set on the callback and also kept as a String in tokenPassword. Any
 * other callback type stops processing with UnsupportedCallbackException, and Cancel throws an
 * unchecked CancellationException out of handle.
 */
package py.com.sif.signer.callback;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PasswordCallbackHandler implements CallbackHandler {

  private String tokenPassword;

  public String getTokenPassword() {
    return tokenPassword;
  }

  public void setTokenPassword(String tokenPassword) {
    this.tokenPassword = tokenPassword;
  }

  @Override
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

    // Callbacks are answered in array order, so entries before an unsupported one have already
    // been handled when the exception is thrown.
    for (int i = 0; i < callbacks.length; i++) {
      if (callbacks[i] instanceof PasswordCallback) {
        handlePasswordCallback((PasswordCallback) callbacks[i]);
        // This runs only after the dialog returned OK. With several PasswordCallbacks the field
        // keeps the last value, replacing anything set through setTokenPassword.
        tokenPassword = new String(((PasswordCallback) callbacks[i]).getPassword());
      } else {
        throw new UnsupportedCallbackException(callbacks[i],
            "Callback no soportado " + callbacks[i].getClass().getName());
      }
    }

  }

  private void handlePasswordCallback(PasswordCallback passCb) throws UnsupportedCallbackException {

    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(2, 1));
    panel.add(new JLabel(passCb.getPrompt()));
    final JTextField txtPwd = new JPasswordField(20);
    panel.add(txtPwd);

    JOptionPane pane =
        new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

    final JDialog dialog = pane.createDialog(null, "Login / PIN");

    // Moves focus to the password field once the window opens, so the PIN can be typed without
    // clicking.
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        txtPwd.requestFocusInWindow();
      }
    });

    dialog.setLocationByPlatform(true);
    dialog.setAlwaysOnTop(true);

    // createDialog returns a modal dialog, so this call blocks until the user answers.
    dialog.setVisible(true);
    dialog.dispose();

    // A null value is mapped to CANCEL_OPTION, so every outcome other than OK reaches the throwing
    // default branch.
    int retVal = (pane.getValue() != null ? (Integer) pane.getValue() : JOptionPane.CANCEL_OPTION);

    switch (retVal) {
    case JOptionPane.OK_OPTION:
      passCb.setPassword(txtPwd.getText().toCharArray());
      break;
    default:
      throw new CancellationException("Cancelado por el usuario");
    }

  }

}
