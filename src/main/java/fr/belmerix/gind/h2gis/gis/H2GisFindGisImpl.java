/*
 * Answers geographic searches over every table in the store service's table mapping, turning each
 * matching row into a generic-model node. The polygon search is asynchronous: it returns a fresh
 * query id at once, while a background task builds a WKT multipolygon, queries each mapped table,
 * totals the hits, and only then sends one callback message per node to the caller's callback
 * address. The point and bounding-box searches run synchronously, one query per mapped table, and
 * return all nodes in a single model. All three go through the store object given to the
 * constructor, which supplies the connection, query execution and row-to-node conversion.
 */
package fr.belmerix.gind.h2gis.gis;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.find.gis.client.FindGisCallbackClient;
import fr.belmerix.gind.gis.find_gis.FaultMessage;
import fr.belmerix.gind.gis.find_gis.FindGis;
import fr.belmerix.gind.gis.find_gis.FindGisCallback;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsFromLatLng;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsFromLatLngResponse;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsInsideBBox;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsInsideBBoxResponse;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsInsidePolygon;
import fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsInsidePolygonResponse;
import fr.belmerix.gind.gis.find_gis.GJaxbPoint;
import fr.belmerix.gind.gis.find_gis.GJaxbPolygon;
import fr.belmerix.gind.gis.find_gis.GJaxbReceiveConceptContainedInPolygon;
import fr.belmerix.gind.gis.mappingmodel.GJaxbTable;
import fr.belmerix.gind.gis.mappingmodel.GJaxbTypeType;
import fr.belmerix.gind.gis.store_gis.GJaxbQuery;
import fr.belmerix.gind.gis.store_gis.GJaxbQueryResponse;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(serviceName = "find_gis", portName = "find_gisSOAP", targetNamespace = "http://www.gind.belmerix.fr/gis/find_gis/", wsdlLocation = "wsdl/find-gis.wsdl", endpointInterface = "fr.belmerix.gind.gis.find_gis.FindGis")
public class H2GisFindGisImpl implements FindGis {

  final static Logger LOG = LoggerFactory.getLogger(H2GisFindGisImpl.class.getName());

  // Reference to the startStore Gis server
  private H2GisStoreGisImpl storeConnexion = null;

  /**
   * Every search reads the table mapping and database through this store, so with a null store
   * each search fails.
   */
  public H2GisFindGisImpl(H2GisStoreGisImpl storeConnexion) throws Exception {
    this.storeConnexion = storeConnexion;
  }

  public H2GisStoreGisImpl getStoreConnexion() {
    return storeConnexion;
  }

