/*
 * Parses XML, from text or from a file path, into a DOM Document and answers XPath and tag queries
 * against it. The string constructors store the source and its XMLType, then call getDocument,
 * which parses once and caches the result in the document field. getContent, getContentArray,
 * getTagValue and documentToString all read that cached Document, and setDocument replaces it.
 * Each parse first goes through disableExternalEntities. Failures are logged and rethrown as
 * SIFException with a SIFError code, except in getNodes, which only logs and returns what it has
 * collected.
 */
package py.com.sif.signer.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;

public class XMLProcessor {

    private static final Logger log
            = LoggerFactory.getLogger(XMLProcessor.class);

    /**
     * Source given to the string constructors: a file path when xmlType is XML_FILE, otherwise the
     * XML text itself. It stays null with the Document constructor.
     */
    private String xmlDocument;

    /**
     * XMLType has no equals override, so only the XML_FILE constant instance itself selects file
     * parsing.
     */
    private XMLType xmlType;
    private Document document;

    /**
     * Wraps an already parsed Document and leaves xmlDocument and xmlType null; getDocument then
     * returns this document without parsing.
     */
    public XMLProcessor(Document document) throws SIFException {
        this.document = document;
    }

    /**
     * Parses eagerly with namespace awareness on, so a malformed source fails here rather than at
     * the first query.
     */
    public XMLProcessor(String xmlDocument, XMLType xmlType) throws SIFException {
        this.xmlDocument = xmlDocument;
        this.xmlType = xmlType;
        this.document = getDocument();
    }

    public XMLProcessor(String xmlDocument, XMLType xmlType,
            Boolean isNamespaceAware) throws SIFException {
        this.xmlDocument = xmlDocument;
        this.xmlType = xmlType;
        // The document field is still null at this point, so the flag always takes effect here.
        this.document = getDocument(isNamespaceAware);
    }

    /**
     * Replaces the Document used by all later queries; the stored source string is not reparsed.
     */
    public void setDocument(Document document) {
        this.document = document;
    }

