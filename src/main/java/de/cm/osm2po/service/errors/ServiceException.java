/*
 * Wraps an ErrorEnum that Osm2poService turns into the HTTP status and body of its answer; the
 * exception message is the enum's text.
 */
package de.cm.osm2po.service.errors;

/** Refuses a request with the given ErrorEnum, which becomes the answer. */
public class ServiceException extends Exception {

	private final ErrorEnum errorEnum;

	public ServiceException(ErrorEnum errorEnum) {
		super(errorEnum.toString());
		this.errorEnum = errorEnum;
	}

	public ErrorEnum getErrorEnum() {
		return errorEnum;
	}
}
