/*
 * Converts between XML strings and W3C DOM documents with the JDK parsers. Parse problems are
 * reported as IOException, and formatting writes the document back with indentation.
 */
package com.evtarix.w3c.dom;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A static helper for java W3C DOM documents.
 */
public class XmlDocumentHelper {

	public static Document documentFromXml(String xml) throws IOException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			// Asks the parser to reject any DOCTYPE declaration. Parsers that do not know this
			// feature throw, and that failure is ignored, so parsing then goes ahead without the
			// setting.
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		try {
			return builderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException e) {
			// Configuration and SAX errors are wrapped, so callers handle IOException alone.
			throw new IOException(e);
		}
	}

	public static String formatDocument(Document document) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Indentation is requested. The JDK transformer also writes an XML declaration by default.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
