/*
 * Service filter that asks a separate rate-limit server, through a Sockets.Client, whether each
 * request may proceed. init reads the filter's settings and opens the connection. preHandle
 * identifies the caller, sends the caller's IP, user key and command as one line, and turns any
 * reply other than VALID into a ServiceException. postHandle logs when a resumable command's
 * response failed. Two request attributes carry the user key to later handlers and the resume key
 * from preHandle to postHandle.
 */
package de.cm.osm2po.service.filters;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.Cookie;
import de.cm.osm2po.service.Osm2poService;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.Sockets;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.security.RateLimit;
import de.cm.osm2po.service.security.RateLimiter;

import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class RateLimitFilter implements ServiceFilter {
	
	private static final String HTX_RLC_RESUME = "HTX_RLC_RESUME_KEY";
	public static final String HTX_RLC_USER = "HTX_RLC_USER";

	private Set<String> ignoreCmdSet;
	private Set<String> resumeCmdSet;
	
	private Log log;
	private Sockets.Client clientSocket;
	
	@Override
	public void init(Config config, int i) {
		
		log = config.getLog();
		if (null == log) log = Log.stderr();

		// Settings are read per filter index, e.g. service.filter.2.host, so several filters can
		// be configured side by side.
		String prefix = "service.filter." + i + ".";

		ignoreCmdSet = new HashSet<>(32);
		String ignoreCmdCsv = config.getProperty(prefix + "ignoreCmds"); 
		if (ignoreCmdCsv != null) {
			for (String cmd : ignoreCmdCsv.split(",")) {
				ignoreCmdSet.add(cmd.trim());
			}
		}
		
		resumeCmdSet = new HashSet<>(32);
		String resumeCmdCsv = config.getProperty(prefix + "resumeCmds"); 
		if (resumeCmdCsv != null) {
			for (String cmd : resumeCmdCsv.split(",")) {
				resumeCmdSet.add(cmd.trim());
			}
		}
		String host = config.getProperty(prefix + "host", "localhost");
		int    port = Integer.parseInt(config.getProperty(prefix + "port", "9999"));
		String apiKey = config.getProperty(prefix + "apikey");
		
		log.info("Starting " + this.getClass().getSimpleName() + " at " + new Date());
		// Connects immediately and starts the client's reconnect thread unless the key is refused.
		clientSocket = new Sockets.Client(host, port, apiKey, log);
	}

	@Override
	public boolean preHandle(ServiceRequest sr) throws Exception {

		// Cleared first so that postHandle only sees a resume key when this call got past every
		// check.
		sr.htx.setAttribute(HTX_RLC_RESUME, null);

		if (clientSocket.isOffline()) {
			throw new ServiceException(ErrorEnum.ERR_DOWN_MAINTENANCE);
		}
		
		// A null command is matched as NULL, so ignoreCmds can list it.
		String cmd = sr.cmd;	if (null == cmd) cmd = "NULL";
		if (ignoreCmdSet.contains(cmd)) {
			return false;
		}

		// The user key is the authenticated principal as name@realm, else the x-api-key header,
		// request parameter or cookie, in that order. It stays null for anonymous callers.
		String userKey = Optional.ofNullable(sr.htx.getPrincipal()).map(p -> p.getName() + "@" + p.getRealm()).orElse(null);
		if (null == userKey) {
			userKey = Osm2poService.getHeaderValue(sr.htx.getRequestHeaders(), "x-api-key");
			if (null == userKey) {
				userKey = sr.params.getProperty("x-api-key");
				if (null == userKey) {
					userKey = Cookie.fromRequest(sr.htx).get("x-api-key");
				}
			}
		}
		
		sr.htx.setAttribute(HTX_RLC_USER, userKey);
		
		String request = RateLimiter.validationParamsToString(sr.ip, userKey, sr.cmd);
				
		String response = clientSocket.sendMessage(request);
		
		RateLimit.Status status = RateLimit.Status.UNKNOWN;
		
		if (null == response) {
			status = RateLimit.Status.SERVICEDOWN;
		} else {
			// The reply must be the name of a Status constant; any other text makes valueOf throw
			// IllegalArgumentException.
			status = RateLimit.Status.valueOf(response);
		}
		
		if (status != RateLimit.Status.VALID) {
			switch (status) {
				case RATELIMIT: 
					throw new ServiceException(ErrorEnum.ERR_RATELIMIT_EXCEEDED);				
				case EXPIRED: 
					throw new ServiceException(ErrorEnum.ERR_RATELIMIT_EXPIRED);				
				case SERVICEDOWN:
					throw new ServiceException(ErrorEnum.ERR_DOWN_MAINTENANCE);
				default:
					throw new ServiceException(ErrorEnum.ERR_UNAUTHORIZED);
			}
		}
		
		// Only identified users get a resume key; for user key k and command route it is k,route.
		if (userKey != null && resumeCmdSet.contains(sr.cmd)) {
			String resumeKey = userKey + "," + sr.cmd;
			sr.htx.setAttribute(HTX_RLC_RESUME, resumeKey);
		}

		return false;
	}
	
	@Override
	public void shutDown() {
		clientSocket.close();
	}
	
	/* A resumable cmd whose response failed or was not sent would need its counter
	 * decremented; this is only logged here.
	 */
	@Override
	public void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent) {
		if (clientSocket.isOffline()) return;
		if (!sent || null == resp || resp.httpCode != 200) {
			// preHandle left this null for non-resumable commands, anonymous callers and requests
			// it rejected.
			String resumeKey = (String) req.htx.getAttribute(HTX_RLC_RESUME);
			if (resumeKey != null) {
				log.error(this.getClass().getSimpleName() + resumeKey + " counter must be decremented");
			}
		}
	}
}
