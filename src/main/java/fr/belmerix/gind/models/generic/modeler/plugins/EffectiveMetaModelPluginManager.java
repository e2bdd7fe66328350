/*
 * A process-wide registry of effective metamodels. The first getInstance call scans the classpath,
 * unmarshals each metamodel document through the shared JAXB context and indexes it by its
 * qualified name. Callers then take a copy of that index or look up a concept by type across all
 * loaded metamodels. The scan happens once, so resources added to the classpath later are not
 * seen.
 */
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Loads every effective metamodel found on the classpath under {@link #METAMODEL_RESOURCE}: each
 * plug-in jar or folder adds its own.
 */
public class EffectiveMetaModelPluginManager {

	public static final String METAMODEL_RESOURCE = "META-INF/effective-metamodel.xml";

	private static EffectiveMetaModelPluginManager instance = null;

	private final Map<QName, GJaxbEffectiveMetaModel> metaModels = new HashMap<>();

	private EffectiveMetaModelPluginManager() throws Exception {
		// getResources returns one URL per classpath entry that holds the resource, so two plug-in
		// jars give two metamodels.
		for (URL url : Collections.list(getClass().getClassLoader().getResources(METAMODEL_RESOURCE))) {
			GJaxbEffectiveMetaModel metaModel = XMLJAXBContext.getInstance().unmarshallDocument(url, GJaxbEffectiveMetaModel.class);
			// When two metamodels share a name, only the one read last is kept.
			metaModels.put(metaModel.getName(), metaModel);
		}
	}

	public static synchronized EffectiveMetaModelPluginManager getInstance() throws Exception {
		// If the constructor throws, instance stays null and the next call retries the scan.
		if (instance == null) {
			instance = new EffectiveMetaModelPluginManager();
		}
		return instance;
	}

	/** A copy: the store clears what it was given when it shuts down. */
	public Map<QName, GJaxbEffectiveMetaModel> getEffectiveMetaModelFromContainerByQNameMap() {
		return new HashMap<>(metaModels);
	}

	public GJaxbEffectiveConceptType getConceptByType(QName type) {
		// HashMap iteration order is unspecified, so when several metamodels define the same type,
		// which concept is returned is not fixed; null comes back when none matches.
		for (GJaxbEffectiveMetaModel metaModel : metaModels.values()) {
			for (GJaxbEffectiveConceptType concept : metaModel.getConcept()) {
				if (concept.getType().equals(type)) {
					return concept;
				}
			}
		}
		return null;
	}
}
