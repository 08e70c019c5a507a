/*
 * main reads the config, creates the numbered filters, starts an HTTP server on one context and
 * registers a shutdown hook. For each exchange, handle builds a ServiceRequest from the query and
 * client address and runs the filters' preHandle in order. If no filter answered the request
 * itself, handle writes the resulting ErrorEnum as plain text with its HTTP code. It then closes
 * the exchange and calls every filter's postHandle. The filter list is built once and then only
 * read by the request threads.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * HTTP service: runs the configured filters around each request and answers with an ErrorEnum,
 * OK when every filter passes. Started with the path of its config file.
 */
public final class Osm2poService {

	private static final String LOGPREFIX = "SRV ";

	private final Log log;
	private final List<ServiceFilter> filters;

	private Osm2poService(Log log, List<ServiceFilter> filters) {
		this.log = log;
		this.filters = filters;
	}

	public static void main(String[] args) throws Exception {
		Config config = new Config(new File(args[0]));
		List<ServiceFilter> filters = new ArrayList<>();
		// Filters are numbered from 1 with no gaps: the first missing number ends the scan, so
		// with keys 1, 2 and 4 only two filters load.
		for (int i = 1; ; i++) {
			String className = config.getProperty("service.filter." + i + ".class");
			if (null == className) break;
			// Each class needs a no-argument constructor; init runs in config order before the
			// server accepts requests.
			ServiceFilter filter = (ServiceFilter) Class.forName(className).getDeclaredConstructor().newInstance();
			filter.init(config, i);
			filters.add(filter);
		}
		int port = Integer.parseInt(config.getProperty("service.port", "8080"));
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(port), 0);
		httpServer.createContext("/", new Osm2poService(config.getLog(), filters)::handle);
		httpServer.start();
		config.getLog().info(LOGPREFIX + "started on Port " + port + " with " + filters.size() + " Filters");
		// The hook shuts the filters down before it stops the server.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (ServiceFilter filter : filters) {
				filter.shutDown();
			}
			httpServer.stop(0);
		}));
	}

	/** The first value of a request header, or null. */
	public static String getHeaderValue(Headers headers, String name) {
		return headers.getFirst(name);
	}

	private void handle(HttpExchange htx) {
		ServiceRequest sr = new ServiceRequest();
		sr.htx = htx;
		sr.params = new Properties();
		// The raw query is split before decoding, so an encoded & or = inside a value stays part
		// of it. For example, a=1&b gives a=1 and b as empty text, and a repeated name keeps its
		// last value.
		String query = htx.getRequestURI().getRawQuery();
		if (null != query) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				sr.params.setProperty(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		sr.cmd = sr.params.getProperty("cmd");
		sr.ip = htx.getRemoteAddress().getAddress().getHostAddress();

		ErrorEnum answer = ErrorEnum.OK;
		boolean answered = false;
		try {
			for (ServiceFilter filter : filters) {
				// The first filter that returns true ends the chain; an exception also skips the
				// remaining filters.
				answered = filter.preHandle(sr);
				if (answered) break;
			}
		} catch (ServiceException se) {
			answer = se.getErrorEnum();
		} catch (Exception e) {
			log.error(LOGPREFIX + "unexpected " + e);
			answer = ErrorEnum.ERR_UNEXPECTED_EXCEPTION;
		}

		// A filter that answered the request itself leaves no response here.
		ServiceResponse resp = null;
		boolean sent = true;
		if (!answered) {
			resp = new ServiceResponse();
			resp.httpCode = answer.getHttpCode();
			resp.body = answer.toString();
			try {
				// The content length is the UTF-8 byte count, not the character count.
				byte[] bytes = resp.body.getBytes(StandardCharsets.UTF_8);
				htx.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				htx.sendResponseHeaders(resp.httpCode, bytes.length);
				OutputStream os = htx.getResponseBody();
				os.write(bytes);
				os.close();
			} catch (Exception e) {
				log.warn(LOGPREFIX + "answer not sent. " + e);
				sent = false;
			}
		}
		// The exchange is closed whether or not an answer was written here.
		htx.close();
		// Every filter is called, including those whose preHandle never ran; when a filter
		// answered itself, resp is null and sent stays true.
		for (ServiceFilter filter : filters) {
			filter.postHandle(sr, resp, sent);
		}
	}
}
