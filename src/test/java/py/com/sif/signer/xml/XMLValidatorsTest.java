/*
 * Tests XMLProcessor parsing text and files, its XPath lookups and its errors, and the tags
 * validator. It also tests the signers validator on a token-signed XML, on a bare revoked
 * certificate and on an XML with no certificate. Only one test signs with the token, and it sets
 * the PIN itself because the class has no @BeforeEach.
 */
package py.com.sif.signer.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import py.com.sif.signer.TestToken;
import py.com.sif.signer.XMLSigner;
import py.com.sif.signer.entities.Signer;
import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.xml.validator.XMLDocumentSignersValidator;
import py.com.sif.signer.xml.validator.XMLDocumentTagsValidator;

public class XMLValidatorsTest {

	private static final String XML = "<factura><numero>15</numero><item>a</item><item>b</item></factura>";

	@Test
	public void processorParsesTextAndFilesAndAnswersXPath(@TempDir Path folder) throws Exception {
		XMLProcessor processor = new XMLProcessor(XML, XMLType.XML_TEXT);
		assertEquals("15", processor.getContent("/factura/numero"));
		assertArrayEquals(new String[] {"numero", "item", "item"}, processor.getContentArray("/factura/*"));
		assertEquals(2, XMLProcessor.findNodes("//item", processor.getDocument()).getLength());
		assertTrue(processor.documentToString().contains("<numero>15</numero>"));

		Path file = Files.writeString(folder.resolve("factura.xml"), XML);
		// XPath positions start at 1, so item[2] is the second item, "b".
		assertEquals("b", new XMLProcessor(file.toString(), XMLType.XML_FILE).getContent("/factura/item[2]"));
		SIFException error = assertThrows(SIFException.class,
				() -> new XMLProcessor(folder.resolve("absent.xml").toString(), XMLType.XML_FILE));
		assertEquals(SIFError.FILE_NOT_FOUND.getMessage(), error.getMessage());
		error = assertThrows(SIFException.class, () -> new XMLProcessor("<factura><numero>", XMLType.XML_TEXT));
		assertEquals(SIFError.WRONG_XML_FORMAT.getMessage(), error.getMessage());
	}

	@Test
	public void processorResolvesTheSoapPrefixes() throws Exception {
		XMLProcessor processor = new XMLProcessor("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:NS1=\"urn:sif\">"
				+ "<SOAP-ENV:Body><NS1:total>100</NS1:total></SOAP-ENV:Body></SOAP-ENV:Envelope>", XMLType.XML_TEXT);
		// The query names the root with the prefix "Envelope", although the document declares
		// SOAP-ENV. The processor is expected to resolve "Envelope", "SOAP-ENV" and "NS1" and
		// reach the value 100.
		assertEquals("100", processor.getTagValue("/Envelope:Envelope/SOAP-ENV:Body/NS1:total"));
	}

	@Test
	public void tagsValidatorNeedsEveryTag() throws Exception {
		assertEquals(SIFError.NO_ERROR, new XMLDocumentTagsValidator(XML, XMLType.XML_TEXT, new String[] {"numero", "item"}).isValid());
		// Every listed tag must appear: "total" is absent, so the same XML fails.
		assertEquals(SIFError.WRONG_XML_FORMAT, new XMLDocumentTagsValidator(XML, XMLType.XML_TEXT, new String[] {"numero", "total"}).isValid());
	}

	@Test
	public void signersValidatorReadsTheTokenSignerAndChecksTheCrl() throws Exception {
		TestToken.answerWith("123456");
		// Signs with the token first, so the validator reads the certificate that the token holds.
		XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator(
				XMLSigner.getInstance().sign("xmlEnveloped", XML, "rDE"), XMLType.XML_TEXT);
		assertEquals(SIFError.NO_ERROR, validator.isValid());
		assertEquals(1, validator.getSigners().length);
		Signer signer = validator.getSigners()[0];
		X509Certificate certificate = TestToken.certificate("signer");
		assertEquals("Juan", signer.getGivenName());
		assertEquals("Perez", signer.getSurname());
		assertEquals("PY", signer.getCountry());
		assertEquals("CI", signer.getDocumentType());
		assertEquals("1234567", signer.getDocumentNumber());
		assertEquals("PERSONA FISICA", signer.getPersonType());
		assertEquals("SIF Test CA", signer.getCaName());
		assertEquals("PY", signer.getCaCountry());
		// Both dates are compared as Date.toString() text.
		assertEquals(certificate.getNotBefore().toString(), signer.getFromDate());
		assertEquals(certificate.getNotAfter().toString(), signer.getToDate());
		assertTrue(signer.isValid());
		assertTrue(signer.isCaMIC());
		// The revocation check ran, and this certificate is not on the list.
		assertTrue(signer.isVerifiedRevoked());
		assertFalse(signer.isRevoked());
	}

	@Test
	public void signersValidatorFindsARevokedCertificate() throws Exception {
		String certificate = Base64.getEncoder().encodeToString(TestToken.certificate("revoked").getEncoded());
		// A bare Signature element with nothing signed is enough for the validator to read the
		// certificate and report NO_ERROR. The newline ends the base64 text, as in the signer's
		// own output.
		XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator("<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "<ds:X509Certificate>" + certificate + "\n</ds:X509Certificate></ds:Signature>", XMLType.XML_TEXT);
		assertEquals(SIFError.NO_ERROR, validator.isValid());
		assertEquals("Ana", validator.getSigners()[0].getGivenName());
		// its alternative name is a directory name with an OU alone
		assertEquals("PERSONA FISICA", validator.getSigners()[0].getSanOrganizationalUnit());
		assertTrue(validator.getSigners()[0].isVerifiedRevoked());
		// The revocation check ran and found this certificate revoked.
		assertTrue(validator.getSigners()[0].isRevoked());
	}

	@Test
	public void signersValidatorWithoutCertificateReportsDataIntegrity() throws Exception {
		// With no certificate in the XML, the validator reports DATA_INTEGRITY_ERROR instead of a
		// format error.
		assertEquals(SIFError.DATA_INTEGRITY_ERROR, new XMLDocumentSignersValidator(XML, XMLType.XML_TEXT).isValid());
	}

}
