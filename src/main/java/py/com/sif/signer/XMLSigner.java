/*
 * Signs XML documents with XAdES-BES signatures using a key held on a PKCS#11 token. Each signing
 * path first builds a KeyingDataProvider: SIFUtils loads the token keystore and supplies the
 * library path, the PIN and default settings, while entries in the JVM-wide Security provider list
 * are removed and re-added. The XML is parsed into a DOM, signed in the enveloped, enveloping or
 * internally detached layout picked by a type string, and turned back into text. The byte-array
 * path also reads the signer's identity from the certificate subject and refuses to sign again for
 * a signer already recorded in the document.
 */
package py.com.sif.signer;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import py.com.sif.signer.entities.Signer;
import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.providers.DirectPasswordProvider;
import py.com.sif.signer.utils.SIFUtils;
import py.com.sif.signer.xml.XMLProcessor;
import py.com.sif.signer.xml.XMLType;
import py.com.sif.signer.xml.validator.XMLDocumentSignersValidator;
import py.com.sif.signer.xml.validator.XMLDocumentTagsValidator;

import sun.security.pkcs11.SunPKCS11;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.BasicSignatureOptions;
import xades4j.production.DataObjectReference;
import xades4j.production.EnvelopedXmlObject;
import xades4j.production.SignedDataObjects;
import xades4j.production.SigningCertificateMode;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSignatureResult;
import xades4j.production.XadesSigner;
import xades4j.production.XadesSigningProfile;
import xades4j.properties.DataObjectDesc;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SigningCertChainException;
import xades4j.providers.impl.KeyStoreKeyingDataProvider;
import xades4j.providers.impl.PKCS11KeyStoreKeyingDataProvider;
import xades4j.utils.DOMHelper;
import xades4j.utils.XadesProfileResolutionException;
import xades4j.verification.UnexpectedJCAException;

public class XMLSigner {

    /**
     * Shared instance, created on the first getInstance call and returned by every later call.
     */
    private static XMLSigner xmlSigner;
    /**
     * Accepted values for the signature type argument. They are compared with equals, so matching
     * is exact and case-sensitive; any other value makes the dispatch methods return null.
     */
    private static final String XML_ENVELOPING = "xmlEnveloping";
    private static final String XML_ENVELOPED = "xmlEnveloped";
    private static final String XML_DETACHED = "xmlDetached";

    public static XMLSigner getInstance() {
        if (xmlSigner == null) {
            xmlSigner = new XMLSigner();
        }
        return xmlSigner;
    }
    
    /**
     * Returns the CN of the first certificate in the signing chain. The subject DN is split on
     * commas, and every part containing "CN=" overwrites the result, so the last such part wins.
     * For example, "CN=Test User, O=Org" gives "Test User". The method returns an empty string if
     * the chain call throws, because those exceptions are only printed.
     */
    public static String getSignerName(String libraryPath) throws SIFException {
    	String signerName = "";
    	try {
    		KeyingDataProvider keyingProvider = getKeyingDataProvider(libraryPath);
    		if (null == keyingProvider) {
    			throw new SIFException(SIFError.WRONG_KEYSTORE);
    		}
    		List<X509Certificate> certificates = keyingProvider.getSigningCertificateChain();
	        for (X509Certificate certificate : certificates) {
	            String subjectDN = certificate.getSubjectDN().toString();
	            String[] subjectDNList = subjectDN.split(",");
	            String content = "";
	            for (int j = 0; j < subjectDNList.length; j++) {
	                int existCN = subjectDNList[j].indexOf("CN=");
	                if (existCN != -1) {
	                	content = subjectDNList[j].replaceAll("CN=", "");
	                	signerName = content.trim();
	                }
	            }
	            break; // the first certificate of the chain is the signer's
	        }
	    } catch (SigningCertChainException e) {
	        e.printStackTrace();
	    } catch (UnexpectedJCAException e) {
	        e.printStackTrace();
	    }
    	return signerName;
    }

