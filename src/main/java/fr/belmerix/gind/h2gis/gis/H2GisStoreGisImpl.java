/*
 * Runs a SOAP GIS store on an H2 database with the H2GIS extension. It imports GeoJSON files into
 * spatial tables and answers raw SQL queries by turning each result row into a generic-model node.
 * Every table that gets loaded is registered in a static map, keyed by its upper-cased name, to
 * the table description read from the file's companion mapping XML; convertToNode later uses that
 * description to build node properties and geometry. One JDBC connection is opened lazily by
 * getConnection and shared by the synchronized execute and executeQuery. deployGeoJSONFile stores
 * an uploaded zip through RepositoryManager and then reuses loadGeoJSONFile. shutdown drops every
 * registered table and releases the connection and driver.
 */
package fr.belmerix.gind.h2gis.gis;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.uri.URIHelper;
import fr.belmerix.gind.gis.mappingmodel.GJaxbMappingModel;
import fr.belmerix.gind.gis.mappingmodel.GJaxbPropertiesMapping;
import fr.belmerix.gind.gis.mappingmodel.GJaxbSource;
import fr.belmerix.gind.gis.mappingmodel.GJaxbTable;
import fr.belmerix.gind.gis.store_gis.GJaxbDeployGeoJSONFile;
import fr.belmerix.gind.gis.store_gis.GJaxbDeployGeoJSONFileResponse;
import fr.belmerix.gind.gis.store_gis.GJaxbGetGeoJSONFilesStored;
import fr.belmerix.gind.gis.store_gis.GJaxbGetGeoJSONFilesStoredResponse;
import fr.belmerix.gind.gis.store_gis.GJaxbLoadGeoJSONFile;
import fr.belmerix.gind.gis.store_gis.GJaxbLoadGeoJSONFileResponse;
import fr.belmerix.gind.gis.store_gis.GJaxbQuery;
import fr.belmerix.gind.gis.store_gis.GJaxbQueryResponse;
import fr.belmerix.gind.gis.store_gis.GJaxbUndeployGeoJSONFile;
import fr.belmerix.gind.gis.store_gis.GJaxbUndeployGeoJSONFileResponse;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.gind.emac.gis.store_gis.FaultMessage;
import fr.gind.emac.gis.store_gis.StoreGis;

import jakarta.activation.DataHandler;
import jakarta.jws.WebService;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.h2.Driver;
import org.h2gis.ext.H2GISExtension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(serviceName = "store_gis", portName = "store_gisSOAP", targetNamespace = "http://www.emac.gind.fr/gis/store_gis/", wsdlLocation = "wsdl/store-gis.wsdl", endpointInterface = "fr.gind.emac.gis.store_gis.StoreGis")
public class H2GisStoreGisImpl implements StoreGis {
	
	private static final Logger LOG=LoggerFactory.getLogger(H2GisStoreGisImpl.class.getName());
	
	/**
	 * Connection settings taken from the constructor context; they are read only when
	 * getConnection opens a new connection.
	 */
	private String url=null;
	private String login=null;
	private String pwd=null;
	/**
	 * The single shared connection: null until the first getConnection call, and set back to null
	 * by shutdown so the next call reconnects.
	 */
	private Connection connection=null;
	/**
	 * Kept so shutdown can deregister the exact driver instance registered in getConnection.
	 */
	private Driver driver=null;
	private RepositoryManager repositoryManager;
	/**
	 * Static, so every instance of this class reads and writes the same map. Keys are upper-cased
	 * table names, and shutdown drops every table listed here, including tables loaded through
	 * another instance.
	 */
	private static  Map<String, GJaxbTable> TABLES_MAPPING = new HashMap<String, GJaxbTable>();
	/**
	 * Replaced in the constructor by the plugin manager's map and cleared by shutdown;
	 * convertToNode asks the plugin manager directly rather than reading this map.
	 */
	protected Map<QName, GJaxbEffectiveMetaModel> allMetaModels = new HashMap<>();

	/**
	 * When true, loadGeoJSONFile also creates a spatial index on THE_GEOM for each loaded table.
	 */
	private boolean indexActivated = false;
	
