package py.com.sif.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;

/** Runs with a settings folder whose only token library is absent (see pom.xml). */
public class NoTokenTest {

	@Test
	public void getSignerWithoutTokenGivesWrongKeystore() {
		SIFException error = assertThrows(SIFException.class, () -> new PDFSigner().getSigner());
		assertEquals(SIFError.WRONG_KEYSTORE.getMessage(), error.getMessage());
	}

}
