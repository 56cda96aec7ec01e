/*
 * Signs PDF documents with the first key found in a token keystore, and reads the signer's
 * identity from that key's certificate. Each public method loads the keystore through SIFUtils
 * using the configured token library, takes the first alias and parses the certificate's subject
 * DN with getSignerData. It then either fills a Signer or runs an iText detached CMS signature
 * with SHA-256. The visible-signing methods also place a text box on the page. The box's rectangle
 * comes from getCoordenates, shifted by how many signatures the PDF already holds. Its text comes
 * from a caller message, a template file or a fixed sentence.
 */
package py.com.sif.signer;

import com.itextpdf.io.source.IRandomAccessSource;
import com.itextpdf.io.source.RandomAccessSourceFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.ReaderProperties;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.IExternalDigest;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PrivateKeySignature;
import com.itextpdf.signatures.SignatureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import py.com.sif.signer.dto.SignerPdfDTO;
import py.com.sif.signer.entities.Signer;
import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.utils.SIFUtils;

/**
 * Has no fields, and every call reopens the token keystore, so the methods do not depend on one
 * another or on call order.
 */
public class PDFSigner{

	/**
	 * Builds a Signer from the token's first certificate: given name, surname, country,
	 * organization, unit and the document number cut out of SERIALNUMBER. Attributes missing from
	 * the DN are set as null. A null keystore, a SIFException raised inside the try and a
	 * KeyStoreException all end as a SIFException with WRONG_KEYSTORE, after the stack trace is
	 * printed.
	 */
	public Signer getSigner() throws SIFException{
		Signer signer = new Signer();
		String libraryPath = SIFUtils.getDefaultValue("tokenLibrary");
		try{
			KeyStore keyStore = SIFUtils.getKeyStoreFromToken(libraryPath);
			if(null == keyStore) {
				throw new SIFException(SIFError.WRONG_KEYSTORE);
			}else{
				// Only the first alias is used, so a token holding several certificates yields
				// whichever one the enumeration returns first.
				String alias = keyStore.aliases().nextElement();
				X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
				// Get Subject DN
				String signerDataStr = x509Certificate.getSubjectDN().getName();
				Map<String, String> signerData = getSignerData(signerDataStr);
				signer.setGivenName(signerData.get("GIVENNAME"));
				signer.setSurname(signerData.get("SURNAME"));
				signer.setCountry(signerData.get("C"));
				signer.setOrganization(signerData.get("O"));
				signer.setOrganizationalUnit(signerData.get("OU"));
				signer.setDocumentNumber(signerData.get("SERIALNUMBER"));
			}
			
		}catch(SIFException e){
			e.printStackTrace();
			System.out.println("ENTRA AL SIFException");
			// Whatever error code the caught SIFException carried is replaced, so callers of this
			// path only ever see WRONG_KEYSTORE.
			throw new SIFException(SIFError.WRONG_KEYSTORE);
		}catch(KeyStoreException e){
			e.printStackTrace();
			System.out.println("ENTRA AL KeyStoreException");
			throw new SIFException(SIFError.WRONG_KEYSTORE);
		}

		return signer;
	}