	public H2GisStoreGisImpl(Map<String, Object> context) throws Exception {
		// The URL, login and password keys are required; the indexation and repository keys are
		// optional.
		if (context.get("h2gis-database-url")==null) {
			throw new UncheckedException("Configuration Error: h2gis-database-url cannot be null!!!");
		}
		if (context.get("h2gis-database-login")==null) {
			throw new UncheckedException("Configuration Error: h2gis-database-login cannot be null!!!");
		}
		if (context.get("h2gis-database-pwd")==null) {
			throw new UncheckedException("Configuration Error: h2gis-database-pwd cannot be null!!!");
		}
		if (context.get("h2gis-indexation")!=null) {
			// Boolean.valueOf on the text gives true only for "true" in any letter case, so "TRUE"
			// enables indexing while "yes" or "1" leave it off.
			indexActivated = Boolean.valueOf(context.get("h2gis-indexation").toString());
		}

		this.url = context.get("h2gis-database-url").toString();
		this.login = context.get("h2gis-database-login").toString();
		this.pwd = context.get("h2gis-database-pwd").toString();	
		this.repositoryManager = new RepositoryManager();
		// The repository is initialized only when a repository path is given in the context.
		if (context.get("h2gis-database-repository")!=null) {
			repositoryManager.initialize((String)context.get("h2gis-database-repository"));
		}

		allMetaModels = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap();

		// These four statements make the first call to getConnection. The aliases let SQL call the
		// H2GIS loaders, and IF NOT EXISTS lets a later construction against the same database
		// pass the alias step.
		execute("CREATE ALIAS IF NOT EXISTS H2GIS_EXTENSION FOR \"org.h2gis.ext.H2GISExtension.load\";");
		execute("CALL H2GIS_EXTENSION();");
		execute("CREATE ALIAS IF NOT EXISTS H2GIS_SPATIAL FOR \"org.h2gis.functions.factory.H2GISFunctions.load\";");
		execute("CALL H2GIS_SPATIAL();");
	}
	
	/**
	 * Returns the live static map rather than a copy, so changes made by callers are seen by every
	 * instance.
	 */
	public Map<String, GJaxbTable> getTablesMapping() {
		return TABLES_MAPPING;
	}
	
	public RepositoryManager getRepositoryManager() {
		return repositoryManager;
	}
	
	public void shutdown() throws Exception {
		// Does nothing when no connection is open. A failing DROP stops the loop and leaves the
		// connection open and the map uncleared.
		if (connection!=null) {
			LOG.debug("NUMBER OF TABLE DO DELETE: "+TABLES_MAPPING.size());
			for (Map.Entry<String, GJaxbTable> entry : TABLES_MAPPING.entrySet()) {
				String tableName = entry.getKey();
				LOG.debug("DROP TABLE `" + tableName+"`");
				// IF EXISTS lets the loop continue past tables that were already dropped outside
				// this map.
				execute("DROP TABLE " + quoteIdentifier(tableName) + " IF EXISTS");
			}
			getTablesMapping().clear();
			allMetaModels.clear();
			connection.close();
			connection=null;
			// Unloads H2's own registration and then deregisters the instance created in
			// getConnection, so a later getConnection starts from a fresh driver.
			Driver.unload();
			DriverManager.deregisterDriver(driver);
			LOG.debug("*********** DELETE CONNECTION FOR H2GIS *****************");
		}
	}
	
	/**
	 * Loads the driver through the thread's context class loader, registers it, connects with the
	 * stored settings and loads H2GIS on the new connection. It is not synchronized itself; the
	 * shared connection is reached through execute and executeQuery, which are.
	 */
	public Connection getConnection() throws Exception {
		if (connection==null) {
			LOG.debug("Loading custom class loader for H2 driver: "+Thread.currentThread().getContextClassLoader().toString());
			driver = (Driver) Class.forName("org.h2.Driver", true, Thread.currentThread().getContextClassLoader()).newInstance();
			LOG.debug("Loaded H2 driver: "+driver.toString()+" - "+driver.getMinorVersion()+" - "+driver.getMajorVersion());
			DriverManager.registerDriver(driver);
			connection = DriverManager.getConnection(url, login, pwd);
			H2GISExtension.load(connection);
			LOG.debug("*********** CREATE NEW CONNECTION FOR H2GIS *****************");
		}
		return connection;
	}
	
