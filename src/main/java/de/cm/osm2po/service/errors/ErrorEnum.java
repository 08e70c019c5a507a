/*
 * Error codes for the service, each pairing an internal error number with the HTTP status to
 * answer with, plus a localized message text for that number. The texts come from a properties
 * resource loaded once when the enum class initializes. Lookup tries a language-specific key, then
 * a default key, then an empty string, and fills placeholders with MessageFormat.
 */
package de.cm.osm2po.service.errors;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public enum ErrorEnum {

	/**
	 * The first argument is the number used in message keys and toString, the second the HTTP
	 * status returned by getHttpCode. For the rate-limit and capacity errors they differ, e.g. 444
	 * answers with 429.
	 */
	OK								(0, 200),
	
	ERR_ROUTE_NOT_FOUND 			(1, 404),
	ERR_TSP_NOT_FOUND 			    (2, 404),
	ERR_TOO_FEW_POINTS 			    (3, 400),

	
	ERR_ROUTER_NOT_FOUND			(10, 400),
	
	ERR_PARAMETER_INVALID 			(100, 400),
	ERR_SOURCE_TARGET_EQUAL 		(110, 400),
	ERR_SOURCE_INVALID 				(111, 400),
	ERR_TARGET_INVALID 				(112, 400),

	ERR_SOURCE_NOT_FOUND 			(121, 404),
	ERR_TARGET_NOT_FOUND 			(122, 404),
	
	ERR_CLOSEST_VERTEX_NOT_FOUND    (123, 404),
	ERR_CLOSEST_OVERLAYNODE_NOT_FOUND (124, 404),

	
	ERR_NO_DATA_FOUND 				(200, 404),
	
	
	ERR_UNAUTHORIZED	 			(401, 401), // HTTP 401
	ERR_FORBIDDEN	 				(403, 403), // HTTP 403
	ERR_HTTP_METHOD_NOT_ALLLOWED	(405, 405), // HTTP 405	
	ERR_RATELIMIT_EXCEEDED			(444, 429), // HTTP 429 Too Many Requests

	ERR_RATELIMIT_EXPIRED			(445, 423),	// HTTP 423 Locked
	
	ERR_TOO_MANY_HEAVY_REQUESTS 	(510, 509),	// HTTP 509 Bandwidth Limit Exceeded
	ERR_DOWN_MAINTENANCE	 		(511, 503),	// HTTP 503 Service Unavailable
	ERR_OUT_OF_MEMORY			    (512, 507),	// HTTP 507 Insufficient Storage
	
	
	ERR_UNEXPECTED_EXCEPTION						(900, 500),
	ERR_UNEXPECTED_ILLEGAL_ARGUMENT					(901, 400),
	ERR_UNEXPECTED_NUMBER_FORMAT					(902, 400),
	ERR_UNEXPECTED_UNSUPPORTED_OPERATION			(903, 501),
	ERR_UNEXPECTED_ILLEGAL_STATE					(904, 500),
	;


	private static Properties messages;	
	
	static {
		try {
			messages = new Properties();
			// A relative name, so it resolves in the package of ServiceException. When the
			// resource is absent, every message is empty instead of failing.
			InputStream is = ServiceException.class.getResourceAsStream("errors.i18n");
			if (is != null) {
				messages.load(is);
				is.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String getLocalizedMessage(LangEnum lang, int errNo, Object... args) {
		String key = "ERR." + errNo;
		if (null == lang) lang = LangEnum.Default;
		// For number 121 it tries ERR.121. followed by the language code, then ERR.121 alone.
		String m = messages.getProperty(key + "." + lang.getLang());
		if (null == m) { // fallback Default
			m = messages.getProperty(key); 
		}
		if (null == m) {
			m = "";
		}
		
		// A call with no extra arguments passes an empty array, so formatting still runs and
		// MessageFormat quote rules apply to every text.
		if (args != null) {
			m = MessageFormat.format(m, args);
		}
		return m;
	}


	private int number;
	private int httpCode;

	ErrorEnum(int number, int httpCode) {
		this.number = number;
		this.httpCode = httpCode;
	}

	public int getNumber() {
		return number;
	}
	
	public int getHttpCode() {
		return httpCode;
	}

	public String getMessage(LangEnum lang, Object... args) {
		return getLocalizedMessage(lang, number, args);
	}
	
	@Override
	public String toString() {
		// Uses the default-language text, e.g. 121: followed by that message.
		return getNumber() + ": " + getMessage(null);
	}

}
