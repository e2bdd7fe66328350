/*
 * Builds a CXF SOAP proxy that sends FindGisCallback messages to the given address.
 */
package fr.belmerix.gind.find.gis.client;

import fr.belmerix.gind.gis.find_gis.FindGisCallback;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class FindGisCallbackClient {

	public static FindGisCallback createClient(String address) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(FindGisCallback.class);
		factory.setAddress(address);
		return factory.create(FindGisCallback.class);
	}
}
