/*
 * Parses every Cookie header of an HTTP exchange into a name-to-value map; a request without
 * cookies gives an empty map.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cookie {

	private Cookie() {}

	/** The request's Cookie headers ("a=1; b=2") as name to value. */
	public static Map<String, String> fromRequest(HttpExchange htx) {
		Map<String, String> cookies = new HashMap<>();
		List<String> headers = htx.getRequestHeaders().get("Cookie");
		if (null != headers) {
			for (String header : headers) {
				// Example: "a=1; x-api-key=blocked" gives a=1 and x-api-key=blocked. Pieces with
				// no = or with = first are dropped, a later duplicate name wins, and a value keeps
				// any further = signs.
				for (String pair : header.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}
		return cookies;
	}
}
