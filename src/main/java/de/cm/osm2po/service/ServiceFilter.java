/*
 * Defines the contract that Osm2poService drives: init once at startup, preHandle and postHandle
 * around each request, and shutDown at exit.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.Config;

/**
 * Runs around each request of Osm2poService, created from "service.filter.<i>.class".
 */
public interface ServiceFilter {

	/** i is the filter's number, so it reads its own keys under "service.filter.<i>.". */
	void init(Config config, int i);

	/**
	 * @return true if this filter has answered the request itself
	 * @throws de.cm.osm2po.service.errors.ServiceException to refuse the request
	 */
	boolean preHandle(ServiceRequest sr) throws Exception;

	/** After the answer; sent is false when writing it failed. */
	void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent);

	/**
	 * Called from the service's shutdown hook, before the HTTP server stops.
	 */
	void shutDown();
}