	/**
	 * Signs the PDF with no visible appearance, since no page rectangle or text is set. The signed
	 * bytes go into the stream the DTO supplies, and the DTO also receives the parsed signer data
	 * and a count. When the token yields no keystore, the DTO is returned with nothing signed and
	 * no exception.
	 */
	private SignerPdfDTO signOnly (byte[] pdf) throws SIFException, IOException, GeneralSecurityException{
			 SignerPdfDTO res = new SignerPdfDTO();
			try{
				String libraryPath = SIFUtils.getDefaultValue("tokenLibrary");
				KeyStore keyStore = SIFUtils.getKeyStoreFromToken(libraryPath);
				
		        if (null != keyStore) {
		        	String alias = keyStore.aliases().nextElement();	
		        	X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
		            // Get Subject DN
		        	String signerDataStr = x509Certificate.getSubjectDN().getName();
		        	Map<String, String> signerData = getSignerData(signerDataStr);
		        	res.setSignerData(signerData);
		            Provider provider = keyStore.getProvider();
		            String password = SIFUtils.getTokenPassword();
		            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		            Certificate[] chain = keyStore.getCertificateChain(alias);
		            Date signingDate= new Date();
					IRandomAccessSource source = new RandomAccessSourceFactory().createSource(pdf);
					PdfReader pdfReader = new PdfReader(source,new ReaderProperties());
        			PdfDocument pdfDoc  = new PdfDocument(pdfReader);
					// The false third argument turns iText's append mode off, so the output is
					// written as a full document rather than as an incremental update; sign and
					// signCustomMessage pass true here.
					PdfSigner pdfSigner = new PdfSigner(pdfReader, res.getBaos(),Boolean.FALSE);
		            // The field name carries the signing time in milliseconds, so fields added at
		            // different moments get different names.
		            pdfSigner.setFieldName("Firma"+signingDate.getTime());
		            // A size of zero makes iText estimate the space to reserve for the CMS
		            // signature container itself.
		            int estimatedSize = 0;
		            // The stored count is the number of certificates in the chain, not the number
		            // of signatures already in the PDF.
		            res.setSignaturesCount(chain.length);
		            // The keystore's own provider is passed by name, so the private-key operation
		            // runs through the token's provider, with SHA-256 as the hash.
		            PrivateKeySignature pks = new PrivateKeySignature(privateKey, "SHA-256", provider.getName());
		            IExternalDigest digest = new BouncyCastleDigest();
		            PdfSigner.CryptoStandard subfilter = PdfSigner.CryptoStandard.CMS;
		            // The three nulls mean no CRL list, no OCSP client and no timestamp client, so
		            // the signature carries no revocation data and no timestamp.
		            pdfSigner.signDetached(digest, pks, chain, null, null, null, estimatedSize, subfilter);
		            pdfDoc.close();
				}
			} catch (SIFException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			} catch (GeneralSecurityException e) {
				throw e;
			}
			return res;
	}

