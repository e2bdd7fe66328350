package fr.belmerix.gind.commons.utils.ws;

import jakarta.xml.ws.Endpoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SPIWebServicePrimitives {

	/** The service publishes its own endpoints. */
	public static final String strictStandAloneMode = "strictStandAloneMode";

	/**
	 * Insertion-ordered, so endpoints are published and addresses listed in registration order;
	 * registering a name twice replaces the earlier implementation.
	 */
	private final Map<String, Object> implementations = new LinkedHashMap<>();
	private final List<Endpoint> endpoints = new ArrayList<>();
	private final List<String> addresses = new ArrayList<>();

	public abstract void onInit(Map<String, Object> context);

	public void registerWSImplementation(String name, Object implementation) {
		implementations.put(name, implementation);
	}

	public void start(Map<String, Object> context, String mode) throws Exception {
		onInit(context);
		for (Map.Entry<String, Object> entry : implementations.entrySet()) {
			String address = "http://" + context.get("host") + ":" + context.get("port") + "/" + entry.getKey();
			endpoints.add(Endpoint.publish(address, entry.getValue()));
			addresses.add(address);
		}
	}

	public List<String> getAllAddresses() {
		// Returns the live list itself, which stop empties.
		return addresses;
	}

	public void stop() throws Exception {
		for (Endpoint endpoint : endpoints) {
			endpoint.stop();
		}
		endpoints.clear();
		addresses.clear();
	}
}
