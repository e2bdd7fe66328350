/*
 * Runs an H2GIS-backed storage web service as a standalone launcher process. startRunner builds
 * the service and starts it with a copy of the configuration properties. getInfo reports the
 * service's addresses and that copy, and stopRunner stops the service; both assume startRunner has
 * already run.
 */
package fr.belmerix.gind.h2gis.gis.launcher;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.h2gis.gis.H2GisWebService;
import fr.belmerix.gind.launcher.AbstractLauncher;
import fr.belmerix.gind.launcher.Configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class H2GISGisLauncher extends AbstractLauncher {

	private H2GisWebService storage = null;

	private Map<String, Object> map = new HashMap<>();

	public static void main(String[] args) throws Exception {
		// Turns the boolean result of launch into the process exit status: 0 on success, 1
		// otherwise.
		System.exit(new H2GISGisLauncher().launch(args) ? 0 : 1);
	}

	@Override
	public String getInfo() {
		StringBuffer res = new StringBuffer();
		res.append("Storage Service based on H2GIS.\n");
		res.append("Number of services exposed: " + storage.getAllAddresses().size() + "\n");
		res.append("\nList of services:\n");
		for (String address : storage.getAllAddresses()) {
			res.append("\t- " + address + "\n");
		}
		if (!map.isEmpty()) {
			res.append("\nConfiguration:\n");
			for (Entry<String, Object> entry : map.entrySet()) {
				res.append("\t" + entry.getKey() + " = " + entry.getValue() + "\n");
			}
		}
		return res.toString();
	}

	@Override
	public String getName() {
		return "Storage Service based on H2GIS";
	}

	public String getPromptName() {
		return "h2gis";
	}

	@Override
	public void startRunner(Configuration conf) throws Exception {
		storage = new H2GisWebService();
		// Clearing first means a second startRunner call does not keep properties left over from
		// an earlier configuration.
		map.clear();
		map.putAll(conf.getProperties());
		storage.start(map, SPIWebServicePrimitives.strictStandAloneMode);
	}

	@Override
	public void stopRunner() throws Exception {
		storage.stop();
	}
}
