/*
 * Signs small invoice-like XML with the token through XMLSigner. The result is parsed again, and
 * the JDK XML Signature API validates it against the token certificate's public key. Tests cover
 * the layout of each signature type, the refusal of a second signature by the same signer, the
 * signer name, and the search of the library list by getSigner. A @BeforeEach sets the PIN, since
 * the PIN dialog needs an answer on every token access.
 */
package py.com.sif.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.utils.SIFUtils;
import py.com.sif.signer.xml.XMLProcessor;
import py.com.sif.signer.xml.XMLType;
import xades4j.production.XadesSigner;

public class XMLSignerTest {

	private static final String XML = "<factura><total>100</total></factura>";

	@BeforeEach
	public void typeTheTokenPin() {
		TestToken.answerWith("123456");
	}

	@Test
	public void signTextGivesEachSignatureTypeItsShape() throws Exception {
		// Enveloped: the original root stays the root, and the Signature element becomes its
		// child.
		Document enveloped = verify(XMLSigner.getInstance().sign("xmlEnveloped", XML, "rDE"));
		assertEquals("factura", enveloped.getDocumentElement().getTagName());
		assertEquals("factura", signature(enveloped).getParentNode().getNodeName());

		// Enveloping: the Signature element is the root, and the original content sits inside its
		// ds:Object.
		Document enveloping = verify(XMLSigner.getInstance().sign("xmlEnveloping", XML, "rDE"));
		assertEquals(signature(enveloping), enveloping.getDocumentElement());
		assertEquals("ds:Object", enveloping.getElementsByTagName("factura").item(0).getParentNode().getNodeName());

		// Detached: a new root with the given name "rDE" wraps the content, which receives Id
		// "factura" after its tag, with the Signature element as a sibling.
		Document detached = verify(XMLSigner.getInstance().sign("xmlDetached", XML, "rDE"));
		assertEquals("rDE", detached.getDocumentElement().getTagName());
		assertEquals("factura", ((Element) detached.getDocumentElement().getFirstChild()).getAttribute("Id"));
		assertEquals("rDE", signature(detached).getParentNode().getNodeName());
	}

	@Test
	public void signBytesRefusesASecondSignatureOfTheSameSigner() throws Exception {
		// The byte-array overload takes no root name, yet the test expects the same "rDE" root.
		String signed = XMLSigner.getInstance().sign("xmlDetached", XML.getBytes(StandardCharsets.UTF_8));
		assertEquals("rDE", verify(signed).getDocumentElement().getTagName());
		// Signing the result again with the same token must be refused.
		SIFException error = assertThrows(SIFException.class,
				() -> XMLSigner.getInstance().sign("xmlDetached", signed.getBytes(StandardCharsets.UTF_8)));
		assertEquals(SIFError.SIGNATURE_ALREADY_USED.getMessage(), error.getMessage());
		// another signer signed after this one
		String certificate = Base64.getEncoder().encodeToString(TestToken.certificate("revoked").getEncoded());
		// A second Signature element with another certificate is appended after the token's one.
		// Signing is still refused, so an earlier signature by this signer counts as well, not
		// only the last one.
		String signedByTwo = signed.replace("</rDE>", "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Certificate>"
				+ certificate + "\n</ds:X509Certificate></ds:Signature></rDE>");
		error = assertThrows(SIFException.class, () -> XMLSigner.getInstance().sign("xmlDetached", signedByTwo.getBytes(StandardCharsets.UTF_8)));
		assertEquals(SIFError.SIGNATURE_ALREADY_USED.getMessage(), error.getMessage());
	}

	@Test
	public void getSignerNameGivesTheCommonName() throws Exception {
		assertEquals("Juan Perez", XMLSigner.getSignerName(SIFUtils.getLibraryPath()));
	}

	@Test
	public void getSignerSkipsTheAbsentLibraryAndSignsForTheCaller() throws Exception {
		XadesSigner signer = XMLSigner.getSigner("unused.xml");
		// The library that ends up in use is the softhsm one, after the absent library earlier in
		// the list was skipped.
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", SIFUtils.getCurrentLibrary());
		// the document already has the root node: its first child, by its Id, is the signed element
		Document document = new XMLProcessor("<rDE><DE Id=\"DE\">1</DE></rDE>", XMLType.XML_TEXT).getDocument();
		XMLProcessor signed = new XMLProcessor(XMLSigner.getInstance()
				.signXML(signer, document, "rDE", "xmlDetached").getSignature().getDocument());
		Document result = verify(signed.documentToString());
		assertEquals("#DE", ((Element) result.getElementsByTagName("ds:Reference").item(0)).getAttribute("URI"));
	}

	private static Element signature(Document document) {
		return (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
	}

	/** Checks that the XML holds one signature, made with the token's certificate, and that it verifies. */
	static Document verify(String signedXml) throws Exception {
		Document document = new XMLProcessor(signedXml, XMLType.XML_TEXT).getDocument();
		NodeList withId = document.getElementsByTagName("*");
		for (int i = 0; i < withId.getLength(); i++) {
			// Without a schema, DOM does not treat Id as an ID attribute. Marking each one lets
			// the validator resolve "#name" references.
			if (((Element) withId.item(i)).hasAttribute("Id")) {
				((Element) withId.item(i)).setIdAttribute("Id", true);
			}
		}
		assertEquals(1, document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
		String certificateText = document.getElementsByTagName("ds:X509Certificate").item(0).getTextContent();
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificateText)));
		assertEquals(TestToken.certificate("signer"), certificate);
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature(document));
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		return document;
	}

}
