/*
 * Checks, with a settings folder whose only token library cannot be loaded, that reading the
 * signer and each PDF and XML signing call fail with the WRONG_KEYSTORE message.
 */
package py.com.sif.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.utils.SIFUtils;

/** Runs with a settings folder whose only token library is absent (see pom.xml). */
public class NoTokenTest {

	@Test
	public void getSignerWithoutTokenGivesWrongKeystore() {
		SIFException error = assertThrows(SIFException.class, () -> new PDFSigner().getSigner());
		assertEquals(SIFError.WRONG_KEYSTORE.getMessage(), error.getMessage());
	}

	@Test
	public void signingWithoutTokenGivesWrongKeystore() {
		byte[] document = "<factura/>".getBytes(StandardCharsets.UTF_8);
		// The same small XML bytes serve the PDF and the XML calls alike, because each call is
		// expected to stop at the token.
		for (Executable signing : new Executable[] {
				() -> new PDFSigner().sign(document, "", 200, 100, 10, 30, 40),
				() -> new PDFSigner().signCustomMessage(document, "{signerName}", 200, 100, 10, 30, 40, 9f, true),
				() -> XMLSigner.getSignerName(SIFUtils.getLibraryPath()),
				() -> XMLSigner.getInstance().sign("xmlDetached", document) }) {
			// Each lambda is run and checked on its own, so any single call that returns normally,
			// or fails differently, fails the test.
			assertEquals(SIFError.WRONG_KEYSTORE.getMessage(), assertThrows(SIFException.class, signing).getMessage());
		}
	}

}
