import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import py.com.sif.signer.PDFSigner;
import py.com.sif.signer.XMLSigner;
import py.com.sif.signer.entities.Signer;
import py.com.sif.signer.xml.XMLType;
import py.com.sif.signer.xml.validator.XMLDocumentSignersValidator;

/**
 * Example of the signing library: prints the token's signer, signs a PDF and an XML and reads the XML's signers back.
 * Arguments: input.pdf signed.pdf input.xml signed.xml. The PIN is typed in the program's dialog at each token access.
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		PDFSigner pdfSigner = new PDFSigner();
		Signer signer = pdfSigner.getSigner();
		System.out.println("Token signer: " + signer.getGivenName() + " " + signer.getSurname() + ", document " + signer.getDocumentNumber());

		byte[] pdf = Files.readAllBytes(Paths.get(args[0]));
		Files.write(Paths.get(args[1]), pdfSigner.sign(pdf, "", 200, 100, 10, 10, 10).toByteArray());
		System.out.println("Signed PDF written to " + args[1]);

		byte[] xml = Files.readAllBytes(Paths.get(args[2]));
		String signedXml = XMLSigner.getInstance().sign("xmlEnveloped", xml);
		Files.write(Paths.get(args[3]), signedXml.getBytes(StandardCharsets.UTF_8));
		System.out.println("Signed XML written to " + args[3]);

		XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator(signedXml, XMLType.XML_TEXT);
		System.out.println("Signers of the XML (" + validator.isValid().getMessage() + "):");
		for (Signer xmlSigner : validator.getSigners()) {
			System.out.println("  " + xmlSigner.getGivenName() + " " + xmlSigner.getSurname() + ", " + xmlSigner.getDocumentType() + " "
					+ xmlSigner.getDocumentNumber() + ", CA " + xmlSigner.getCaName() + ", revoked " + xmlSigner.isRevoked());
		}
	}

}
