/*
 * Holds the status code and text body that Osm2poService writes when no filter answered the
 * request.
 */
package de.cm.osm2po.service;

public class ServiceResponse {

	public int httpCode;

	public String body;
}
