/*
 * Loads a properties file into a string-keyed map, trimming each value, and exposes that map
 * directly.
 */
package fr.belmerix.gind.launcher;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The key/value settings read from a properties file. */
public class Configuration {

	/**
	 * Values are typed as Object so the map can serve as a Map<String, Object> service context,
	 * though only strings are put in it.
	 */
	private final Map<String, Object> properties = new HashMap<>();

	public Configuration(File file) throws IOException {
		Properties props = new Properties();
		try (Reader reader = new FileReader(file)) {
			props.load(reader);
		}
		for (String key : props.stringPropertyNames()) {
			// Properties keeps trailing spaces in values, so without the trim "port=8080 " would
			// keep its space.
			properties.put(key, props.getProperty(key).trim());
		}
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