  /*
   * (non-Javadoc)
   * 
   * @see fr.belmerix.gind.gis.find_gis.FindGis#findConceptsInsidePolygon(fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsInsidePolygon
   * parameters)*
   */
  public GJaxbFindConceptsInsidePolygonResponse findConceptsInsidePolygon(final GJaxbFindConceptsInsidePolygon parameters) throws FaultMessage {
    GJaxbFindConceptsInsidePolygonResponse res = new GJaxbFindConceptsInsidePolygonResponse();
    // The id goes back to the caller and is stamped on every callback message, so the caller can
    // match the later asynchronous results to this request.
    final String queryId = "qis_query_id_" + UUID.randomUUID();
    try {
      // we start request in a thread, so that the queryId is returned immediately
      ExecutorService service = Executors.newSingleThreadScheduledExecutor();
      // The whole search runs in this task; shutdown below lets it finish while refusing further
      // work, so the method can return before any query has run.
      service.execute(new Runnable() {
        public void run() {
          try {
            // conversion from model to WKT format
            GJaxbPolygon polygon = parameters.getPolygon();
            // Each point becomes "longitude latitude, " and the first point is appended again to
            // close the ring, e.g. points (1,2),(3,4),(5,6) give a ring ending back at 1 2; an
            // empty point list makes get(0) throw, which is only logged, so the caller keeps its
            // id but receives no callbacks.
            String multiPolygon = "MULTIPOLYGON (((";
            for (GJaxbPoint point : polygon.getPoint()) {
              multiPolygon += point.getLongitude() + " " + point.getLatitude() + ", ";
            }
            // close the polygon with the first point
            GJaxbPoint p1 = polygon.getPoint().get(0);
            multiPolygon += p1.getLongitude() + "  " + p1.getLatitude();
            multiPolygon += ")))";

            // One statistic object is shared by every callback message; its found count is set
            // only after all tables are queried, so each message reports the total over all
            // tables, while the received count stays 0 here.
            GJaxbReceiveConceptContainedInPolygon.Statistic stat = new GJaxbReceiveConceptContainedInPolygon.Statistic();
            stat.setNumberNodesFound(0);
            stat.setNumberNodesReceived(0);

            int numberFound = 0;
            List<Runnable> tasks = new ArrayList<Runnable>();

            // with the mapping, we know withc table are used for node, we will create one CallbackClient for each table
            for (final Map.Entry<String, GJaxbTable> entry : getStoreConnexion().getTablesMapping().entrySet()) {
              LOG.trace("Looking in {}, numberFound {}", entry.getKey(), numberFound);
              // One client per table, reused by every node task created for that table.
              FindGisCallback client = FindGisCallbackClient.createClient(parameters.getCallbackAddress());
              String tableName = entry.getKey().trim();
              GJaxbTable table = entry.getValue();

              // if the table is a POINT or a POLYGON we are looking the include in the search.
              // otherwise (LINESTRING, MULTILINESTRING, ...) we are only looking a intersec
              String query = "";

              // Points and polygons must lie wholly inside the search area (bounding-box prefilter
              // with && then ST_Contains) and also return their area; other geometry types only
              // need to intersect it.
              if (GJaxbTypeType.POLYGON.equals(table.getType()) || GJaxbTypeType.POINT.equals(table.getType())) {
                query = "SELECT *, ST_Area(`" + tableName + "`.THE_GEOM) FROM `" + tableName + "`" + " WHERE `" + tableName
                    + "`.THE_GEOM && ST_GeomFromText('" + multiPolygon + "', 4326)" + " AND ST_Contains(ST_GeomFromText('" + multiPolygon
                    + "', 4326), `" + tableName + "`.THE_GEOM)";
              } else {
                query = "SELECT * FROM `" + tableName + "`" + " WHERE ST_GeomFromText('" + multiPolygon + "', 4326)" + " && `"
                    + tableName + "`.THE_GEOM" + " AND ST_Intersects(ST_GeomFromText('" + multiPolygon + "', 4326), `" + tableName
                    + "`.THE_GEOM)";
              }

              ResultSet rs = getStoreConnexion().executeQuery(query);

              // the whole result is read into a list before it is passed to the threads
              List<Map<String, Object>> list = getStoreConnexion().getResult(rs);
              numberFound = numberFound + list.size();
              LOG.trace("numberFound {}", numberFound);

              // The table names are taken from the query text and handed to the node conversion
              // for each row.
              List<String> tables = getStoreConnexion().findTables(query);

              for (final Map<String, Object> map : list) {
                // for each node, one task is made, started once the statistic is complete
                tasks.add(new Runnable() {
                  public void run() {
                    try {
                      // A failure in one node's conversion or callback is logged and affects only
                      // that node's message.
                      GJaxbNode node = getStoreConnexion().convertToNode(map, tables);

                      GJaxbGenericModel genModel = new GJaxbGenericModel();
                      genModel.getNode().add(node);

                      GJaxbReceiveConceptContainedInPolygon respCpt = new GJaxbReceiveConceptContainedInPolygon();
                      respCpt.getProperty().addAll(parameters.getProperty());
                      respCpt.setGenericModel(genModel);
                      respCpt.setStatistic(stat);
                      respCpt.setQueryId(queryId);

                      LOG.trace("concepts {}", XMLPrettyPrinter
                          .print(XMLJAXBContext.getInstance().marshallAnyElement(respCpt)));
                      client.receiveConceptContainedInPolygon(respCpt);
                    } catch (Exception e) {
                      LOG.error(e.getMessage(), e);
                    }
                  }

                });
              }
            }
            LOG.trace("stat numberFound {}", numberFound);
            stat.setNumberNodesFound(numberFound);
            // Each task gets its own executor, so callbacks run concurrently and reach the client
            // in no fixed order.
            for (Runnable task : tasks) {
              // for each node, one thread is created
              ExecutorService executor = Executors.newSingleThreadExecutor();
              executor.execute(task);
              executor.shutdown();
            }
          } catch (Exception e) {
            LOG.error(e.getMessage(), e);
          }
        }
      });
      service.shutdown();

      // The response carries only the id; results arrive later through the callback address.
      res.setQueryId(queryId);

      return res;
    } catch (Exception e) {
      // Only failures while scheduling the task land here; errors inside the background search are
      // logged and never reach the caller.
      throw new FaultMessage(e.getMessage(), null, e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see fr.belmerix.gind.gis.find_gis.FindGis#findConceptsFromLatLng(fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsFromLatLng
   * parameters )*
   */
  @Override
  public GJaxbFindConceptsFromLatLngResponse findConceptsFromLatLng(GJaxbFindConceptsFromLatLng parameters)
      throws FaultMessage {
    // For each mapped table, the store's query service returns the shapes containing the point as
    // nodes; e.g. longitude 2.35, latitude 48.85 yields POINT(2.35 48.85) in SRID 4326.
    GJaxbFindConceptsFromLatLngResponse res = new GJaxbFindConceptsFromLatLngResponse();

    try {
      GJaxbGenericModel genModel = new GJaxbGenericModel();

      // one query per mapped table, looking for the shapes containing the point
      for (final Map.Entry<String, GJaxbTable> entry : getStoreConnexion().getTablesMapping().entrySet()) {
        String tableName = entry.getKey().trim();

        GJaxbQuery request = new GJaxbQuery();
        request.setQuery("SELECT *, ST_Area(`" + tableName + "`.THE_GEOM) FROM `" + tableName + "` WHERE "
            + "ST_Contains(`" + tableName + "`.THE_GEOM, ST_GeomFromText('POINT(" + parameters.getPoint().getLongitude()
            + " " + parameters.getPoint().getLatitude() + ")', 4326))");

        GJaxbQueryResponse resp = getStoreConnexion().query(request);
        genModel.getNode().addAll(resp.getSingle().getGenericModel().getNode());
      }
      // Parent lookup runs once on the merged model, after nodes from all tables are gathered.
      getStoreConnexion().findParentNode(genModel);
      res.setGenericModel(genModel);
      return res;
    } catch (Exception e) {
      throw new FaultMessage(e.getMessage(), null, e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see fr.belmerix.gind.gis.find_gis.FindGis#findConceptsInsideBBox(fr.belmerix.gind.gis.find_gis.GJaxbFindConceptsInsideBBox
   * parameters )*
   */
  public GJaxbFindConceptsInsideBBoxResponse findConceptsInsideBBox(GJaxbFindConceptsInsideBBox parameters)
      throws FaultMessage {
    LOG.trace("Executing operation findConceptsInsideBBox");
    GJaxbFindConceptsInsideBBoxResponse res = new GJaxbFindConceptsInsideBBoxResponse();

    try {
      GJaxbGenericModel genModel = new GJaxbGenericModel();

      // one query per mapped table, looking for the shapes lying inside the box
      for (final Map.Entry<String, GJaxbTable> entry : getStoreConnexion().getTablesMapping().entrySet()) {
        String tableName = entry.getKey().trim();
        // ST_MakeEnvelope takes xmin, ymin, xmax, ymax, so the south-west corner is bound first
        // and the north-east second; only geometries lying wholly inside the box match, whatever
        // the table's geometry type.
        String query = "SELECT * FROM `" + tableName + "` WHERE ST_Contains(ST_MakeEnvelope(?, ?, ?, ?, 4326), `"
            + tableName + "`.THE_GEOM)";
        List<String> tables = getStoreConnexion().findTables(query);
        // The statement is closed after each table, before the next table is queried.
        try (PreparedStatement st = getStoreConnexion().getConnection().prepareStatement(query)) {
          st.setFloat(1, parameters.getSouthWest().getLongitude());
          st.setFloat(2, parameters.getSouthWest().getLatitude());
          st.setFloat(3, parameters.getNorthEast().getLongitude());
          st.setFloat(4, parameters.getNorthEast().getLatitude());
          for (Map<String, Object> row : getStoreConnexion().getResult(st.executeQuery())) {
            genModel.getNode().add(getStoreConnexion().convertToNode(row, tables));
          }
        }
      }
      // Unlike the point search, no parent lookup is run on this model.
      res.setGenericModel(genModel);
      return res;
    } catch (Exception e) {
      throw new FaultMessage(e.getMessage(), null, e);
    }
  }

}
