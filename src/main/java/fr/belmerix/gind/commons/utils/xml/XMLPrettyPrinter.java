/*
 * Serializes a DOM document to an indented XML string through the platform's default identity
 * Transformer.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLPrettyPrinter {

	public static String print(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without INDENT the output comes out on one line; the indent width is left to the
		// transformer's default.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