    /**
     * Loads the keystore from the token library at fullLibraryPath and returns a PKCS#11 keying
     * provider registered under the name "SmartCard". It returns null when no keystore is found or
     * the PIN from SIFUtils is null or empty. The builder receives SIFUtils.getCurrentLibrary(),
     * not the argument, so the path that loaded the keystore is the one actually used.
     */
    private static KeyingDataProvider getKeyingDataProvider(String fullLibraryPath) throws SIFException {
        KeyingDataProvider keyingProvider = null;
        String providerName = "SmartCard";
        String password = "";
        String libraryPath = "";
        // Drops the provider SIFUtils registered earlier, so that loading the keystore again does
        // not clash with a stale registration.
        SunPKCS11 currentProvider = SIFUtils.getCurrentProvider();
        if (null != currentProvider) {
            Security.removeProvider(currentProvider.getName());
        }
        KeyStore keyStore = SIFUtils.getKeyStoreFromToken(fullLibraryPath);
        if (null != keyStore) {
            password = SIFUtils.getTokenPassword();
            libraryPath = SIFUtils.getCurrentLibrary();
            // Drops the provider that opened the keystore once the PIN and library have been read,
            // leaving the token free for the provider built below.
            Security.removeProvider(keyStore.getProvider().getName());
        }
        if (null != password && !password.isEmpty()) {
            try {
                // SunPKCS11 names its providers "SunPKCS11-" plus the configured name, so this
                // clears a SmartCard provider left over from a previous call before building a new
                // one.
                Security.removeProvider("SunPKCS11-" + providerName);
                keyingProvider = PKCS11KeyStoreKeyingDataProvider.builder(libraryPath,
                        new KeyStoreKeyingDataProvider.SigningCertificateSelector() {
                    @Override
                    public KeyStoreKeyingDataProvider.SigningCertificateSelector.Entry selectCertificate(List<KeyStoreKeyingDataProvider.SigningCertificateSelector.Entry> list) {
                        // Always picks the first certificate entry the keystore offers, without
                        // asking the user.
                        return list.get(0);
                    }

                }).providerName(providerName).storePassword(new DirectPasswordProvider(password)).fullChain(true).build();
                // An empty chain means the token yielded no usable certificate. The
                // IllegalArgumentException is not caught here, so it reaches the caller.
                if (keyingProvider.getSigningCertificateChain().isEmpty()) {
                    throw new IllegalArgumentException("Cannot initialize keystore");
                }
            } catch (SigningCertChainException e) {
                // Removes the provider by its plain name before turning the library exception into
                // a SECURITY_ERROR.
                if (null != providerName) {
                    Security.removeProvider(providerName);
                }
                e.printStackTrace();
                throw new SIFException(SIFError.SECURITY_ERROR);
            } catch (UnexpectedJCAException e) {
                if (null != providerName) {
                    Security.removeProvider(providerName);
                }
                e.printStackTrace();
                throw new SIFException(SIFError.SECURITY_ERROR);
            }

        }
        return keyingProvider;
    }

    /**
     * Builds a XAdES-BES signer from the library path configured in SIFUtils. The path may hold
     * several libraries separated by ';', for example "a.so;b.so". They are tried in order, and
     * the first one that yields a keying provider is used. Returns null when none does.
     */
    public static XadesSigner getSigner(String xmlFilePath) throws SIFException,
        XadesProfileResolutionException {
        String fullLibraryPath = SIFUtils.getLibraryPath();
        // indexOf > 0 means a string that starts with ';' is treated as a single path.
        Boolean multipleLibraries = fullLibraryPath.indexOf(";") > 0;
        KeyingDataProvider keyingProvider = null;
        if (multipleLibraries) {
            String[] libraryPaths = fullLibraryPath.split(";");
            for (int i = 0; i < libraryPaths.length; i++) {
                String libraryPath = libraryPaths[i];
                keyingProvider = getKeyingDataProvider(libraryPath);
                if (null != keyingProvider) {
                    break;
                }
            }
        } else {
            keyingProvider = getKeyingDataProvider(fullLibraryPath);
        }
        if (null != keyingProvider) {
            XadesSigningProfile profile = new XadesBesSigningProfile(keyingProvider);
            return profile.newSigner();
        }
        return null;
    }

