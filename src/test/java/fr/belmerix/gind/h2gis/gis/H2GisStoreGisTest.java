/*
 * Integration tests for the store_gis service against an in-memory H2 database. One service runs
 * for the whole class, with its repository under a temporary folder and spatial indexing on. A
 * SOAP proxy drives load, query, deploy, undeploy and listing. Results are checked through the
 * returned generic-model nodes, SQL run directly on the service's storeServer, and the repository
 * manager. All tests share one database, so tables loaded by one test remain for the others.
 */
package fr.belmerix.gind.h2gis.gis;

import static fr.belmerix.gind.h2gis.gis.GisServiceTestSupport.*;
import static org.junit.Assert.*;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gis.store_gis.GJaxbDeployGeoJSONFile;
import fr.belmerix.gind.gis.store_gis.GJaxbDeployGeoJSONFileResponse;
import fr.belmerix.gind.gis.store_gis.GJaxbGetGeoJSONFilesStored;
import fr.belmerix.gind.gis.store_gis.GJaxbGetGeoJSONFilesStoredResponse;
import fr.belmerix.gind.gis.store_gis.GJaxbQuery;
import fr.belmerix.gind.gis.store_gis.GJaxbUndeployGeoJSONFile;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.gind.emac.gis.store_gis.StoreGis;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class H2GisStoreGisTest {

	/**
	 * Namespace of the GIS concept types expected on returned nodes.
	 */
	private static final String GIS = "http://fr.belmerix.gind/gis";

	private static H2GisWebService service;
	private static StoreGis store;
	private static File work;

	@BeforeClass
	public static void start() throws Exception {
		// Holds the repository, the built zip files and the copied data sets.
		work = Files.createTempDirectory("h2gis").toFile();
		int port = freePort();
		Map<String, Object> context = new HashMap<>();
		context.put("host", "localhost");
		context.put("port", String.valueOf(port));
		// A named in-memory H2 database lives only while a connection to it is open.
		context.put("h2gis-database-url", "jdbc:h2:mem:store");
		context.put("h2gis-database-login", "sa");
		context.put("h2gis-database-pwd", "sa");
		context.put("h2gis-database-repository", new File(work, "repository").getPath());
		// Turns on spatial indexing, which the load test checks through the ZONES_sp_idx index.
		context.put("h2gis-indexation", "true");
		service = new H2GisWebService();
		service.start(context, SPIWebServicePrimitives.strictStandAloneMode);
		store = client(StoreGis.class, "http://localhost:" + port + "/store_gis");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Clears the stored zips before the service stops.
		service.getRepositoryManager().clear();
		service.stop();
	}

	private static List<GJaxbNode> query(String sql) throws Exception {
		GJaxbQuery request = new GJaxbQuery();
		request.setQuery(sql);
		// getSingle holds the result of the single query sent.
		return store.query(request).getSingle().getGenericModel().getNode();
	}

	private static String property(GJaxbNode node, String name) {
		return GenericModelHelper.findProperty(name, node.getProperty()).getValue();
	}

	private static String faultOf(ThrowingRunnable call) {
		// Returns the message of the thrown exception's direct cause, which is where these tests
		// find the service's fault text.
		return assertThrows(Exception.class, call).getCause().getMessage();
	}

	private static DataHandler zip(File dir) throws Exception {
		File zipFile = new File(work, dir.getName() + ".zip");
		// Each file becomes an entry under a folder named after dir, for example
		// tracks/tracks.geojson. listFiles does not recurse, so dir must hold only plain files.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : dir.listFiles()) {
				zip.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
		return new DataHandler(new FileDataSource(zipFile));
	}

	private static GJaxbDeployGeoJSONFileResponse deploy(File dir) throws Exception {
		GJaxbDeployGeoJSONFile request = new GJaxbDeployGeoJSONFile();
		// The request name, for example tracks.zip, is the name the repository stores the package
		// under, as the deploy test checks.
		request.setName(dir.getName() + ".zip");
		request.setPackage(new GJaxbDeployGeoJSONFile.Package());
		request.getPackage().setZip(zip(dir));
		return store.deployGeoJSONFile(request);
	}

	@Test
	public void loadCountsFeaturesIndexesThemAndOnlyWarnsTheSecondTime() throws Exception {
		// ZONES.geojson holds two features.
		assertEquals(2, load(store, data("ZONES.geojson")));
		// With indexing on, loading creates a spatial index named after the table.
		ResultSet rs = service.storeServer.executeQuery("SELECT count(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = 'ZONES_sp_idx'");
		rs.next();
		assertEquals(1, rs.getInt(1));
		// A second load of the same file stores nothing and reports 0.
		assertEquals(0, load(store, data("ZONES.geojson")));
	}

	@Test
	public void loadOfABrokenFileFaultsAndStoresNothing() throws Exception {
		File geoJSON = copyDataSet("PLACES", "BROKEN", new File(work, "broken"));
		// Overwrites the copied GeoJSON with a lone brace, so parsing fails.
		Files.writeString(geoJSON.toPath(), "{");
		assertThrows(Exception.class, () -> load(store, geoJSON));
		// The failed load must leave no BROKEN table in the listing.
		assertFalse(stored().containsKey("BROKEN"));
	}

	@Test
	public void queryTurnsRowsIntoStyledNodes() throws Exception {
		load(store, data("ZONES.geojson"));
		load(store, data("PLACES.geojson"));
		load(store, data("ROADS.geojson"));

		// Backticks quote the table name in this SQL.
		List<GJaxbNode> zones = query("SELECT * FROM `ZONES` WHERE NAME = 'inner'");
		assertEquals(1, zones.size());
		GJaxbNode zone = zones.get(0);
		assertEquals(new QName(GIS, "Zone"), zone.getType());
		assertEquals(GJaxbStatusType.ACTIVE, zone.getStatus().get(0));
		assertEquals("inner", property(zone, "name"));
		// The ref property is derived from the node id, so a node with id 7 must have ref zone-7.
		assertEquals("zone-" + zone.getId(), property(zone, "ref"));
		GJaxbNode.Geolocation.ItemView.Area area = zone.getGeolocation().getItemView().get(0).getArea();
		assertEquals("#3388ff", area.getFillColor());
		// The area carries five points, and the second has longitude 5.
		assertEquals(5, area.getPoint().size());
		assertEquals(5f, area.getPoint().get(1).getLongitude(), 0f);

		GJaxbNode place = query("SELECT * FROM PLACES").get(0);
		assertEquals(7f, place.getGeolocation().getItemView().get(0).getPoint().getLatitude(), 0f);
		assertEquals("place.png", place.getGeolocation().getItemView().get(0).getPoint().getImage());
		// Only checks that weight parses as a number; a non-numeric value fails the test with
		// NumberFormatException.
		Double.parseDouble(property(place, "weight"));

		GJaxbNode road = query("SELECT * FROM ROADS").get(0);
		GJaxbNode.Geolocation.ItemView.Polyline line = road.getGeolocation().getItemView().get(0).getPolyline();
		assertEquals(new QName(GIS, "Road"), road.getType());
		assertEquals("#ff7800", line.getStrokeColor());
		assertEquals(12f, line.getPoint().get(1).getLongitude(), 0f);
	}

	@Test
	public void queryFaults() throws Exception {
		// A query that reads no table is rejected.
		assertEquals("No tables found!!!", faultOf(() -> query("SELECT 1")));
		// The WELLS mapping types its rows as gis:Well, a concept the service cannot find, so
		// querying WELLS faults.
		load(store, copyDataSet("PLACES", "WELLS", new File(work, "wells"), "gis:Place", "gis:Well"));
		assertEquals("Impossible to find: {" + GIS + "}Well", faultOf(() -> query("SELECT * FROM WELLS")));
	}

	@Test
	public void deployListsThenUndeployRemovesTheTable() throws Exception {
		File dir = new File(work, "tracks");
		// Copies ROADS as tracks into the tracks folder, giving tracks_mapping.xml and
		// tracks.geojson.
		copyDataSet("ROADS", "tracks", dir);
		GJaxbDeployGeoJSONFileResponse deployed = deploy(dir);
		assertEquals("tracks", deployed.getTableName());
		assertEquals(1, deployed.getCount());
		assertNotNull(service.getRepositoryManager().getResource(null, "tracks.zip"));
		// The listing maps table name to stored name; this data set is listed as Roads.
		assertEquals("Roads", stored().get("tracks"));

		GJaxbUndeployGeoJSONFile request = new GJaxbUndeployGeoJSONFile();
		request.setTableName(deployed.getTableName());
		store.undeployGeoJSONFile(request);
		assertFalse(stored().containsKey("tracks"));
		assertNull(service.getRepositoryManager().getResource(null, "tracks.zip"));
		// H2 upper-cases unquoted identifiers, so the dropped table is reported as TRACKS.
		assertTrue(faultOf(() -> query("SELECT * FROM TRACKS")).startsWith("Table \"TRACKS\" not found"));
	}

	@Test
	public void deployWithoutGeoJSONFaults() throws Exception {
		File dir = new File(work, "EMPTY");
		dir.mkdirs();
		// The zip holds a mapping but no .geojson file.
		Files.writeString(new File(dir, "EMPTY_mapping.xml").toPath(), "<mappingModel/>");
		assertEquals("geoJSONFile cannot be null (.geojson) !!!", faultOf(() -> deploy(dir)));
	}

	private static Map<String, String> stored() throws Exception {
		// Turns the stored-files listing into a map from table name to file name.
		GJaxbGetGeoJSONFilesStoredResponse response = store.getGeoJSONFilesStored(new GJaxbGetGeoJSONFilesStored());
		Map<String, String> names = new HashMap<>();
		for (GJaxbGetGeoJSONFilesStoredResponse.GeoJSONFiles file : response.getGeoJSONFiles()) {
			names.put(file.getTableName(), file.getName());
		}
		return names;
	}
}
