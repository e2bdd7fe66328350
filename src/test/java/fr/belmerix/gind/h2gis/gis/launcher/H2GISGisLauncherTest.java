/*
 * Tests H2GISGisLauncher start-up. A settings file with host, port and database settings must
 * publish store_gis and find_gis, serve their WSDL, and list the addresses and settings in
 * getInfo. A file without a database URL must make launch fail.
 */
package fr.belmerix.gind.h2gis.gis.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.belmerix.gind.h2gis.gis.GisServiceTestSupport;
import fr.belmerix.gind.launcher.Configuration;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class H2GISGisLauncherTest {

	private static File settings(String text) throws Exception {
		File file = File.createTempFile("h2gis", ".properties");
		// The file is deleted when the JVM exits.
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void startServesBothServicesThenStops() throws Exception {
		int port = GisServiceTestSupport.freePort();
		H2GISGisLauncher launcher = new H2GISGisLauncher();
		launcher.startRunner(new Configuration(settings("host=localhost\nport=" + port
				+ "\nh2gis-database-url=jdbc:h2:mem:launcher\nh2gis-database-login=sa\nh2gis-database-pwd=sa\n")));
		String info = launcher.getInfo();
		for (String service : new String[] { "store_gis", "find_gis" }) {
			String address = "http://localhost:" + port + "/" + service;
			assertTrue(info, info.contains(address));
			// Fetching ?wsdl and finding wsdl:definitions shows that each endpoint is actually
			// serving.
			assertTrue(new String(new URL(address + "?wsdl").openStream().readAllBytes()).contains("wsdl:definitions"));
		}
		// getInfo lists each setting as "key = value".
		assertTrue(info, info.contains("h2gis-database-url = jdbc:h2:mem:launcher"));
		launcher.stopRunner();
	}

	@Test
	public void startWithoutDatabaseUrlFails() throws Exception {
		File file = settings("host=localhost\nport=0\nh2gis-database-login=sa\nh2gis-database-pwd=sa\n");
		// launch catches the start failure, prints its root cause and returns false.
		assertFalse(new H2GISGisLauncher().launch(new String[] { file.getPath() }));
	}
}
