/*
 * A lazily created, process-wide holder of one JAXB context covering the generic-model, metamodel
 * and GIS binding packages. It reads typed objects from URLs and writes bound objects into fresh
 * DOM documents.
 */
package fr.belmerix.gind.marshaller.xml;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XMLJAXBContext {

	private static XMLJAXBContext instance = null;

	private final JAXBContext context;

	private XMLJAXBContext() throws JAXBException {
		// A colon-separated package list; each package must hold JAXB bindings, or newInstance
		// fails.
		context = JAXBContext.newInstance("fr.belmerix.gind.modeler.genericmodel:fr.belmerix.gind.modeler.metamodel"
				+ ":fr.belmerix.gind.gis.mappingmodel:fr.belmerix.gind.gis.store_gis:fr.belmerix.gind.gis.find_gis",
				XMLJAXBContext.class.getClassLoader());
	}

	/**
	 * Synchronized, so concurrent first calls build only one context.
	 */
	public static synchronized XMLJAXBContext getInstance() throws JAXBException {
		if (instance == null) {
			instance = new XMLJAXBContext();
		}
		return instance;
	}

	public <T> T unmarshallDocument(URL url, Class<T> type) throws JAXBException {
		// Giving an explicit type accepts any root element name. A new Unmarshaller is made per
		// call because unmarshallers are not thread-safe.
		return context.createUnmarshaller().unmarshal(new StreamSource(url.toString()), type).getValue();
	}

	public Document marshallAnyElement(Object element) throws Exception {
		// The builder is namespace-aware, so the marshalled elements keep their namespaces.
		Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
		context.createMarshaller().marshal(element, doc);
		return doc;
	}
}
