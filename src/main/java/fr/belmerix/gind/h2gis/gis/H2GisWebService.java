/*
 * Hosts the two GIS SOAP endpoints: on init it builds the store service from the start context and
 * a search service over that same store, then registers each under its service name.
 * createAndStart gives a stand-alone instance backed by an in-memory H2 database.
 */
package fr.belmerix.gind.h2gis.gis;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;

import java.util.HashMap;
import java.util.Map;

public class H2GisWebService extends SPIWebServicePrimitives {

	H2GisStoreGisImpl storeServer = null;
	H2GisFindGisImpl findServer = null;

	public H2GisWebService() throws Exception {
	}

	@Override
	public void onInit(Map<String, Object> context) {
		try {
			storeServer = new H2GisStoreGisImpl(context);
			findServer = new H2GisFindGisImpl(storeServer);

			registerWSImplementation("store_gis", storeServer);
			registerWSImplementation("find_gis", findServer);
		} catch (Exception e) {
			// onInit cannot throw checked exceptions, so setup failures are rethrown unchecked.
			throw new RuntimeException(e);
		}

	}

	public RepositoryManager getRepositoryManager() {
		return storeServer.getRepositoryManager();
	}

	@Override
	public void stop() throws Exception {
		super.stop();
		// The store is shut down only after the base service has stopped.
		storeServer.shutdown();
	}

	public static H2GisWebService createAndStart(final int port) throws Exception {
		H2GisWebService wsStorage = new H2GisWebService();
		wsStorage.start(new HashMap<String, Object>() {
			{
				put("host", "localhost");
				put("port", port);
				put("h2gis-database-url", "jdbc:h2:mem:syntax");
				put("h2gis-database-login", "sa");
				put("h2gis-database-pwd", "sa");
			}
		}, SPIWebServicePrimitives.strictStandAloneMode);
		return wsStorage;
	}

}
