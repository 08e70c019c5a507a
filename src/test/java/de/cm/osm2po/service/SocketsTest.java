/*
 * Drives Sockets.Server and Sockets.Client through several cases: plain replies, a client's close,
 * a reply function that fails, and a server that stops and restarts. A second test covers a
 * handshake cut short. Each step relies on the state the previous steps left behind, so their
 * order matters.
 */
package de.cm.osm2po.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.logging.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SocketsTest {

	/**
	 * The one-minute timeout covers the wait of up to 25 s for reconnection.
	 */
	@Test(timeout = 60_000)
	public void repliesByeAndServerGone() throws Exception {
		int port = ProgramsTest.freePort();
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		Sockets.Server server = new Sockets.Server(port, Log.empty(), "key", line -> {
			requests.add(line);
			// Each line is upper-cased, and "fail" gets null, which is the failing reply.
			return "fail".equals(line) ? null : line.toUpperCase();
		});

		Sockets.Client client = new Sockets.Client("localhost", port, "key", Log.empty());
		assertEquals("ABC", client.sendMessage("abc"));
		assertEquals("DEF", client.sendMessage("def"));
		client.close();
		assertTrue(client.isOffline());
		// The server took the BYE token itself, so it never reached the reply function.
		assertEquals(List.of("abc", "def"), requests);

		// A failing reply ends that connection, so the client goes offline instead of waiting.
		Sockets.Client failed = new Sockets.Client("localhost", port, "key", Log.empty());
		assertNull(failed.sendMessage("fail"));
		assertTrue(failed.isOffline());

		Sockets.Client other = new Sockets.Client("localhost", port, "key", Log.empty());
		// Closed while the server is down, a client stays closed when the server is back.
		Sockets.Client closed = new Sockets.Client("localhost", port, "key", Log.empty());
		server.close();
		// With the server gone, sendMessage returns null instead of throwing.
		assertNull(closed.sendMessage("ghi"));
		closed.close();
		assertNull(other.sendMessage("ghi"));
		assertTrue(other.isOffline());

		// The reconnector's first try comes 10 s after the last one.
		server = new Sockets.Server(port, Log.empty(), "key", String::toUpperCase);
		// Polls every 100 ms for up to 25 s, which is enough for the reconnector's first try.
		for (int i = 0; i < 250 && other.isOffline(); i++) {
			Thread.sleep(100);
		}
		assertEquals("JKL", other.sendMessage("jkl"));
		Thread.sleep(1000);
		// A second later, the client that was closed during the outage has still not reconnected.
		assertTrue(closed.isOffline());
		other.close();
		server.close();
	}

	@Test
	public void brokenAuthIsRetriedNotForbidden() throws Exception {
		try (ServerSocket half = new ServerSocket(0)) {
			// Sends the hello, then drops the connection before answering the key.
			new Thread(() -> {
				try (Socket socket = half.accept()) {
					socket.getOutputStream().write("1,<BYE>\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			Sockets.Client client = new Sockets.Client("localhost", half.getLocalPort(), "key", Log.empty());
			// A connection dropped during authentication leaves the client offline, not forbidden.
			assertFalse(client.isForbidden());
			assertTrue(client.isOffline());
			client.close();
		}
	}
}
