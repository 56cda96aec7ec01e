/*
 * Drives PDFSigner against a test token whose PIN dialog TestToken answers. The documents are
 * blank two-page PDFs built in memory, and iText reads them back. verify checks the signature
 * count, each signature against the token certificate, and where the newest signature's widget
 * stands. It also returns the raw text of every stream, so a test can search the stamp's words.
 */
package py.com.sif.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.annot.PdfWidgetAnnotation;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import py.com.sif.signer.entities.Signer;
import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;

public class PDFSignerTest {

	/**
	 * TestToken.pin is static and shared by all tests, so it is reset before each test, after the
	 * cancel test sets it to null.
	 */
	@BeforeEach
	public void typeTheTokenPin() {
		TestToken.answerWith("123456");
	}

	@Test
	public void getSignerReadsTheTokenCertificate() throws Exception {
		Signer signer = new PDFSigner().getSigner();
		assertEquals("Juan", signer.getGivenName());
		assertEquals("Perez", signer.getSurname());
		assertEquals("PY", signer.getCountry());
		assertEquals("SIF Test Org", signer.getOrganization());
		assertEquals("PERSONA FISICA", signer.getOrganizationalUnit());
		assertEquals("1234567", signer.getDocumentNumber());
	}

	@Test
	public void signWithoutMessageStampsTheTemplateOnTheLastPage() throws Exception {
		// With no earlier signature the stamp takes x 30, y 40, width 200 and height 100 from the
		// arguments, and lands on page 2, the last page.
		ByteArrayOutputStream signed = new PDFSigner().sign(twoPages(), "", 200, 100, 10, 30, 40);
		// no signature before: the stamp stands where asked
		String text = verify(signed.toByteArray(), 1, 2, new Rectangle(30, 40, 200, 100));
		assertTrue(text.contains("Firmado por Juan Perez"), text);
		assertTrue(text.contains("Documento 1234567"), text);
	}

	@Test
	public void signCustomMessageFillsTheSignerOnTheFirstPage() throws Exception {
		ByteArrayOutputStream signed = new PDFSigner().signCustomMessage(twoPages(),
				"{signerName} / {signerDocument} / {signerCompany}", 300, 60, 5, 10, 20, 9f, false);
		// The stamp rectangle comes from x 10, y 20, width 300 and height 60, and here it is
		// placed on page 1.
		String text = verify(signed.toByteArray(), 1, 1, new Rectangle(10, 20, 300, 60));
		assertTrue(text.contains("Juan Perez / 1234567 / SIF Test Org"), text);
	}

	@Test
	public void signingASignedPdfKeepsItsSignatureAndShiftsTheNewStamp() throws Exception {
		byte[] signedOnce = new PDFSigner().sign(twoPages(), "", 200, 100, 250, 30, 40).toByteArray();
		// The second signature sits 250 to the right of the first: x 30 + 250 = 280. Both
		// signatures must still verify.
		verify(new PDFSigner().sign(signedOnce, "", 200, 100, 250, 30, 40).toByteArray(), 2, 2, new Rectangle(280, 40, 200, 100));
	}

	@Test
	public void cancelledPinDialogStopsTheLogin() {
		TestToken.answerWith(null);
		// The counter is read before the call, so the final check proves that exactly one dialog
		// was shown and cancelled.
		int answered = TestToken.dialogsAnswered.get();
		SIFException error = assertThrows(SIFException.class, () -> new PDFSigner().getSigner());
		assertEquals(SIFError.WRONG_KEYSTORE.getMessage(), error.getMessage());
		assertEquals(answered + 1, TestToken.dialogsAnswered.get());
	}

	private static byte[] twoPages() {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		PdfDocument document = new PdfDocument(new PdfWriter(pdf));
		document.addNewPage();
		document.addNewPage();
		// Closing the document writes the finished PDF into the stream. Reading the bytes before
		// closing would give an incomplete file.
		document.close();
		return pdf.toByteArray();
	}

	/** Checks the PDF's signatures and the newest one's field; returns the text of all the PDF's streams. */
	private static String verify(byte[] signed, int count, int page, Rectangle rectangle) throws Exception {
		// Security.addProvider leaves an already installed provider in place, so calling verify
		// repeatedly adds it only once.
		Security.addProvider(new BouncyCastleProvider()); // iText reads the signature's certificates with it
		try (PdfDocument document = new PdfDocument(new PdfReader(new ByteArrayInputStream(signed)))) {
			SignatureUtil signatures = new SignatureUtil(document);
			assertEquals(count, signatures.getSignatureNames().size());
			for (String each : signatures.getSignatureNames()) {
				PdfPKCS7 pkcs7 = signatures.verifySignature(each);
				assertTrue(pkcs7.verify(), each);
				assertEquals(TestToken.certificate("signer"), pkcs7.getSigningCertificate());
			}
			// The last name is taken to be the newest signature, the one whose field and widget
			// are checked below.
			String name = signatures.getSignatureNames().get(count - 1);
			// The newest signature must cover the whole file, so nothing may be appended after it.
			assertTrue(signatures.signatureCoversWholeDocument(name));
			PdfFormField field = PdfAcroForm.getAcroForm(document, false).getField(name);
			PdfWidgetAnnotation widget = field.getWidgets().get(0);
			assertEquals(page, document.getPageNumber(widget.getPage()));
			// Compares with a tolerance, because the widget's coordinates are stored as
			// floating-point numbers.
			assertTrue(rectangle.equalsWithEpsilon(widget.getRectangle().toRectangle()), widget.getRectangle().toString());
			StringBuilder text = new StringBuilder();
			// Object 0 is the head of the free list, so real objects run from 1 to
			// getNumberOfPdfObjects() - 1. Free entries come back as null and fail the instanceof
			// test.
			for (int i = 1; i < document.getNumberOfPdfObjects(); i++) {
				PdfObject object = document.getPdfObject(i);
				if (object instanceof PdfStream) {
					// The stream bytes are decoded from their filters. ISO-8859-1 maps each byte
					// to one char, so ASCII text can be found with contains.
					text.append(new String(((PdfStream) object).getBytes(), StandardCharsets.ISO_8859_1));
				}
			}
			return text.toString();
		}
	}

}
