/*
 * Extracts signer details from the X.509 certificates embedded in an XML document and checks each
 * one's expiry and, where its issuer is a configured authority, its status on a downloaded
 * revocation list. isValid finds the certificate elements through getX509CertificatesList, wraps
 * each element's text in PEM markers and parses it. It then fills one Signer per certificate from
 * the subject alternative names, the subject DN and the issuer DN. Authorities come from
 * SIF_HOME/authorities.properties, which is read again for every certificate, and the matching
 * authority's CRL is fetched from its URL. The signers array is filled only by a run of isValid
 * that finds certificates, so getSigners returns null before that.
 */
package py.com.sif.signer.xml.validator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import py.com.sif.signer.entities.CertificateServiceProvider;
import py.com.sif.signer.entities.Signer;
import py.com.sif.signer.entities.SignerAuthority;
import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.utils.SIFUtils;
import py.com.sif.signer.xml.XMLType;

public class XMLDocumentSignersValidator extends XMLDocumentValidator {
	private static final Logger log = LoggerFactory.getLogger(XMLDocumentSignersValidator.class);

	/**
	 * One entry per certificate element, in document order; it stays null until isValid runs and
	 * finds at least one certificate.
	 */
	private Signer[] signers;
	
	public XMLDocumentSignersValidator(Document document) {
		super(document);
	}

	public XMLDocumentSignersValidator(String xmlDocument, XMLType xmlType) {
		super(xmlDocument, xmlType);
	}

	public Signer[] getSigners() {
		return signers;
	}

