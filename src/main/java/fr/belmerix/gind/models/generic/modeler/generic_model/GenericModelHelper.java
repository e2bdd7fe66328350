/*
 * Small builders and lookups for generic-model objects: named string properties, property search
 * by name, and edges that link two nodes by their ids.
 */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;

import java.util.List;

import javax.xml.namespace.QName;

public class GenericModelHelper {

	public static GJaxbProperty createProperty(String name, String value) {
		GJaxbProperty prop = new GJaxbProperty();
		prop.setName(name);
		prop.setValue(value);
		return prop;
	}

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		for (GJaxbProperty prop : properties) {
			// Returns the first match in list order, or null when none matches. name must not be
			// null; a property with no name is simply skipped.
			if (name.equals(prop.getName())) {
				return prop;
			}
		}
		return null;
	}

	public static GJaxbEdge createEdgeBetweenNodes(GJaxbNode source, GJaxbNode target, QName type, GJaxbRelationModeType mode) {
		GJaxbEdge edge = new GJaxbEdge();
		// The edge stores node ids rather than the nodes, so both nodes need their ids set before
		// this call.
		edge.setSource(source.getId());
		edge.setTarget(target.getId());
		edge.setType(type);
		edge.setRelationMode(mode);
		return edge;
	}
}
