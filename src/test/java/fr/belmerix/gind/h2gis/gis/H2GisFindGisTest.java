/*
 * Integration tests for the find_gis service. One service is started on a free port for the whole
 * class, and the ZONES, PLACES and ROADS data sets are loaded through store_gis. Each test then
 * sends a search through a SOAP proxy. The point search checks the returned nodes and their edge,
 * and the bounding-box search checks which shapes come back. The polygon search checks the results
 * sent asynchronously to a callback endpoint that the test publishes.
 */
package fr.belmerix.gind.h2gis.gis;

import static fr.belmerix.gind.h2gis.gis.GisServiceTestSupport.*;
import static org.junit.Assert.*;

import fr.belmerix.gind.gis.find_gis.FindGis;
import fr.belmerix.gind.gis.find_gis.FindGisCallback;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsFromLatLng;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsInsideBBox;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsInsidePolygon;
import fr.belmerix.gind.gis.find_gis.GJaxbPoint;
import fr.belmerix.gind.gis.find_gis.GJaxbPolygon;
import fr.belmerix.gind.gis.find_gis.GJaxbReceiveConceptContainedInPolygon;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.gind.emac.gis.store_gis.StoreGis;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class H2GisFindGisTest {

	private static H2GisWebService service;
	private static FindGis find;

	@BeforeClass
	public static void start() throws Exception {
		int port = freePort();
		service = H2GisWebService.createAndStart(port);
		// find_gis can only find what store_gis has loaded, so all three data sets are loaded
		// before any test runs.
		StoreGis store = client(StoreGis.class, "http://localhost:" + port + "/store_gis");
		for (String table : new String[] { "ZONES", "PLACES", "ROADS" }) {
			load(store, data(table + ".geojson"));
		}
		find = client(FindGis.class, "http://localhost:" + port + "/find_gis");
	}

	@AfterClass
	public static void stop() throws Exception {
		service.stop();
	}

	/**
	 * Takes longitude before latitude.
	 */
	private static GJaxbPoint point(float longitude, float latitude) {
		GJaxbPoint point = new GJaxbPoint();
		point.setLongitude(longitude);
		point.setLatitude(latitude);
		return point;
	}

	private static String name(GJaxbNode node) {
		// A node without a name property throws a NullPointerException here, which fails the test.
		return GenericModelHelper.findProperty("name", node.getProperty()).getValue();
	}

	@Test
	public void fromLatLngLinksEachShapeToTheOneEnclosingIt() throws Exception {
		GJaxbFindConceptsFromLatLng request = new GJaxbFindConceptsFromLatLng();
		// At the point (3, 3), two nodes joined by one edge are expected.
		request.setPoint(point(3, 3));
		GJaxbGenericModel model = find.findConceptsFromLatLng(request).getGenericModel();
		assertEquals(2, model.getNode().size());
		assertEquals(1, model.getEdge().size());
		GJaxbEdge edge = model.getEdge().get(0);
		for (GJaxbNode node : model.getNode()) {
			// The node named inner must be the edge's source, and the other node its target.
			assertEquals(name(node).equals("inner") ? edge.getSource() : edge.getTarget(), node.getId());
		}
		// Only the local part of the edge type is checked, not its namespace.
		assertEquals("Compose", edge.getType().getLocalPart());
	}

	@WebService(endpointInterface = "fr.belmerix.gind.gis.find_gis.FindGisCallback")
	public static class Callback implements FindGisCallback {
		/**
		 * Static, so the test can read what the endpoint instance received. It is a thread-safe
		 * queue because calls arrive on server threads.
		 */
		static final BlockingQueue<GJaxbReceiveConceptContainedInPolygon> RECEIVED = new LinkedBlockingQueue<>();

		@Override
		public void receiveConceptContainedInPolygon(GJaxbReceiveConceptContainedInPolygon parameters) {
			RECEIVED.add(parameters);
		}
	}

	private static long searchThreads() {
		// Counts live threads whose names start with pool-, the default naming for executor
		// threads, as a sign of leftover search work.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
	}

	@Test
	public void insidePolygonSendsEachNodeToTheCallback() throws Exception {
		String address = "http://localhost:" + freePort() + "/callback";
		Endpoint callback = Endpoint.publish(address, new Callback());
		try {
			GJaxbFindConceptsInsidePolygon request = new GJaxbFindConceptsInsidePolygon();
			// A square from (6, 6) to (9, 9), given corner by corner.
			request.setPolygon(new GJaxbPolygon());
			request.getPolygon().getPoint().add(point(6, 6));
			request.getPolygon().getPoint().add(point(9, 6));
			request.getPolygon().getPoint().add(point(9, 9));
			request.getPolygon().getPoint().add(point(6, 9));
			request.setCallbackAddress(address);
			// This request property is expected back on every callback message.
			request.getProperty().add(GenericModelHelper.createProperty("caller", "test"));
			// The call returns a query id at once; the results arrive later on the callback.
			String queryId = find.findConceptsInsidePolygon(request).getQueryId();

			Set<String> names = new HashSet<>();
			// One message is expected per found node, so the test polls twice, waiting up to 20
			// seconds each time.
			for (int i = 0; i < 2; i++) {
				GJaxbReceiveConceptContainedInPolygon received = Callback.RECEIVED.poll(20, TimeUnit.SECONDS);
				assertNotNull("no node received", received);
				assertEquals(queryId, received.getQueryId());
				assertEquals("test", GenericModelHelper.findProperty("caller", received.getProperty()).getValue());
				// Each message reports the total of 2 nodes found, not its own single node.
				assertEquals(2, received.getStatistic().getNumberNodesFound());
				names.add(name(received.getGenericModel().getNode().get(0)));
			}
			assertEquals(Set.of("well", "road"), names);
			// A third message within one second would be an extra, unexpected send.
			assertNull(Callback.RECEIVED.poll(1, TimeUnit.SECONDS));
			// the search and callback threads end once their work is done
			for (int i = 0; i < 50 && searchThreads() > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, searchThreads());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the port bound.
			callback.stop();
		}
	}

	@Test
	public void insideBBoxFindsTheShapesLyingInIt() throws Exception {
		GJaxbFindConceptsInsideBBox request = new GJaxbFindConceptsInsideBBox();
		// The box runs from longitude 0.5 to 12.5 and from latitude 1 to 8.5.
		request.setSouthWest(point(0.5f, 1));
		request.setNorthEast(point(12.5f, 8.5f));
		GJaxbGenericModel model = find.findConceptsInsideBBox(request).getGenericModel();
		Set<String> names = new HashSet<>();
		for (GJaxbNode node : model.getNode()) {
			names.add(name(node));
		}
		// Compared as sets, so the order of the nodes does not matter.
		assertEquals(Set.of("inner", "well", "road"), names);
	}
}
