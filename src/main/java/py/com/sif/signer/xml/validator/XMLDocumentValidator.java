/*
 * Base for validators that check an XML document and report a SIFError from isValid. The document
 * is either passed in directly or parsed on the first getDocument call through XMLProcessor from
 * the stored string and type, then cached.
 */
package py.com.sif.signer.xml.validator;

import org.w3c.dom.Document;

import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.xml.XMLProcessor;
import py.com.sif.signer.xml.XMLType;

public abstract class XMLDocumentValidator {
	
	private String xmlDocument;
	
	private XMLType xmlType;
	
	private Document document = null;
	
	/**
	 * Once a non-null Document is held it is reused, and a Document given to the constructor is
	 * returned as it is.
	 */
	public Document getDocument() throws SIFException {
		if(null == document) {
			XMLProcessor xmlProcessor = new XMLProcessor(xmlDocument, xmlType);
			document = xmlProcessor.getDocument();
		}
		return document;
	}

	public abstract SIFError isValid() throws SIFException;
	
	public XMLDocumentValidator(Document document) {
		this.document = document;
	}
	
	public XMLDocumentValidator(String xmlDocument, XMLType xmlType) {
		this.xmlDocument = xmlDocument;
		this.xmlType = xmlType;
	}
	
}