	/** Reads every row of rs, then closes the statement behind it. */
	public List<Map<String, Object>> getResult(ResultSet rs) throws Exception {
	    // Each row becomes a map keyed by the column name from the metadata. When two columns
	    // share a name, the later column overwrites the earlier one. JDBC column indexes start at
	    // 1.
	    List<Map<String, Object>> res= new ArrayList<Map<String, Object>>();
	    ResultSetMetaData rsmd = rs.getMetaData();
	    int columnsNumber = rsmd.getColumnCount();
	    while (rs.next()) {
	        Map<String, Object> map = new HashMap<String, Object>();
	        for (int i = 1; i <= columnsNumber; i++) {
	            map.put(rsmd.getColumnName(i),rs.getObject(i));
	        }
	        res.add(map);
	    }
	    // Closing the statement also closes rs, so the caller must not read rs afterwards. This is
	    // where a statement opened by executeQuery is released.
	    rs.getStatement().close();
		return res;
	}
	
	/**
	 * Returns JDBC's Statement.execute result: true when the first result is a result set. The
	 * statement is closed in finally even when the query fails.
	 */
	public synchronized boolean execute(String query) throws Exception {
		Statement st = null;
		try {
			st = getConnection().createStatement();
			return st.execute(query);
		} finally {
			if (st!=null) {
				st.close();
			}
		}
	}
	
	/**
	 * The statement is left open because the returned result set depends on it. The caller must
	 * close it, directly through rs.getStatement().close() or by passing rs to getResult.
	 */
	public synchronized ResultSet executeQuery(String query) throws Exception {
		Statement st = getConnection().createStatement();
		return st.executeQuery(query);
	}
	
	/**
	 * Rejects null and any name containing a backtick, the quote character used here, so a name
	 * cannot end the quoting early; for example roads becomes `roads`.
	 */
	private static String quoteIdentifier(String name) {
		if (name == null || name.indexOf('`') >= 0) {
			throw new IllegalArgumentException("Invalid table name: " + name);
		}
		return "`" + name + "`";
	}
	
	private static String quoteLiteral(String value) {
		// Doubles each single quote inside the value: O'Hara becomes 'O''Hara'. A null value fails
		// on replace.
		return "'" + value.replace("'", "''") + "'";
	}
	