	/**
	 * Returns the index of the first ASCII digit in content, or -1 when there is none; for
	 * "CI1234567" it returns 2.
	 */
	private int getFirstDigit(String content) {
		int position = -1;
		char[] characters = content.toCharArray();
		for(int i = 0; i < characters.length; i++) {
			char currentCharacter = characters[i];
			Boolean isDigit = currentCharacter >= '0' && currentCharacter <= '9';
			if(isDigit) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	@Override
	public SIFError isValid() throws SIFException {
		SIFError sifError = SIFError.NO_ERROR;
		
		// Only elements of the first configured tag name that occurs in the document are used.
		NodeList x509CertificatesList = getX509CertificatesList();
		
		int totalCertificates = x509CertificatesList.getLength();
		// With no certificate elements the method returns DATA_INTEGRITY_ERROR instead of
		// throwing, and signers keeps its previous value.
		if(totalCertificates > 0) {
			signers = new Signer[totalCertificates]; 
			for (int i = 0; i < totalCertificates; i++) {
				Element certificateElement = (Element) x509CertificatesList.item(i);
				// The element holds only the encoded certificate body, so the PEM header and
				// footer are added for CertificateFactory to read it as text.
				String certificateText = "-----BEGIN CERTIFICATE-----\n" + certificateElement.getTextContent() + "-----END CERTIFICATE-----";
				InputStream certificateTextInputStream = new ByteArrayInputStream(certificateText.getBytes());

				CertificateFactory certificateFactory = createCertificateFactory(certificateTextInputStream);

				try {
					certificateFactory = CertificateFactory.getInstance("X.509");
				} catch (CertificateException e) {
					log.error("ALPHA ERROR " + e.getMessage());
					throw new SIFException(SIFError.CANNOT_ACCESS_CERTIFICATE_FACTORY);
				}

				// A body that does not parse throws SIFException WRONG_CERTIFICATE, which ends the
				// whole run, so no later certificate is processed.
				X509Certificate certificate = generateCertificate(certificateFactory, certificateTextInputStream);
				
				signers[i] = new Signer();
				
				try {
					// Each SAN entry is a list of an Integer type tag followed by its value; the
					// flag records that the previous item was tag 4, so the next item is read as
					// the directoryName string.
					if(null != certificate.getSubjectAlternativeNames()) {
						Iterator<List<?>> sanIterator = certificate.getSubjectAlternativeNames().iterator();
						while(sanIterator.hasNext()) {
							Boolean isDirectoryName = Boolean.FALSE;
							List<?> elements = sanIterator.next();
							Iterator<?> iterator = elements.iterator();
							for(; iterator.hasNext();) { 
								Integer index = -1;
								Object sanObject = iterator.next();
								try {
									index = (Integer)sanObject;
								} catch(ClassCastException exception) {
									// the value following a type tag is not an Integer
								}								
								// type 4 marks a directoryName entry; its value follows
								if(4 == index) {
									isDirectoryName = Boolean.TRUE;
									continue;
								}
								else {
									if(isDirectoryName) {
										isDirectoryName = Boolean.FALSE;
										// The directoryName value is one string such as "O=X OU=Y
										// SerialNumber=Z T=W"; if there are several such entries,
										// the last one's fields are kept.
										String content = (String)sanObject;
										Map<String, String> directoryName = getDirectoryNameFields(content);
										String sanOrganization = directoryName.get("O=");
										String sanOrganizationalUnit = directoryName.get("OU=");
										String sanDocumentNumber = directoryName.get("SerialNumber=");
										String sanPosition = directoryName.get("T=");

										signers[i].setSanOrganization(sanOrganization);
										signers[i].setSanOrganizationalUnit(sanOrganizationalUnit);
										signers[i].setSanSerialNumber(sanDocumentNumber);
										signers[i].setSanPosition(sanPosition);
									}
								}
							}
						}
					}
				} catch (CertificateParsingException e) {
					// A SAN parsing failure is only printed, so the signer has no SAN fields and
					// processing goes on.
					e.printStackTrace();
				}

				signers[i].setFromDate(certificate.getNotBefore().toString());
				signers[i].setToDate(certificate.getNotAfter().toString());

				Date notAfterDate = certificate.getNotAfter();
				Date today = new Date();
				// compareTo returns -1 only when notAfter is earlier than now, so valid means the
				// end date has not passed; notBefore is not consulted.
				boolean isNotValid = notAfterDate.compareTo(today) == -1;
				signers[i].setValid(!isNotValid);

				String subjectDN = certificate.getSubjectDN().toString();
				// Each comma-separated part is matched by substring, so one part can set several
				// fields; "SERIALNUMBER=CI 1234567" gives document type "CI" and number "1234567".
				String[] subjectDNList = subjectDN.split(",");
				String content = "";
				String commonName = "";
				for (int j = 0; j < subjectDNList.length; j++) {
					int existCN = subjectDNList[j].indexOf("CN=");
					if (existCN != -1) {
						content = subjectDNList[j].replaceAll("CN=", "");
						commonName = content.trim();
					}
					int existGivenName = subjectDNList[j].indexOf("GIVENNAME=");
					if (existGivenName != -1) {
						content = subjectDNList[j].replaceAll("GIVENNAME=", "");
						signers[i].setGivenName(content.trim());
					}
					int existSurname = subjectDNList[j].indexOf("SURNAME=");
					if (existSurname != -1) {
						content = subjectDNList[j].replaceAll("SURNAME=", "");
						signers[i].setSurname(content.trim());
					}
					int existCountry = subjectDNList[j].indexOf("C=");
					if (existCountry != -1) {
						content = subjectDNList[j].replaceAll("C=", "");
						signers[i].setCountry(content.trim());
					}
					int existOrganizationalUnit = subjectDNList[j].indexOf("OU=");
					if (existOrganizationalUnit != -1) {
						content = subjectDNList[j].replaceAll("OU=", "");
						signers[i].setPersonType(content.trim());
					}
					
					int existSerialNumber = subjectDNList[j].indexOf("SERIALNUMBER=");
					if (existSerialNumber != -1) {
						content = subjectDNList[j].replaceAll("SERIALNUMBER=", "").trim();

						int existSpace = content.indexOf(" ");
						if (existSpace != -1) {
							signers[i].setDocumentType(content.substring(0, existSpace).trim());
							signers[i].setDocumentNumber(content.substring(existSpace + 1).trim());
						}
						else {
							// Without a space, the type is the text before the first digit:
							// "CI1234567" gives "CI" and "1234567".
							int documentNumberPosition = this.getFirstDigit(content);
							signers[i].setDocumentType(content.substring(0, documentNumberPosition));
							signers[i].setDocumentNumber(content.substring(documentNumberPosition));
						}
					}
				} // for
				
				// Only an empty given name falls back to the CN; a null one stays null, because
				// equalsIgnoreCase(null) is false.
				if("".equalsIgnoreCase(signers[i].getGivenName())) {
						signers[i].setGivenName(commonName);	
				}
				

				String issuer = certificate.getIssuerDN().toString();

				subjectDNList = null;
				// The issuer DN is split the same way, with quotes also removed from values; its
				// SERIALNUMBER is stored only when it contains a space.
				subjectDNList = issuer.split(",");

				content = "";
				for (int k = 0; k < subjectDNList.length; k++) {
					int existCountry = subjectDNList[k].indexOf("C=");
					if (existCountry != -1) {
						content = subjectDNList[k].replaceAll("C=", "").replaceAll("\"", "");
						signers[i].setCaCountry(content.trim());
					}
					int existCommonName = subjectDNList[k].indexOf("CN=");
					if (existCommonName != -1) {
						content = subjectDNList[k].replaceAll("CN=", "").replaceAll("\"", "");
						signers[i].setCaName(content.trim());
					}
					int existSerialNumber = subjectDNList[k].indexOf("SERIALNUMBER=");
					if (existSerialNumber != -1) {
						content = subjectDNList[k].replaceAll("SERIALNUMBER=", "")
							.replaceAll("\"", "")
							.trim();
						int existSpace = content.indexOf(" ");
						if(existSpace != -1) {
							signers[i].setCaDocumentType(content.substring(0, existSpace).trim());
							signers[i].setCaDocument(content.substring(existSpace + 1).trim());
						}
					}
				}

				CertificateServiceProvider csp = new CertificateServiceProvider();
				// The authority list is loaded again for each certificate and indexed from 0 to
				// authoritiesCount - 1 under the keys authorityName[n], authorityCommonName[n] and
				// authorityCRLAddress[n].
				Properties authoritiesAsProperties = getAuthorities();

				// A missing or non-numeric authoritiesCount makes Integer.parseInt throw
				// NumberFormatException.
				int authoritiesCount = Integer.parseInt(authoritiesAsProperties.getProperty("authoritiesCount"));
				SignerAuthority[] authorities = new SignerAuthority[authoritiesCount];
				for (int a = 0; a < authoritiesCount; a++) {
					SignerAuthority signerAuthority = new SignerAuthority();
					String nameProperty = authoritiesAsProperties.getProperty("authorityName["+a+"]");
					signerAuthority.setName(nameProperty);

					String commonNameProperty = authoritiesAsProperties.getProperty("authorityCommonName["+a+"]");
					signerAuthority.setCommonName(commonNameProperty);

					String crlAddressProperty = authoritiesAsProperties.getProperty("authorityCRLAddress["+a+"]");
					signerAuthority.setUrl(crlAddressProperty);

					authorities[a] = signerAuthority;
				}

				csp.setAuthorities(authorities);

				if (authoritiesCount > 0) {
					Boolean existsAuthority = Boolean.FALSE;
					for (int k = 0; k < authoritiesCount; k++) {
						// The issuer CN is compared exactly with each configured common name; the
						// first match decides the revocation check and marks the CA as known
						// through CaMIC.
						if (signers[i].getCaName().equals(csp.getAuthorities()[k].getCommonName())) {
							// getCRL throws rather than returning null when the list cannot be
							// fetched or parsed, so a download failure aborts isValid.
							X509CRL crl = getCRL(csp.getAuthorities()[k].getUrl());
							if(null != crl) {
								signers[i].setVerifiedRevoked(true);
								signers[i].setRevoked(false);
								if(crl.isRevoked(certificate)) {
									signers[i].setRevoked(true);
								}
							}
							else {
								signers[i].setVerifiedRevoked(Boolean.FALSE);
							}
							existsAuthority = Boolean.TRUE;
							break;
						}
					}
					if(existsAuthority) {
						signers[i].setCaMIC(true);
					}
					else {
						signers[i].setCaMIC(false);
					}
				}
				else {
					// With no configured authorities, revocation is recorded as not checked and
					// not revoked, and CaMIC is left unset.
					signers[i].setVerifiedRevoked(false);
					signers[i].setRevoked(false);
				}
			} // for
		}
		else {
			log.error("ALPHA ERROR NO CERTIFICATES");
			sifError = SIFError.DATA_INTEGRITY_ERROR;
		}
		
		return sifError;
	}

	/**
	 * Downloads and parses the CRL at crlAddress; any URL, stream or parsing failure becomes
	 * SIFException CANNOT_PROVE_CERTIFICATE_REVOCATION.
	 */
	private X509CRL getCRL(String crlAddress) throws SIFException {
		X509CRL crl = null;

		try {
			URL url = new URL(crlAddress);
			InputStream crlInputStream = url.openStream();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			crl = (X509CRL) cf.generateCRL(crlInputStream);
			crlInputStream.close();
			return crl;
		} catch (MalformedURLException e) {
			log.error("SIF ERROR " + SIFError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
			throw new SIFException(SIFError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
		} catch (CertificateException e) {
			log.error("SIF ERROR " + SIFError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
			throw new SIFException(SIFError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
		} catch (CRLException e) {
			log.error("SIF ERROR " + SIFError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
			throw new SIFException(SIFError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
		} catch (IOException e) {
			log.error("SIF ERROR " + SIFError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
			throw new SIFException(SIFError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
		}
	}

	private CertificateFactory createCertificateFactory(InputStream certificateTextInputStream) throws SIFException {
		try {
			return CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			log.error("SIF ERROR " + SIFError.CANNOT_ACCESS_CERTIFICATE_FACTORY);
			throw new SIFException(SIFError.CANNOT_ACCESS_CERTIFICATE_FACTORY);
		}
	}

	/**
	 * Reads one certificate from the stream; a parse failure becomes SIFException
	 * WRONG_CERTIFICATE.
	 */
	private X509Certificate generateCertificate(CertificateFactory certificateFactory, InputStream certificateTextInputStream) throws SIFException {
		try {
			return (X509Certificate) certificateFactory.generateCertificate(certificateTextInputStream);
		} catch (CertificateException e) {
			log.error("SIF ERROR " + SIFError.WRONG_CERTIFICATE);
			throw new SIFException(SIFError.WRONG_CERTIFICATE);
		}
	}
	
	/**
	 * Tags are searched from the last expected one back to the first, and after each hit the
	 * string is cut before that tag, so each value runs up to where the following tag began. For
	 * "O=X OU=Y SerialNumber=Z T=W", T= gives "W" and leaves "O=X OU=Y SerialNumber=Z", then the
	 * next tags give "Z", "Y" and "X". A missing tag maps to an empty string.
	 */
	private Map<String, String> getDirectoryNameFields(String content) {
		String[] tags = {"T=", "SerialNumber=", "OU=", "O="};
		Map<String, String> fields = new HashMap<String, String>();
		for(int i = 0; i < tags.length; i++) {
			int positionTag = content.indexOf(tags[i]);
			if(positionTag == -1) {
				fields.put(tags[i], "");
				continue;
			}
			String field = content.substring(positionTag + tags[i].length()).trim();
			fields.put(tags[i], field);
			System.out.println("FIELD: " + field);
			content = content.substring(0, positionTag).trim();
		}
		return fields;
	}

 	/**
 	 * Loads authorities.properties from the directory named by the SIF_HOME environment variable;
 	 * a missing or unreadable file is logged and the method returns null.
 	 */
 	private Properties getAuthorities() {
		Properties properties = new Properties();
		Map<String, String> env = System.getenv();
		String sifHome = env.get("SIF_HOME");
		String propertiesFileName = sifHome + File.separator + "authorities.properties";
		try {
			properties.load(new FileInputStream(propertiesFileName));
		} catch (FileNotFoundException e) {
			log.error("SIF ERROR " + e.getMessage());
			properties = null;
		} catch (IOException e) {
			log.error("SIF ERROR " + e.getMessage());
			properties = null;
		}
		return properties;
	}

	/**
	 * certificateTags is a comma-separated list of element names tried in order; the first name
	 * with at least one element wins, and otherwise the empty list for the last name is returned.
	 */
	private NodeList getX509CertificatesList() throws SIFException {
		NodeList certificatesList = null;
		
		String certificateTagsStr = SIFUtils.getDefaultValue("certificateTags");
		String[] certificateTags = certificateTagsStr.split(",");
		for(int i = 0; i < certificateTags.length; i++) {
			certificatesList = super.getDocument().getElementsByTagName(certificateTags[i]);
			if(certificatesList.getLength() > 0) {
				break;
			}
		}
		
		return certificatesList;
	}
	
}
