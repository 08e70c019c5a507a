/*
 * Holds per-request data that Osm2poService fills before the filters run; cmd is null when the
 * query has no cmd parameter.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.Properties;

public class ServiceRequest {

	public HttpExchange htx;

	/** The parameter "cmd". */
	public String cmd;

	/** The query parameters, URL-decoded. */
	public Properties params;

	/** The client's address. */
	public String ip;
}