    /**
     * Signs XML given as text and returns the signed XML as text. Any failure becomes a
     * SIFException: AccessControlException becomes NOT_SIGNED_XML, and XAdES4j or other exceptions
     * become SECURITY_ERROR. An unknown signatureType makes signXML return null, so
     * result.getSignature() throws a NullPointerException, which ends up as SECURITY_ERROR.
     */
    public String sign(String signatureType, String xmlDocument, String detachedRootTagName) throws SIFException {
        try {
            String libraryPath = SIFUtils.getLibraryPath();
            KeyingDataProvider keyingDataProvider = getKeyingDataProvider(libraryPath);
            // The signature carries the signing certificate and the public key in KeyInfo, but
            // KeyInfo itself is left out of the signed references.
            XadesSigningProfile xadesSigningProfile = new XadesBesSigningProfile(keyingDataProvider)
                    .withBasicSignatureOptions(new BasicSignatureOptions().includeSigningCertificate(SigningCertificateMode.SIGNING_CERTIFICATE).includePublicKey(true).signKeyInfo(false));
            XadesSigner signer = xadesSigningProfile.newSigner();
            XMLProcessor xmlProcessor = new XMLProcessor(xmlDocument, XMLType.XML_TEXT);
            Document document = xmlProcessor.getDocument();
            // Merges adjacent text nodes before the digest is computed over the DOM.
            document.normalize();
            XadesSignatureResult result = signXML(signer, document, detachedRootTagName, signatureType);
            // The result document replaces the processor's document, because detached signing may
            // have built a new document around the original root.
            xmlProcessor.setDocument(result.getSignature().getDocument());
            return xmlProcessor.documentToString();
        } catch (AccessControlException e) {
            e.printStackTrace();
            throw new SIFException(SIFError.NOT_SIGNED_XML);
        } catch (XAdES4jException xadesException) {
            xadesException.printStackTrace();
            throw new SIFException(SIFError.SECURITY_ERROR);
        } catch (Exception exception) {
            Logger.getLogger(XMLSigner.class.getName()).log(Level.SEVERE, null, exception);
            throw new SIFException(SIFError.SECURITY_ERROR);
        }

    }

    /**
     * Dispatches on the type string to one of the three layouts. rootNode is used only for the
     * detached layout. Returns null for any other type.
     */
    public XadesSignatureResult signXML(XadesSigner signer, Document document, String rootNode, String type) throws XAdES4jException, ParserConfigurationException, IOException {
        if (type.equals(XML_ENVELOPED)) {
            return signXAdesEnveloped(signer, document);
        } else if (type.equals(XML_ENVELOPING)) {
            return signXAdesEnveloping(signer, document);
        } else if (type.equals(XML_DETACHED)) {
            return signXAdESInternallyDetached(signer, document, rootNode);
        }
        return null;
    }

    /**
     * XADES BES ENVELOPED
     */
    public XadesSignatureResult signXAdesEnveloped(XadesSigner signer, Document document) throws XAdES4jException {
        // The empty URI refers to the whole document, and the enveloped transform excludes the
        // signature itself from the digest. The signature is appended under the root element.
        DataObjectDesc dataObjectDesc
                = new DataObjectReference("").withTransform(new EnvelopedSignatureTransform());

        SignedDataObjects dataObjects =
                new SignedDataObjects(new DataObjectDesc[]{dataObjectDesc});
        return signer.sign(dataObjects, document.getDocumentElement());
    }
    
    /**
    * XADES BES ENVELOPING
    */
    public XadesSignatureResult signXAdesEnveloping(XadesSigner signer, Document document) throws XAdES4jException {
        // Wraps the root element in a ds:Object inside the signature, with the given MIME type and
        // encoding, and passes the Document node as the parent for the signature.
        DataObjectDesc dataObjectDesc
            = new EnvelopedXmlObject(document.getDocumentElement(), "text/plain", "http://www.w3.org/2000/09/xmldsig#");

        SignedDataObjects dataObjs = new SignedDataObjects(new DataObjectDesc[] { dataObjectDesc });
        return signer.sign(dataObjs, document);
    }

    /**
     * Signs one element by Id reference. If no element named rootNode exists anywhere in the
     * document, a new document is built whose root is rootNode, with a deep copy of the old root
     * as its child. For example, an Invoice root with rootNode "Root" becomes Root containing
     * Invoice with Id "Invoice"; the reference is "#Invoice" and the signature goes under Root.
     */
    public XadesSignatureResult signXAdESInternallyDetached(XadesSigner signer, Document document, String rootNode)
            throws XAdES4jException, ParserConfigurationException, IOException {

        Element element = document.getDocumentElement();
        String tagNameId = null;
        // getElementsByTagName searches the whole tree, so a rootNode name found at any depth
        // selects the else branch.
        if (document.getElementsByTagName(rootNode).getLength() == 0) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Node oldRoot = document.getDocumentElement();
            Document newDocument = builder.newDocument();
            Element newRoot = newDocument.createElement(rootNode);
            newDocument.appendChild(newRoot);
            // importNode is needed because a node cannot be appended to a document other than the
            // one that owns it.
            newRoot.appendChild(newDocument.importNode(oldRoot, true));
            element = newRoot;
            document = newDocument;
            Element firstChildElement = DOMHelper.getFirstChildElement(document.getFirstChild());

            // The old lowercase id is removed and replaced by an Id equal to the tag name, so that
            // the "#" + tag name reference below can resolve.
            firstChildElement.removeAttribute("id");
            DOMHelper.setIdAsXmlId(firstChildElement, firstChildElement.getTagName());
            // Marks Id as a DOM ID attribute; without this the fragment reference cannot be
            // resolved.
            DOMHelper.useIdAsXmlId(firstChildElement);
            tagNameId = firstChildElement.getTagName();
        } else {
            // In this branch no Id is written, so the reference resolves only if the first child
            // element of the root already has an Id equal to its tag name.
            Element firstChildElement = DOMHelper.getFirstChildElement(document.getFirstChild());
            DOMHelper.useIdAsXmlId(firstChildElement);
            tagNameId = firstChildElement.getTagName();
        }