	/**
	 * Signs visibly on the last page and returns the signed PDF bytes. Width and height size the
	 * box, x and y set its lower-left corner, and padding is the horizontal shift for each earlier
	 * signature. A null keystore raises WRONG_KEYSTORE, and IO and security failures become
	 * IO_EXCEPTION and SECURITY_ERROR.
	 */
	public ByteArrayOutputStream sign(byte[] pdf, String message, int width, int height, int padding, int x, int y) throws FileNotFoundException, SIFException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			String libraryPath = SIFUtils.getDefaultValue("tokenLibrary");
			KeyStore keyStore = SIFUtils.getKeyStoreFromToken(libraryPath);
	        if (null != keyStore) {
	        	String alias = keyStore.aliases().nextElement();
	            X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
	            // Get Subject DN
	            String  signerDataStr = x509Certificate.getSubjectDN().getName();
	            Map<String, String> signerData = getSignerData(signerDataStr);
				String signerName = signerData.get("CN");
				String signerDocument = signerData.get("SERIALNUMBER");
				String signerCompany = signerData.get("O");
	            Provider provider = keyStore.getProvider();
	            String password = SIFUtils.getTokenPassword();
	            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
	            Certificate[] chain = keyStore.getCertificateChain(alias);
	            Date signingDate= new Date();
				IRandomAccessSource source = new RandomAccessSourceFactory().createSource(pdf);
				PdfReader pdfReader = new PdfReader(source,new ReaderProperties());
    			PdfDocument pdfDoc  = new PdfDocument(pdfReader);
				// Append mode is on, so the signature is added as an incremental update after the
				// existing file content.
				PdfSigner pdfSigner = new PdfSigner(pdfReader, baos,Boolean.TRUE);
	            PdfSignatureAppearance appearance = pdfSigner.getSignatureAppearance();
				appearance.setReason("Firma de Documentos");
				appearance.setLocation("SIF");
				appearance.setReuseAppearance(false);
	            pdfSigner.setFieldName("Firma"+signingDate.getTime());
	            int estimatedSize = 0;
	            // In this method the box is placed on the final page only.
	            int pageNumber = pdfDoc.getNumberOfPages();
	            String signatureText = message;
	            // Existing signature fields are counted on the incoming document so that
	            // getCoordenates can move the new box to the right of them.
	            int signaturesCount = new SignatureUtil(pdfDoc).getSignatureNames().size();
	            int[] coordenates = getCoordenates(signaturesCount,width,height,padding, x, y);
	            // An empty message falls back to the template file. If the template cannot be
	            // read, createSignature returns an empty string and the fixed sentence below is
	            // used instead.
	            if (signatureText.isEmpty()) {
					signatureText = createSignature(signerData);
				}
                if ("".equals(signatureText)) {
                	signatureText = "Firmado digitalmente por\n\n\n "+signerName+" con documento "+signerDocument+" en representación de "+signerCompany;
                }
                // iText's Rectangle takes x, y, width and height, so the corner pair is turned
                // back into a size; corners 456,36 and 656,86 give width 200 and height 50.
                Rectangle rectangle = new Rectangle(coordenates[0], coordenates[1], coordenates[2] - coordenates[0], coordenates[3] - coordenates[1]);
                appearance.setPageRect(rectangle);
                appearance.setPageNumber(pageNumber);
                appearance.setLayer2Text(signatureText);
	            PrivateKeySignature pks = new PrivateKeySignature(privateKey, "SHA-256", provider.getName());
	            IExternalDigest digest = new BouncyCastleDigest();
	            PdfSigner.CryptoStandard subfilter = PdfSigner.CryptoStandard.CMS;
	            pdfSigner.signDetached(digest, pks, chain, null, null, null, estimatedSize, subfilter);
	            // pdfDoc served only to read the page count and signature names, and it is closed
	            // once signDetached has written the output.
	            pdfDoc.close();
	            
			} else {
				throw new SIFException(SIFError.WRONG_KEYSTORE);
			}
		}catch(SIFException e){
			throw e;
		} catch (IOException e) {
			throw new SIFException(SIFError.IO_EXCEPTION);
		} catch (GeneralSecurityException e) {
			throw new SIFException(SIFError.SECURITY_ERROR);
		}
		return baos;
	}
	
	/**
	 * Works like sign, but fills {signerName}, {signerDocument} and {signerCompany} in the
	 * caller's message, applies the given font size and lets the caller choose the first or the
	 * last page. An empty message goes straight to the fixed sentence, without reading the
	 * template file.
	 */
	public ByteArrayOutputStream signCustomMessage(byte[] pdf, String message, int width, int height, int padding, int x, int y,float fontSize, boolean lastPage) throws FileNotFoundException, SIFException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			String libraryPath = SIFUtils.getDefaultValue("tokenLibrary");
			KeyStore keyStore = SIFUtils.getKeyStoreFromToken(libraryPath);
	        if (null != keyStore) {
	        	String alias = keyStore.aliases().nextElement();
	            X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
	            // Get Subject DN
	            String  signerDataStr = x509Certificate.getSubjectDN().getName();
	            Map<String, String> signerData = getSignerData(signerDataStr);
				String signerName = signerData.get("CN");
				String signerDocument = signerData.get("SERIALNUMBER");
				String signerCompany = signerData.get("O");
	            Provider provider = keyStore.getProvider();
	            String password = SIFUtils.getTokenPassword();
	            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
	            Certificate[] chain = keyStore.getCertificateChain(alias);
	            Date signingDate= new Date();
				IRandomAccessSource source = new RandomAccessSourceFactory().createSource(pdf);
				PdfReader pdfReader = new PdfReader(source,new ReaderProperties());
    			PdfDocument pdfDoc  = new PdfDocument(pdfReader);
				PdfSigner pdfSigner = new PdfSigner(pdfReader, baos,Boolean.TRUE);
	            PdfSignatureAppearance appearance = pdfSigner.getSignatureAppearance();
				appearance.setReason("Firma de Documentos");
				appearance.setLocation("SIF");
				appearance.setReuseAppearance(false);
	            pdfSigner.setFieldName("Firma"+signingDate.getTime());
	            int estimatedSize = 0;
	            // When lastPage is false the box goes on page 1; when it is true it goes on the
	            // final page.
	            int pageNumber = (!lastPage)?1:pdfDoc.getNumberOfPages();
	            String signatureText = message;
	            int signaturesCount = new SignatureUtil(pdfDoc).getSignatureNames().size();
	            int[] coordenates = getCoordenates(signaturesCount,width,height,padding, x, y);
	            
				if (!signatureText.isEmpty())
					signatureText = createSignatureCustom(signatureText, signerData);
				else
					signatureText = "Firmado digitalmente por\n\n\n "+signerName+" con documento "+signerDocument+" en representación de "+signerCompany;
                
                Rectangle rectangle = new Rectangle(coordenates[0], coordenates[1], coordenates[2] - coordenates[0], coordenates[3] - coordenates[1]);
                appearance.setPageRect(rectangle);
                appearance.setPageNumber(pageNumber);
                appearance.setLayer2FontSize(fontSize);
                appearance.setLayer2Text(signatureText);
	            PrivateKeySignature pks = new PrivateKeySignature(privateKey, "SHA-256", provider.getName());
	            IExternalDigest digest = new BouncyCastleDigest();
	            PdfSigner.CryptoStandard subfilter = PdfSigner.CryptoStandard.CMS;
	            pdfSigner.signDetached(digest, pks, chain, null, null, null, estimatedSize, subfilter);
	            pdfDoc.close();
	            
			} else {
				throw new SIFException(SIFError.WRONG_KEYSTORE);
			}
		}catch(SIFException e){
			throw e;
		} catch (IOException e) {
			throw new SIFException(SIFError.IO_EXCEPTION);
		} catch (GeneralSecurityException e) {
			throw new SIFException(SIFError.SECURITY_ERROR);
		}
		return baos;
	}

	/**
	 * Placeholders whose attribute is absent from the DN map become empty strings; for example,
	 * "Signed by {signerName}" with no CN yields "Signed by ".
	 */
	private String createSignatureCustom(String msg, Map<String, String> signerData) {
		String signature = msg.replace("{signerName}", signerData.getOrDefault("CN", ""));
		signature = signature.replace("{signerDocument}", signerData.getOrDefault("SERIALNUMBER", ""));
		signature = signature.replace("{signerCompany}", signerData.getOrDefault("O", ""));
		return signature;
	}

	/**
	 * Reads signatureTemplate.tpl from the directory named by the SIF_HOME environment variable
	 * and replaces each <KEY> tag, such as <CN> or <SERIALNUMBER>, whose key appears in the DN
	 * map. Lines are joined with no separator, so line breaks come only from underscores. A read
	 * failure prints the stack trace and returns an empty string.
	 */
	private String createSignature(Map<String, String> signerData) {
		String signature = "";
		String homeDirectory = System.getenv("SIF_HOME");
		String fullFileName = homeDirectory + File.separator + "signatureTemplate.tpl";
		StringBuilder sb = new StringBuilder();
		Path templatePath = Paths.get(fullFileName);
		Set<String> keys = signerData.keySet();
		try {
			List<String> lines = Files.readAllLines(templatePath);
			for (String line : lines) {
				for (String key : keys) {
					// The check looks for the bare key, but the replacement only touches its
					// bracketed form, so plain text containing the key name stays as it is.
					if (line.contains(key)) {
						String tag = "<" + key + ">";
						line = line.replace(tag, signerData.get(key));
					}
				}
				sb.append(line);
			}
			// For a template line "Firmado por <CN>_CI <SERIALNUMBER>" with CN "A B" and
			// SERIALNUMBER "123", the result reads "Firmado por A B" and "CI 123" on two lines.
			signature = sb.toString();
			// "_" in the template marks a line break
			signature = signature.replace("_", "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return signature;
	}
	
	/**
	 * Returns the corners in the order llx, lly, urx, ury, and only the x edges move. With x 36, y
	 * 36, width 200, height 50, padding 210 and two earlier signatures, both x edges shift by 420,
	 * giving 456, 36, 656, 86. With no earlier signatures the box sits exactly at x, y.
	 */
	private int[] getCoordenates(int signaturesCount, int width, int height, int padding, int x, int y) throws IOException {
		int[] coordenates = new int[4];
		int llx = x;
		int lly = y;
		int urx = llx + width;
		int ury = lly + height;
		
		// shift right for each existing signature so they do not overlap
		if (signaturesCount >= 1) {
			llx = llx + (padding * signaturesCount);
			urx = urx + (padding * signaturesCount);
		}
		
		coordenates[0] = llx;
		coordenates[1] = lly;
		coordenates[2] = urx;
		coordenates[3] = ury;
		return coordenates;
	}

	/**
	 * Splits the DN on commas. For each part it strips any known attribute prefix and stores the
	 * trimmed rest under that attribute's name. A later part with the same attribute overwrites an
	 * earlier one, and parts matching no listed prefix are ignored.
	 */
	private Map<String, String> getSignerData(String subjectDN){
		String[] subjectDNList = subjectDN.split(",");
		Map<String, String> data = new HashMap<String,String>();
		String content = "";
	    for (int j = 0; j < subjectDNList.length; j++) {
	    	int existCN = subjectDNList[j].indexOf("CN=");
	    	if(existCN != -1){
	    		content = subjectDNList[j].replaceAll("CN=", "");
	    		data.put("CN", content.trim());
	    	}
	    	int existGivenName = subjectDNList[j].indexOf("GIVENNAME=");
	    	if(existGivenName != -1){
	    		content = subjectDNList[j].replaceAll("GIVENNAME=", "");
	    		data.put("GIVENNAME", content.trim());
	    	}
	    	int existSurname = subjectDNList[j].indexOf("SURNAME=");
	    	if(existSurname != -1){
	    		content = subjectDNList[j].replaceAll("SURNAME=", "");
	    		data.put("SURNAME", content.trim());
	    	}
	    	int existCountry = subjectDNList[j].indexOf("C=");
	    	if(existCountry != -1){
	    		content = subjectDNList[j].replaceAll("C=", "");
	    		data.put("C", content.trim());
	    	}
	    	int existOrganizationalUnit = subjectDNList[j].indexOf("OU=");
	    	if(existOrganizationalUnit != -1){
	    		content = subjectDNList[j].replaceAll("OU=", "");
	    		data.put("OU", content.trim());
	    	}
	    	int existOrganization = subjectDNList[j].indexOf("O=");
	    	if(existOrganization != -1){
	    		content = subjectDNList[j].replaceAll("O=", "");
	    		data.put("O", content.trim());
	    	}
	    	int existSerialNumber = subjectDNList[j].indexOf("SERIALNUMBER=");
	    	if(existSerialNumber != -1){
	    		// SERIALNUMBER keeps only the document number. If the value has a space, the text
	    		// after the first space is used, so "CI 1234567" gives "1234567". Otherwise the
	    		// value is cut at its first digit, so "CI1234567" also gives "1234567".
	    		content = subjectDNList[j].replaceAll("SERIALNUMBER=", "").trim();
				int existSpace = content.indexOf(" ");
				if (existSpace != -1) {
					data.put("SERIALNUMBER", content.substring(existSpace+1).trim());	
				}else {
					
					int documentNumberPosition = getFirstDigit(content);
					data.put("SERIALNUMBER", content.substring(documentNumberPosition));
				}
				
	    	} 
		}
		return data;
	}
	
	/**
	 * Returns the index of the first ASCII digit 0 to 9 in content, or -1 when it has none; other
	 * Unicode digits are not counted.
	 */
	private int getFirstDigit(String content) {
		int position = -1;
		char[] characters = content.toCharArray();
		for (int i = 0; i < characters.length; i++) {
			char currentCharacter = characters[i];
			Boolean isDigit = currentCharacter >= '0' && currentCharacter <= '9';
			if(isDigit) {
				position = i;
				break;
			}
		}
		return position;
	}
}
