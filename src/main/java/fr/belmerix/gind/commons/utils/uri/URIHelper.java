/*
 * Resolves a relative reference against a base URI using java.net.URI rules.
 */
package fr.belmerix.gind.commons.utils.uri;

import java.net.URI;

public class URIHelper {

	public static URI resolve(URI base, String relative) {
		return base.resolve(relative);
	}
}