    public String getContent(String expression) throws SIFException {
        String content = null;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();

        try {
            // The STRING result is the string value of the first matching node in document order,
            // or an empty string when nothing matches. For example, /a/b on
            // <a><b>x</b><b>y</b></a> yields x.
            XPathExpression expr = xpath.compile(expression);
            content = (String) expr.evaluate(document, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            log.error("ALPHA ERROR " + e.getMessage());
            // Both a bad expression and a failed evaluation are reported as WRONG_XML_FORMAT.
            throw new SIFException(SIFError.WRONG_XML_FORMAT);
        }
        return content;
    }

    public String[] getContentArray(String expression) throws SIFException {
        String[] contents = null;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        List<String> tagNames = new ArrayList<String>();
        try {
            XPathExpression expr = xpath.compile(expression);
            NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); i++) {
                Node elementNode = nodes.item(i);
                if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
                    tagNames.add(elementNode.getNodeName());
                }
            }
            // The array is sized to the element count after filtering, so on success the result is
            // an array, possibly empty, and not null.
            contents = new String[tagNames.size()];
            int i = 0;
            for (String tagName : tagNames) {
                contents[i++] = tagName;
            }
        } catch (XPathExpressionException e) {
            log.error("ALPHA ERROR " + e.getMessage());
            throw new SIFException(SIFError.WRONG_XML_FORMAT);
        }
        return contents;
    }

    public Document getDocument() throws SIFException {
        return getDocument(Boolean.TRUE);
    }

    /**
     * El parametro determina si el documento se crea teniendo en cuenta
     * el espacio de nombres
     */
    public Document getDocument(Boolean isNamespaceAware) throws SIFException {

        // Parsing happens only on the first call; after that the cached Document is returned and
        // isNamespaceAware is ignored.
        if (null == document) {
            // Any xmlType other than the XML_FILE instance, including XML_TEXT, makes xmlDocument
            // be parsed as literal XML.
            if (xmlType.equals(XMLType.XML_FILE)) {
                document = createDocumentFromFile(xmlDocument, isNamespaceAware);
            } else {
                document = createDocumentFromText(xmlDocument, isNamespaceAware);
            }
        }

        return document;
    }

    /**
     * Impide la resolucion de entidades y DTD externos al parsear
     */
    public static void disableExternalEntities(DocumentBuilderFactory dbf) throws ParserConfigurationException {
        // setFeature throws ParserConfigurationException when the underlying parser does not
        // recognise a feature name, and each caller turns that into its own error.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entity references stay as reference nodes instead of being replaced by their text.
        dbf.setExpandEntityReferences(false);
    }

    private Document createDocumentFromText(String xmlText, Boolean isNamespaceAware) throws SIFException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(isNamespaceAware);

        DocumentBuilder builder;
        try {
            // This has to run before newDocumentBuilder, because the builder takes its settings
            // from the factory when it is created.
            disableExternalEntities(dbf);
            builder = dbf.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xmlText)));
        } catch (Exception e) {
            log.error("ALPHA ERROR " + e.getMessage());
        }

        // Any failure, from parser setup to malformed text, ends in this single WRONG_XML_FORMAT,
        // so callers cannot tell the two apart.
        throw new SIFException(SIFError.WRONG_XML_FORMAT);

    }

    private Document createDocumentFromFile(String xmlFileName, Boolean isNamespaceAware) throws SIFException {
        Document document = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory
                .newInstance();
        dbf.setNamespaceAware(isNamespaceAware);
        try {
            disableExternalEntities(dbf);
            File file = new File(xmlFileName);
            // Because the parser is given a character stream, it reads the file's bytes as
            // ISO-8859-1 whatever encoding the XML declaration names.
            document = dbf.newDocumentBuilder().parse(new InputSource(
                    new InputStreamReader(new FileInputStream(file),
                            "ISO-8859-1")));

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this more specific catch has
            // to come before the IOException one to map a missing file to FILE_NOT_FOUND.
            log.error("ALPHA ERROR " + e.getMessage());
            throw new SIFException(SIFError.FILE_NOT_FOUND);
        } catch (SAXException e) {
            log.error("ALPHA ERROR " + e.getMessage());
            throw new SIFException(SIFError.SAX_EXCEPTION);
        } catch (IOException e) {
            log.error("ALPHA ERROR " + e.getMessage());
            throw new SIFException(SIFError.IO_EXCEPTION);
        } catch (ParserConfigurationException e) {
            log.error("ALPHA ERROR " + e.getMessage());
            throw new SIFException(SIFError.PARSE_EXCEPTION);
        }
        return document;
    }

    public String documentToString() throws SIFException {
        // With no Document there is nothing to serialise, and this is reported as a data integrity
        // error rather than by returning null.
        if (null != document) {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer;
            try {
                // A Transformer created without a stylesheet copies the DOM unchanged into the
                // writer, giving the whole document as one string.
                transformer = tf.newTransformer();
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(document), new StreamResult(writer));
                return writer.getBuffer().toString();
            } catch (TransformerConfigurationException e) {
                log.error("ALPHA ERROR " + e.getMessage());
                throw new SIFException(SIFError.DATA_INTEGRITY_ERROR);
            } catch (TransformerException e) {
                log.error("ALPHA ERROR " + e.getMessage());
                throw new SIFException(SIFError.DATA_INTEGRITY_ERROR);
            }
        } else {
            log.error("ALPHA ERROR " + "DOCUMENT IS NULL IN documentToString");
            throw new SIFException(SIFError.DATA_INTEGRITY_ERROR);
        }

    }

    /**
     * Parses the given string on its own and ignores the cached document, so the returned nodes
     * belong to a separate Document.
     */
    public List<Node> getNodes(String tagName, String xmlDocument) {
        List<Node> result = new ArrayList<>();
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        DocumentBuilder builder;
        try {
            disableExternalEntities(domFactory);
            builder = domFactory.newDocumentBuilder();

            Document doc = builder.parse(new InputSource(new StringReader(xmlDocument)));
            // Matching uses the qualified name, so in this namespace-aware parse soap:Body finds a
            // prefixed element and Body does not. The name * returns every element in document
            // order.
            NodeList responseList
                    = doc.getElementsByTagName(tagName);
            for (int i = 0; i < responseList.getLength(); i++) {
                Node node = responseList.item(i);
                result.add(node);
            }
        } catch (ParserConfigurationException e) {
            // Errors are only logged, and the method returns the empty or partial list instead of
            // throwing.
            log.error("ALPHA ERROR " + e.getMessage());
        } catch (SAXException e) {
            log.error("ALPHA ERROR " + e.getMessage());
        } catch (IOException e) {
            log.error("ALPHA ERROR " + e.getMessage());
        }
        return result;
    }

    public String getTagValue(String tag) throws SIFException {
        String value;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xPath
                = xpathFactory.newXPath();
        // Maps the prefixes an expression may use to namespace URIs so that prefixed steps can
        // match. getPrefix and getPrefixes stay unsupported because XPath prefix resolution only
        // calls getNamespaceURI.
        xPath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                if (prefix == null) {
                    throw new NullPointerException("Null prefix");
                } else if ("Envelope".equals(prefix)) {
                    return "http://schemas.xmlsoap.org/soap/envelope/";
                } else if ("xml".equals(prefix)) {
                    return XMLConstants.XML_NS_URI;
                } else if ("SOAP-ENV".equals(prefix)) {
                    // Document.lookupNamespaceURI searches from the root element, so SOAP-ENV, NS1
                    // and NS2 resolve to whatever URI the document itself declares for them.
                    return document.lookupNamespaceURI(prefix);
                } else if ("NS1".equals(prefix)) {
                    return document.lookupNamespaceURI(prefix);
                } else if ("NS2".equals(prefix)) {
                    return document.lookupNamespaceURI(prefix);
                }
                // Any other prefix gets the empty string, which the NamespaceContext contract
                // treats as no namespace.
                return "";
            }

            public String getPrefix(String uri) {
                throw new UnsupportedOperationException();
            }

            public Iterator<String> getPrefixes(String uri) {
                throw new UnsupportedOperationException();
            }

        });
        try {
            XPathExpression expr
                    = xPath.compile(tag);
            // Evaluation yields the string value of the first match, or an empty string when the
            // path matches nothing.
            value = expr.evaluate(
                    document);
        } catch (XPathExpressionException e) {
            throw new SIFException(SIFError.DATA_INTEGRITY_ERROR);
        }
        return value;
    }
    
    
    /**
     * Unlike the instance queries, this takes the Document as an argument and sets no namespace
     * mappings. It returns all matches as a NodeList and maps any XPath error to
     * DATA_INTEGRITY_ERROR.
     */
    public static NodeList findNodes(String expression, Document document) throws SIFException {

        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xPath
                = xpathFactory.newXPath();
        try {
            XPathExpression expr
                    = xPath.compile(expression);
            return (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        } catch (XPathExpressionException ex) {
            throw new SIFException(SIFError.DATA_INTEGRITY_ERROR);
        }
    }
}