	@Override
	public GJaxbLoadGeoJSONFileResponse loadGeoJSONFile(GJaxbLoadGeoJSONFile parameters) throws FaultMessage {
		 GJaxbLoadGeoJSONFileResponse response = new GJaxbLoadGeoJSONFileResponse();
		 try {
			// the mapping file sits next to the geojson file: <name>_mapping.xml
			String path = parameters.getUrl().toString().substring(0,parameters.getUrl().toString().lastIndexOf("/")+"/".length());
			String geoJSONFileName = parameters.getUrl().toString().replace(path, "");
			String mappingFile = geoJSONFileName.replace(".geojson", "_mapping.xml");
			URL mappingFileURL = URIHelper.resolve(URI.create(path), mappingFile).toURL();
			GJaxbMappingModel mappingModel = XMLJAXBContext.getInstance().unmarshallDocument(mappingFileURL, GJaxbMappingModel.class);
			// Only the first table in the mapping model is used. Its name is upper-cased to match
			// the registry keys that convertToNode looks up.
			String tableName = mappingModel.getTable().get(0).getTableName().toUpperCase();
			LOG.debug("SELECT count(*)>0 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME like '"+tableName+"'");
			String quotedTable = quoteIdentifier(tableName);
			ResultSet tableExistsRS = executeQuery("SELECT count(*)>0 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME like "+quoteLiteral(tableName)); 
		    boolean found = false;
		    // count(*)>0 yields a single boolean row, so found ends up holding that row's value.
		    while (tableExistsRS.next()) {
		    	found=tableExistsRS.getBoolean(1);
		    	LOG.debug("found "+found);
		    }
		    tableExistsRS.getStatement().close();
		    // When the table already exists nothing is imported and the response count is left
		    // unset, but the mapping is still registered below.
		    if (found) {
				LOG.warn(tableName+" already exists in database.");		    	
		    } else {
				// GeoJsonRead imports the file at the given URL into a table with the given name;
				// both arguments are passed as escaped literals.
				execute("CALL GeoJsonRead("+quoteLiteral(parameters.getUrl().toString())+", "+quoteLiteral(tableName)+");");
				ResultSet rs = executeQuery("SELECT count(*) FROM " + quotedTable);
				List<Map<String, Object>> list = getResult(rs);
				// Reads the only row under the column name COUNT(*) and casts its value to long.
				long count = (long)list.get(0).get("COUNT(*)");
				response.setCount(count);
			}
			// We record the table informations, once the table is there
			getTablesMapping().put(tableName, mappingModel.getTable().get(0));
			LOG.debug("ADD TABLE: "+tableName);
			LOG.debug("NUMBER OF TABLE: "+getTablesMapping().size());
		    if (indexActivated) {
		    	// The index is named after the table plus _sp_idx, with any double quotes in the
		    	// table name doubled. IF NOT EXISTS turns a repeated load into a no-op.
		    	execute("CREATE SPATIAL INDEX  if not exists \""+tableName.replace("\"", "\"\"")+"_sp_idx\" ON "+quotedTable+"(THE_GEOM)");
			}
			return response;
		} catch (Exception e) {
			// Any failure is wrapped in a FaultMessage that keeps the original exception as its
			// cause.
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
		GJaxbQueryResponse response = new GJaxbQueryResponse();
		try { 
			// The query text is run exactly as received; its FROM clause must name a single table
			// that is registered in the mapping.
			ResultSet rs = executeQuery(parameters.getQuery());
			List<Map<String, Object>> list = getResult(rs);
			GJaxbGenericModel genModel = new GJaxbGenericModel();
			
			// The table list is parsed from the query text, because convertToNode takes the node
			// type and property mapping from that table's registered description.
			List<String> tables = findTables(parameters.getQuery());
			
			// Each row becomes one node with a fresh random id, so running the same query twice
			// gives nodes with different ids.
			for (Map<String, Object> map : list) {
				GJaxbNode node = convertToNode(map,tables);
				genModel.getNode().add(node);
			}
			response.setSingle(new GJaxbQueryResponse.Single());
			response.getSingle().setGenericModel(genModel);

			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Searches a lower-cased copy but cuts the original text, so the table names keep their case.
	 * The clause starts after the first " from " and ends before the last " where ". Example:
	 * SELECT * FROM `Roads` WHERE id=1 gives [Roads]. " from " must have a space on each side,
	 * otherwise an exception is thrown.
	 */
	public List<String> findTables(String query) throws Exception {
		String ts = query.toLowerCase();
		String res=null;
		if (ts.indexOf(" from ")==-1) {
			throw new Exception("No tables found!!!");
		} 
		if (ts.indexOf(" from ")>=0) {
			res=query.substring(ts.indexOf(" from ")+" from ".length());
			ts=ts.substring(ts.indexOf(" from ")+" from ".length());
		}
		if (ts.lastIndexOf(" where ")>=0) {
			res=res.substring(0,ts.lastIndexOf(" where "));
			ts=ts.substring(0,ts.lastIndexOf(" where "));
		}
		List<String> l = new ArrayList<String>();
		// A comma-separated FROM list gives several names, each trimmed and stripped of backticks.
		for (String table : res.split(",")) {
			l.add(table.trim().replace("`", ""));
		}
		return l;
	}
	

	/**
	 * The table list must hold exactly one name, and that name must have been registered by
	 * loadGeoJSONFile, because its description supplies the concept type, the property mappings
	 * and the style lookup.
	 */
	public GJaxbNode convertToNode(Map<String, Object> row, List<String> tablesNames) throws Exception {
		GJaxbNode node = new GJaxbNode();
		if (tablesNames.size()==0) {
			throw new Exception("No tables found!!!");
		} 
		if (tablesNames.size()>1) {
			throw new Exception("Several tables found!!! Not supported fro now!!!");
		}
		
		GJaxbTable table = getTablesMapping().get(tablesNames.get(0).toUpperCase());

		// The id is set before the properties are built so that ${id} in constants can resolve to
		// it.
		node.setId("gis_node_"+UUID.randomUUID());
		node.setType(table.getConceptName());
		node.getStatus().add(GJaxbStatusType.ACTIVE);
		// The concept found in the effective meta model supplies the display style copied onto the
		// geometry below.
		GJaxbEffectiveConceptType metaNode = EffectiveMetaModelPluginManager.getInstance().getConceptByType(table.getConceptName());
		if (metaNode==null) {
			throw new Exception("Impossible to find: "+table.getConceptName());
		}
		for (GJaxbPropertiesMapping propMapping : table.getPropertiesMapping()) {
			// Each mapping produces one property from a single source, either a column or a
			// constant.
			if (propMapping.getSource().size()>1) {
				throw new Exception("Several columnNames found!!! Not supported for now!!!");
			}
			String propertyName = propMapping.getTarget().getPropertyName();
			String propertyValue=null;

			GJaxbSource source = propMapping.getSource().get(0);
			if (source.getColumnName()!=null) {
				// The column name must match the result-set column name exactly. A missing column
				// and SQL NULL both give a null value.
				propertyValue = row.get(source.getColumnName())!=null?row.get(source.getColumnName()).toString():null;
			} else if (source.getConstant()!=null) {
				propertyValue = source.getConstant();
				// ${random} is replaced by a Math.random value in [0,1) and ${id} by the node id;
				// for example zone-${id} becomes zone-gis_node_ followed by the UUID.
				if (propertyValue.contains("${random}")) {
					propertyValue=propertyValue.replace("${random}", String.valueOf(Math.random()));
				}
				if (propertyValue.contains("${id}")) {
					propertyValue=propertyValue.replace("${id}", node.getId());
				}
			}
			node.getProperty().add(GenericModelHelper.createProperty(propertyName, propertyValue));
		}
		
		// The geometry is read from the THE_GEOM column, so the query must select it. Types other
		// than the four handled here, and a missing value, end in the final exception.
		Object geom = row.get("THE_GEOM");
		if (geom instanceof MultiPolygon) {
			MultiPolygon polygon = (MultiPolygon)geom;
			node.setGeolocation(new GJaxbNode.Geolocation());
			node.getGeolocation().getItemView().add(new GJaxbNode.Geolocation.ItemView());
			node.getGeolocation().getItemView().get(0).setArea(new GJaxbNode.Geolocation.ItemView.Area());
			// Style values are copied only when the concept defines an area style; the concept
			// itself must have a geolocation.
			if (metaNode.getGeolocation().getArea()!=null) {
				node.getGeolocation().getItemView().get(0).getArea().setFillColor(metaNode.getGeolocation().getArea().getFillColor());
				node.getGeolocation().getItemView().get(0).getArea().setFillOpacity(metaNode.getGeolocation().getArea().getFillOpacity());
				node.getGeolocation().getItemView().get(0).getArea().setStrokeColor(metaNode.getGeolocation().getArea().getStrokeColor());
				node.getGeolocation().getItemView().get(0).getArea().setStrokeDashArray(metaNode.getGeolocation().getArea().getStrokeDashArray());
				node.getGeolocation().getItemView().get(0).getArea().setStrokeOpacity(metaNode.getGeolocation().getArea().getStrokeOpacity());
				node.getGeolocation().getItemView().get(0).getArea().setStrokeWidth(metaNode.getGeolocation().getArea().getStrokeWidth());
			}
			// getCoordinates flattens every polygon and ring into one list. x becomes longitude
			// and y becomes latitude, both narrowed to float.
			for (Coordinate coord : polygon.getCoordinates()) {
				GJaxbPoint point = new GJaxbPoint();
				point.setLatitude((float) coord.y);
				point.setLongitude((float) coord.x);
				node.getGeolocation().getItemView().get(0).getArea().getPoint().add(point);
			}
			node.getGeolocation().getItemView().get(0).setRedesign(false);
		} else if (geom instanceof Point) {
			Point point = (Point)geom;
			node.setGeolocation(new GJaxbNode.Geolocation());
			node.getGeolocation().getItemView().add(new GJaxbNode.Geolocation.ItemView());
			node.getGeolocation().getItemView().get(0).setPoint(new GJaxbPoint());
			// The single coordinate maps y to latitude and x to longitude, as in the other
			// branches.
			node.getGeolocation().getItemView().get(0).getPoint().setLatitude((float) point.getCoordinate().y);
			node.getGeolocation().getItemView().get(0).getPoint().setLongitude((float) point.getCoordinate().x);
			if (metaNode.getGeolocation().getPoint()!=null) {
				node.getGeolocation().getItemView().get(0).getPoint().setImage(metaNode.getGeolocation().getPoint().getImage());
			}
		} else if (geom instanceof MultiLineString) {
			MultiLineString line = (MultiLineString)geom;
			node.setGeolocation(new GJaxbNode.Geolocation());
			node.getGeolocation().getItemView().add(new GJaxbNode.Geolocation.ItemView());
			node.getGeolocation().getItemView().get(0).setPolyline(new GJaxbNode.Geolocation.ItemView.Polyline());
			if (metaNode.getGeolocation().getPolyline()!=null) {
				node.getGeolocation().getItemView().get(0).getPolyline().setFillColor(metaNode.getGeolocation().getPolyline().getFillColor());
				node.getGeolocation().getItemView().get(0).getPolyline().setFillOpacity(metaNode.getGeolocation().getPolyline().getFillOpacity());
				node.getGeolocation().getItemView().get(0).getPolyline().setStrokeColor(metaNode.getGeolocation().getPolyline().getStrokeColor());
				node.getGeolocation().getItemView().get(0).getPolyline().setStrokeDashArray(metaNode.getGeolocation().getPolyline().getStrokeDashArray());
				node.getGeolocation().getItemView().get(0).getPolyline().setStrokeOpacity(metaNode.getGeolocation().getPolyline().getStrokeOpacity());
				node.getGeolocation().getItemView().get(0).getPolyline().setStrokeWidth(metaNode.getGeolocation().getPolyline().getStrokeWidth());
			}
			// The vertices of all line parts are concatenated into a single polyline point list.
			for (Coordinate coord : line.getCoordinates()) {
				GJaxbPoint point1 = new GJaxbPoint();
				point1.setLatitude((float) coord.y);
				point1.setLongitude((float) coord.x);
				node.getGeolocation().getItemView().get(0).getPolyline().getPoint().add(point1);
			}
			node.getGeolocation().getItemView().get(0).setRedesign(false);
		} else if (geom instanceof LineString) {
			LineString line = (LineString)geom;
			node.setGeolocation(new GJaxbNode.Geolocation());
			node.getGeolocation().getItemView().add(new GJaxbNode.Geolocation.ItemView());
			node.getGeolocation().getItemView().get(0).setPolyline(new GJaxbNode.Geolocation.ItemView.Polyline());
			if (metaNode.getGeolocation().getPolyline()!=null) {
				node.getGeolocation().getItemView().get(0).getPolyline().setFillColor(metaNode.getGeolocation().getPolyline().getFillColor());
				node.getGeolocation().getItemView().get(0).getPolyline().setFillOpacity(metaNode.getGeolocation().getPolyline().getFillOpacity());
				node.getGeolocation().getItemView().get(0).getPolyline().setStrokeColor(metaNode.getGeolocation().getPolyline().getStrokeColor());
				node.getGeolocation().getItemView().get(0).getPolyline().setStrokeDashArray(metaNode.getGeolocation().getPolyline().getStrokeDashArray());
				node.getGeolocation().getItemView().get(0).getPolyline().setStrokeOpacity(metaNode.getGeolocation().getPolyline().getStrokeOpacity());
				node.getGeolocation().getItemView().get(0).getPolyline().setStrokeWidth(metaNode.getGeolocation().getPolyline().getStrokeWidth());
			}
			for (Coordinate coord : line.getCoordinates()) {
				GJaxbPoint point1 = new GJaxbPoint();
				point1.setLatitude((float) coord.y);
				point1.setLongitude((float) coord.x);
				node.getGeolocation().getItemView().get(0).getPolyline().getPoint().add(point1);
			}
			node.getGeolocation().getItemView().get(0).setRedesign(false);
		} else {
			throw new Exception("Geometry not supported!!!");
		}
		return node;
	}
	
	/**
	 * Sorts the nodes by their area property parsed as a float, then reverses the list so the
	 * largest comes first, and adds a Compose composition edge between each node and the node just
	 * before it. Areas 10, 5 and 2 give two edges, 5 to 10 and 2 to 5. Every node needs a
	 * parseable area property.
	 */
	public void findParentNode(GJaxbGenericModel genModel) {
		List<GJaxbNode> nodesByArea = new ArrayList<GJaxbNode>(genModel.getNode());
		nodesByArea.sort(Comparator.comparing((GJaxbNode node) -> Float.parseFloat(GenericModelHelper.findProperty("area", node.getProperty()).getValue())));
		GJaxbNode parentNode = null;
		// The sort is stable, so after the reverse, nodes with equal areas appear in the opposite
		// of their original order.
		Collections.reverse(nodesByArea);
		for (GJaxbNode node : nodesByArea) {
			if (parentNode!=null) {
				GJaxbEdge containsEdge = GenericModelHelper.createEdgeBetweenNodes(node, parentNode, new QName("http://fr.belmerix.gind/uml-model", "Compose"), GJaxbRelationModeType.COMPOSITION);
				genModel.getEdge().add(containsEdge);
			}
			parentNode = node;
		}
	}


	@Override
	public GJaxbDeployGeoJSONFileResponse deployGeoJSONFile(GJaxbDeployGeoJSONFile parameters) throws FaultMessage {
		GJaxbDeployGeoJSONFileResponse response = new GJaxbDeployGeoJSONFileResponse();
		try {
			DataHandler zip = parameters.getPackage().getZip();
			// The uploaded zip is stored under the request name, and the result's main directory
			// is then searched for the data file.
			RepositoryManager.RepositoryResult repoResult = repositoryManager.addResource(parameters.getName(),zip);
			File dir = repoResult.getMainDirectory();
			File geoJSON = null;
			// The first .geojson in getAllFiles order is used and any others are ignored.
			for (File f : FileUtil.getAllFiles(dir)) {
				if ("geojson".equals(FileUtil.getExtension(f.getName().trim()))) {
					geoJSON = f;
					break;
				}
			}
			if (geoJSON==null) {
				throw new Exception("geoJSONFile cannot be null (.geojson) !!!");
			}
			String osName = System.getProperty("os.name");
			LOG.debug("OS NAME "+osName);
			String tableName = "";
			// The separator is chosen by OS name because File.toString uses the platform
			// separator. The name is the text between the last separator and the last dot, so
			// /repo/x/roads.geojson gives roads.
			if (osName.toLowerCase().contains("windows")) {
				tableName = geoJSON.toString().substring(geoJSON.toString().lastIndexOf("\\")+"\\".length(),geoJSON.toString().lastIndexOf("."));
			} else {
				 tableName = geoJSON.toString().substring(geoJSON.toString().lastIndexOf("/")+"/".length(),geoJSON.toString().lastIndexOf("."));
			}
			LOG.debug("table name "+tableName);
			GJaxbLoadGeoJSONFile request = new GJaxbLoadGeoJSONFile();
			request.setUrl(geoJSON.toURI().toURL().toString());
			// The import itself goes through loadGeoJSONFile, which names the table from the
			// mapping file rather than from this file name. A fault raised there is wrapped again
			// by the catch below.
			GJaxbLoadGeoJSONFileResponse resp = loadGeoJSONFile(request);
			response.setCount(resp.getCount());
			response.setTableName(tableName);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	@Override
	public GJaxbUndeployGeoJSONFileResponse undeployGeoJSONFile(GJaxbUndeployGeoJSONFile parameters) throws FaultMessage {
		GJaxbUndeployGeoJSONFileResponse res = new GJaxbUndeployGeoJSONFileResponse();
		try {
			String tableName = parameters.getTableName();
			// Dropped without IF EXISTS, so a missing table fails before the repository resource
			// and the mapping entry are removed.
			execute("DROP TABLE " + quoteIdentifier(tableName));
			repositoryManager.deleteResource(tableName);
			// The registry key is upper-cased to match how loadGeoJSONFile stores it.
			getTablesMapping().remove(tableName.toUpperCase());
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	@Override
	public GJaxbGetGeoJSONFilesStoredResponse getGeoJSONFilesStored(GJaxbGetGeoJSONFilesStored parameters) throws FaultMessage {
		GJaxbGetGeoJSONFilesStoredResponse res = new GJaxbGetGeoJSONFilesStoredResponse();
		// The list comes from the in-memory registry, not from the database, so it holds only
		// tables registered since startup or since the last shutdown.
		for (GJaxbTable table : getTablesMapping().values()) {
			GJaxbGetGeoJSONFilesStoredResponse.GeoJSONFiles jsons = new GJaxbGetGeoJSONFilesStoredResponse.GeoJSONFiles();
			jsons.setName(table.getName());
			jsons.setClassifier(table.getClassifier());
			jsons.setTableName(table.getTableName());
			res.getGeoJSONFiles().add(jsons);
		}
		return res;
	}

}
