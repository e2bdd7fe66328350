/*
 * Helpers shared by the GIS tests. They pick a free port, build CXF proxies for the services and
 * locate the data sets. They also load a GeoJSON file through the store service and clone a data
 * set under a new name.
 */
package fr.belmerix.gind.h2gis.gis;

import fr.belmerix.gind.gis.store_gis.GJaxbLoadGeoJSONFile;
import fr.gind.emac.gis.store_gis.StoreGis;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

/** Free ports, SOAP clients and the test data sets under src/test/resources/data. */
public class GisServiceTestSupport {

	public static int freePort() throws Exception {
		// Port 0 asks the OS for any free port; the port is released when the socket closes, so it
		// is only known to be free at this moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static <T> T client(Class<T> type, String address) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(address);
		return factory.create(type);
	}

	static File data(String name) {
		return new File("src/test/resources/data", name);
	}

	static long load(StoreGis store, File geoJSON) throws Exception {
		GJaxbLoadGeoJSONFile request = new GJaxbLoadGeoJSONFile();
		// The store reads the file through its file: URI, so the file must be reachable from the
		// service's filesystem.
		request.setUrl(geoJSON.toURI().toString());
		return store.loadGeoJSONFile(request).getCount();
	}

	/** Writes the data set from, renamed to, into dir, with each pair of replacements done in its mapping. */
	static File copyDataSet(String from, String to, File dir, String... replacements) throws Exception {
		// Every occurrence of from in the mapping is replaced, so copyDataSet("PLACES", "WELLS",
		// dir) writes WELLS_mapping.xml with PLACES renamed to WELLS throughout.
		String mapping = Files.readString(data(from + "_mapping.xml").toPath()).replace(from, to);
		// replacements is read as old/new pairs and needs an even length; an odd length ends in an
		// out-of-bounds error.
		for (int i = 0; i < replacements.length; i += 2) {
			mapping = mapping.replace(replacements[i], replacements[i + 1]);
		}
		dir.mkdirs();
		Files.writeString(new File(dir, to + "_mapping.xml").toPath(), mapping);
		File geoJSON = new File(dir, to + ".geojson");
		// Files.copy without options fails if the target already exists, so each call needs a
		// fresh name or directory.
		Files.copy(data(from + ".geojson").toPath(), geoJSON.toPath());
		return geoJSON;
	}
}