        SignedDataObjects objs = new SignedDataObjects(new DataObjectDesc[]{
            new DataObjectReference("#" + tagNameId)
            .withTransform(new EnvelopedSignatureTransform())
        });

        return signer.sign(objs, element);
    }

    /**
     * Signs XML given as bytes, but only when the certificate holder has not already signed it. If
     * the tags validator reports NO_ERROR, the signers validator must also report NO_ERROR and
     * list at least one signer, and none of them may match the certificate. Otherwise mustSign
     * stays false and SIGNATURE_ALREADY_USED is thrown. When the tags validator reports any other
     * value, signing goes ahead directly.
     */
    public String sign(String signatureType, byte[] document)
            throws ParserConfigurationException, SAXException, IOException, SIFException, XAdES4jException {
        String libraryPath = SIFUtils.getLibraryPath();
        KeyingDataProvider keyingDataProvider = getKeyingDataProvider(libraryPath);
        if (null == keyingDataProvider) {
            throw new SIFException(SIFError.WRONG_KEYSTORE);
        }
        XadesSigningProfile xadesSigningProfile = new XadesBesSigningProfile(keyingDataProvider);
        BasicSignatureOptions basicSignatureOptions = new BasicSignatureOptions().includeSigningCertificate(SigningCertificateMode.SIGNING_CERTIFICATE).includePublicKey(true).signKeyInfo(false);
        Document documentXml = SIFUtils.getDocumentFromByteArray(document);
        // The options are applied through the profile before newSigner is called below, so they
        // reach the signer.
        xadesSigningProfile.withBasicSignatureOptions(basicSignatureOptions);
        //Validamos que no exista otra firma en los nodos del XML
        Boolean mustSign = Boolean.FALSE;
        String[] signatureTag = {"ds:Signature"};
        XMLDocumentTagsValidator tagsValidator = new XMLDocumentTagsValidator(documentXml, signatureTag);
        if (SIFError.NO_ERROR.equals(tagsValidator.isValid())) {
            //Validamos que no exista ninguna firma electronica previa relacionada con el CI, Numero de documento del Signatario
            XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator(documentXml);
            SIFError isValid = validator.isValid();
            if (SIFError.NO_ERROR.equals(isValid)) {
                Signer[] signers = validator.getSigners();
                for (int i = 0; i < signers.length; i++) {
                    String signedDocumentType = "";
                    String signedDocumentNumber = "";
                    String documentType = signers[i].getDocumentType();
                    String documentNumber = signers[i].getDocumentNumber();
                    // The chain does not depend on the signer, so each pass parses the same first
                    // certificate again.
                    List<X509Certificate> certificates = keyingDataProvider.getSigningCertificateChain();
                    for (X509Certificate certificate : certificates) {
                        String subjectDN = certificate.getSubjectDN().toString();
                        String[] subjectDNList = subjectDN.split(",");
                        for (int j = 0; j < subjectDNList.length; j++) {
                            // Uses only the first DN part containing "SERIALNUMBER=". "CI 1234567"
                            // splits at the space into type "CI" and number "1234567". "CI1234567"
                            // splits at the first digit (index 2) into the same values.
                            int existSerialNumber = subjectDNList[j].indexOf("SERIALNUMBER=");
                            if (existSerialNumber != -1) {
                                String content = subjectDNList[j].replaceAll("SERIALNUMBER=", "").trim();
                                int existSpace = content.indexOf(" ");
                                if (existSpace != -1) {
                                    signedDocumentType = content.substring(0, existSpace).trim();
                                    signedDocumentNumber = content.substring(existSpace + 1).trim();
                                } else {
                                    // If the value has no digit, getFirstDigit returns -1 and
                                    // substring throws StringIndexOutOfBoundsException.
                                    int documentNumberPosition = getFirstDigit(content);
                                    signedDocumentType = content.substring(0, documentNumberPosition);
                                    signedDocumentNumber = content.substring(documentNumberPosition);
                                }
                                break;
                            }
                        }
                        break; // the first certificate of the chain is the signer's
                    }
                    // A match stops the loop with mustSign false. A mismatch sets it true, so the
                    // final value reflects the last signer checked when none matches.
                    if (signedDocumentType.equals(documentType) && signedDocumentNumber.equals(documentNumber)) {
                        mustSign = Boolean.FALSE;
                        break; // this signer already signed the document
                    } else {
                        mustSign = Boolean.TRUE;
                    }
                }
            }
        } else {
            mustSign = Boolean.TRUE;
        }
        if (mustSign) {
            // The wrapping root name for the detached layout comes from the SIFUtils defaults.
            String rootNode = SIFUtils.getDefaultValue("rootNode");
            XadesSigner signer = xadesSigningProfile.newSigner();
            XadesSignatureResult result = sign(signer, documentXml, signatureType, rootNode);
            return SIFUtils.convertDocumentToString(result.getSignature().getDocument());
        }
        throw new SIFException(SIFError.SIGNATURE_ALREADY_USED);

    }

    /**
     * Returns the index of the first ASCII digit '0' to '9' in content, or -1 if there is none or
     * content is empty.
     */
    private int getFirstDigit(String content) {
        int position = -1;
        char[] characters = content.toCharArray();
        for (int i = 0; i < characters.length; i++) {
            char currentCharacter = characters[i];
            Boolean isDigit = currentCharacter >= '0' && currentCharacter <= '9';
            if (isDigit) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Performs the same three layouts as signXML and its helpers, with the same null return for an
     * unknown type. The caller then dereferences the result, so an unknown type surfaces as a
     * NullPointerException.
     */
    private XadesSignatureResult sign(XadesSigner signer, Document document, String signatureType, String rootNode)
            throws XAdES4jException, ParserConfigurationException {
        if (signatureType.equals(XMLSigner.XML_ENVELOPING)) {
            DataObjectDesc dataObjectDesc = new EnvelopedXmlObject(document.getDocumentElement(),
                    "text/plain", "http://www.w3.org/2000/09/xmldsig#");
            SignedDataObjects dataObjs = new SignedDataObjects(new DataObjectDesc[]{dataObjectDesc});
            return signer.sign(dataObjs, document);

        } else if (signatureType.equals(XMLSigner.XML_ENVELOPED)) {
            DataObjectDesc dataObjectDesc = new DataObjectReference("")
                    .withTransform(new EnvelopedSignatureTransform());
            SignedDataObjects signedDataObjects = new SignedDataObjects(new DataObjectDesc[]{dataObjectDesc});
            return signer.sign(signedDataObjects, document.getDocumentElement());

        } else if (signatureType.equals(XMLSigner.XML_DETACHED)) {
            Element element = document.getDocumentElement();
            String tagNameId = null;
            // Builds the same wrapper and Id as signXAdESInternallyDetached, for a rootNode that
            // is absent anywhere in the tree.
            if (document.getElementsByTagName(rootNode).getLength() == 0) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Node oldRoot = document.getDocumentElement();
                Document newDocument = builder.newDocument();
                Element newRoot = newDocument.createElement(rootNode);
                newDocument.appendChild(newRoot);
                newRoot.appendChild(newDocument.importNode(oldRoot, true));
                element = newRoot;
                document = newDocument;
                Element firstChildElement = DOMHelper.getFirstChildElement(document.getFirstChild());

                firstChildElement.removeAttribute("id");
                DOMHelper.setIdAsXmlId(firstChildElement, firstChildElement.getTagName());
                DOMHelper.useIdAsXmlId(firstChildElement);
                tagNameId = firstChildElement.getTagName();
            } else {
                Element firstChildElement = DOMHelper.getFirstChildElement(document.getFirstChild());
                DOMHelper.useIdAsXmlId(firstChildElement);
                tagNameId = firstChildElement.getTagName();
            }
            SignedDataObjects signedDataObjects = new SignedDataObjects(new DataObjectDesc[]{
                new DataObjectReference("#" + tagNameId).withTransform(new EnvelopedSignatureTransform())
            });
            return signer.sign(signedDataObjects, element);
        }
        return null;
    }
}
