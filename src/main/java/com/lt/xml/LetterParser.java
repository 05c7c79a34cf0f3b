/*
 * Static helpers build a letter as an XML DOM, serialize it with a DOCTYPE that points at the
 * server DTD, and parse such strings back with DTD validation. To build a letter, call
 * createXMLDocument first, which puts the Document and its root into the caller's map. Then add
 * children to that root with addXMLDocumentElement. Finally call finishCreateXMLDocument to get
 * the text. A static listener list is shared by all callers.
 */
package com.lt.xml;

import com.lt.DataBag;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.IOException;

import ncase.util.NCaseUI;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LetterParser {
	/**
	 * Static, so one list is shared by every instance and caller; it is created on the first add.
	 */
	private static Vector listeners;

	public LetterParser() {
		super();
	}

	/**
	 * Returns null on any exception; the error is traced rather than thrown.
	 */
	public static Document parseXML(String data) {
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Validation relies on the DOCTYPE that finishCreateXMLDocument writes.
			factory.setValidating(true);
			// keep the DTD for validation but never pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			InputSource inputSource = new InputSource(new StringReader(
					data));
			DocumentBuilder builder = factory.newDocumentBuilder();
			// only the letter DTD of the server is loaded, other external entities resolve to nothing
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId)
						throws SAXException, IOException {
					String dtd = NCaseUI.getServer() + DataBag.DTD;
					// Returning null makes the parser open this system id itself, so the server
					// DTD is fetched; any other system id is read as an empty stream.
					if (systemId != null && systemId.equals(dtd)) {
						return null;
					}
					return new InputSource(new StringReader(""));
				}
			});
			document = builder.parse(inputSource);
			inputSource = null;
			factory = null;
			builder = null;
		} catch (Exception e) {
			NCaseUI.trace("LetterParser", "parseXML Exception:"+e, 2);
		}
		return document;
	}
	/**
	 * On success, puts the Document under "DC" and the root under "RT" and returns true. A null
	 * tracker throws inside the try, so the method returns false.
	 */
	public static boolean createXMLDocument(String name, int pageAmount,
			HashMap tracker) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			Element root = doc.createElement("Letter");
			doc.appendChild(root);

			Attr attr = doc.createAttribute("Name");
			attr.setValue(name);
			root.setAttributeNode(attr);

			attr = doc.createAttribute("PageAmount");
			// The page count is stored as decimal text, so 3 becomes "3".
			attr.setValue(pageAmount + "");
			root.setAttributeNode(attr);

			attr = doc.createAttribute("UpdateDate");
			// The stamp uses the Date.toString form in the local time zone.
			attr.setValue(new Date() + "");
			root.setAttributeNode(attr);

			tracker.put("DC", doc);
			tracker.put("RT", root);
			return true;
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerFactoryConfigurationError tce) {
			tce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * When atts is null or empty, nothing is created and null is returned. attValues must be at
	 * least as long as atts, and a repeated attribute name replaces the earlier value.
	 */
	public static Element addXMLDocumentElement(Document doc, Element root,
			String newElement, String[] atts, String[] attValues) {
		if (atts != null && atts.length > 0) {
			Element relement = doc.createElement(newElement);
			root.appendChild(relement);
			for (int i = 0; i < atts.length; i++) {
				Attr attr = doc.createAttribute(atts[i]);
				attr.setValue(attValues[i]);
				relement.setAttributeNode(attr);
				attr = null;
			}
			return relement;
		}
		return null;
	}

	/**
	 * Output goes to a StringWriter, so the UTF-16 setting only changes the encoding named in the
	 * XML declaration. Returns null on failure.
	 */
	public static String finishCreateXMLDocument(Document doc) {
		try {
			StringWriter sw = new StringWriter();
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
					NCaseUI.getServer() + DataBag.DTD);
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");

			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(sw);
			transformer.transform(source, result);
			return sw.toString();
		} catch (TransformerException te) {
			te.printStackTrace();
		} catch (TransformerFactoryConfigurationError tce) {
			tce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates the shared list on first use; duplicates are kept.
	 */
	public static boolean addLetterParserListener(LetterParserListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		return listeners.add(listener);
	}

	/**
	 * Returns false when the list was never created or the listener is not found.
	 */
	public static boolean removeLetterParserListener(
			LetterParserListener listener) {
		if (listeners == null) {
			return false;
		}
		return listeners.remove(listener);
	}

}
