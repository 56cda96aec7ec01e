package py.com.sif.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import py.com.sif.signer.utils.SIFUtils;

/** Runs with a settings folder whose tokenLibrary holds a single library (see pom.xml). */
public class SingleLibraryTest {

	@Test
	public void getSignerOpensTheOnlyLibrary() throws Exception {
		TestToken.answerWith("123456");
		assertNotNull(XMLSigner.getSigner("unused.xml"));
		// With a single library listed, it must be the one recorded after login.
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", SIFUtils.getCurrentLibrary());
	}

}
