/*
 * Checks that each required element name occurs at least once in the document. It returns
 * WRONG_XML_FORMAT when any name is absent, and NO_ERROR otherwise, including when the tag array
 * is null or empty.
 */
package py.com.sif.signer.xml.validator;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.xml.XMLType;

public class XMLDocumentTagsValidator extends XMLDocumentValidator {
	
	private String[] tags;
	
	public XMLDocumentTagsValidator(Document document, String[] tags) {
		super(document);
		this.tags = tags;
	}
	
	public XMLDocumentTagsValidator(String xmlDocument, XMLType xmlType, String[] tags) {
		super(xmlDocument, xmlType);
		this.tags = tags;
	}
	
	@Override
	public SIFError isValid() throws SIFException {
		SIFError sifError = SIFError.NO_ERROR;
		
		Document document = super.getDocument();
		
		if(tags != null) {
			int tagsCount = tags.length;
			if(tagsCount > 0) {
				// The loop keeps going after a missing tag, but the result is the same single
				// error code.
				for(int i = 0; i < tagsCount; i++) {
					String tagName = tags[i];
					NodeList nodeList = document.getElementsByTagName(tagName);
					if(nodeList.getLength() <= 0) {
						sifError = SIFError.WRONG_XML_FORMAT;
					}
				}
			}
		}
		
		return sifError;
	}

}
