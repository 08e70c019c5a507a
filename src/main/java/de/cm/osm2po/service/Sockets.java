/*
 * Line-based TCP messaging between a server that answers each text line through a supplied
 * function and a client that sends one line and blocks for one reply. Every message is a byte line
 * ended by CRLF, written by writeOutputStream and read back by readInputStream. On connect the
 * server sends the client its ID and the word that ends a session, then expects the API key line
 * and replies <OK> or AUTH failed. After that, each request line gets one response line until the
 * client sends that end word or disconnects. While offline, the client reconnects from a
 * background thread, and it stops that thread for good once the server refuses its key.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Sockets {
	
	private static final String CLIENT = "SOC Client ";
	private static final String SERVER = "SOC Server ";
	private static final String BYE = "<BYE>";
	private static final String OK = "<OK>";
	private static final String SPLITTER = ",";
	
	private Sockets() {}
	
    private static String readInputStream(InputStream is) throws Exception {
        return readInputStream(is, -1);
    }

    /**
     * Collects bytes up to LF and drops every CR, so both CRLF and bare LF endings work. End of
     * stream returns null and discards any bytes already collected. A non-negative maxLength
     * allows exactly that many bytes: with 3, the fourth content byte throws before it is stored.
     * Bytes are decoded with the platform default charset, matching getBytes in writeOutputStream.
     */
    private static String readInputStream(InputStream is, int maxLength) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        while (true) {
            int bint = is.read();
            if (-1 == bint) {
                return null;
            } else if (13 == bint) {
                continue;
            } else if (10 == bint) { // LF indicates message complete
                return new String(baos.toByteArray());
            } else {
                if (maxLength >= 0 && baos.size() >= maxLength) {
                    throw new IOException("line exceeds " + maxLength + " bytes");
                }
                baos.write(bint);
            }
        }
    }

    private static void writeOutputStream(OutputStream os, String s) throws Exception {
        os.write(s.getBytes());
        os.write(13); // CR + LF / \r \n
        os.write(10); // CR = Carriage Return / LF = Line Feed
    }
    

	
/*
	*********************************************************************************************
	S E R V E R
*/

	public static final class Server extends Thread {
		
		/**
		 * A counter shared by all servers in the JVM; each constructor increments it to name its
		 * thread Soc1, Soc2 and so on.
		 */
		private static int SERVERID = 0;

		private final ServerSocket serverSocket;
		private final Log log;
		/**
		 * Handlers add themselves when their thread starts and remove themselves when it ends, so
		 * the set holds the live connections that close() must shut down while those threads
		 * change it.
		 */
		private final Set<ClientHandler> clientHandlerSet = ConcurrentHashMap.newKeySet();
	    private final Function<String, String> ioFunction;
		private final int serverId;
		private final String apiKey;
		
		/**
		 * Binds the port and starts the accept thread before returning, so a constructed server is
		 * already listening. A null log falls back to stderr, and bind failures are logged and
		 * rethrown.
		 */
		public Server(int port, Log log, String apiKey, Function<String, String> io) throws Exception {
			this.log = null == log ? Log.stderr() : log;
			try {
				this.ioFunction = io;
				this.log.info(SERVER + "starting on Port " + port);
				this.serverSocket = new ServerSocket(port);
				this.serverId = ++SERVERID;
				this.apiKey = apiKey;
				this.setName("Soc" + this.serverId);
				this.start();
			} catch (Exception e) {
				this.log.error(SERVER + "not started. " + e);
				throw e;
			}
		}
		
		@Override
		public void run() {
			try {
				// IDs start at 1 for each server and also name the handler threads, e.g. Soc1-3
				// for the third client.
				int nextClientId = 1;
				while (true) {
					Socket clientSocket = serverSocket.accept();
					ClientHandler ch = new ClientHandler(this, clientSocket, nextClientId++, log, apiKey, ioFunction);
					ch.start();
				}
			} catch (SocketException se) {
				// close() closes the server socket, which makes accept throw a SocketException;
				// that case is expected and is not logged.
				if (!serverSocket.isClosed()) {
					log.error(se);
				}
			} catch (Exception e) {
				log.fatal(e);
			}
		}
		
		public void close() {
			try {
				log.info(SERVER + "closing with " + clientHandlerSet.size() + " active Clients");
				serverSocket.close();
				// Iterates a copy because each handler removes itself from the set as it ends.
				// Closing the client socket breaks the handler's blocked read, so join can return.
				for (ClientHandler ch : new ArrayList<>(clientHandlerSet)) {
					ch.clientSocket.close();
					ch.join();
				}
			} catch (Exception e) {
				log.warn(SERVER + "close() failed with: " + e);
			}
		}
		
		
		private static class ClientHandler extends Thread {

			private final Server server;
			private final Socket clientSocket;
			private final int clientId;
			private final Log log;
			private final String apiKey;
		    private final Function<String, String> ioFunction;
			
			public ClientHandler(Server server, Socket socket, int clientId, Log log, String apiKey,
					final Function<String, String> io) {
				this.server = server;
				this.clientSocket = socket;
				this.clientId = clientId;
				this.log = log;
				this.apiKey = apiKey;
				this.ioFunction = io;
				this.setName(server.getName() + "-" + clientId);
			}
			
			@Override
			public void run() {
				log.info(SERVER + "accepted Client ID " + clientId);
				server.clientHandlerSet.add(this);
				// try-with-resources closes the socket on every exit, including exceptions.
				try (clientSocket) {
					OutputStream os = clientSocket.getOutputStream();
					// The hello line, e.g. 3,<BYE>, tells the client its ID and the word that ends
					// the session.
					String clientInfo = clientId + SPLITTER + BYE; // Part 0: ID, Part 1: BYE
					writeOutputStream(os, clientInfo);
					// Caps the auth line at the key's byte length, so a longer line throws and
					// ends the connection. Without a configured key there is no cap and any key is
					// accepted.
					int maxAuthLength = null == apiKey ? -1 : apiKey.getBytes().length;
					String clientApiKey = readInputStream(clientSocket.getInputStream(), maxAuthLength).trim();
					log.info(SERVER + "received AUTH from Client ID " + clientId);
					boolean authOk = null == apiKey || apiKey.equals(clientApiKey);
					if (authOk) {
						writeOutputStream(os, OK);
					} else {
						log.error(SERVER + "AUTH failed Client ID " + clientId);
						writeOutputStream(os, "AUTH failed");
					}
					// After a failed auth the handler closes without reading any requests.
					if (authOk) {
						// Each request line is handed to ioFunction and its result is written back
						// as one line; null means the client closed the stream.
						while (true) {
							String request = readInputStream(clientSocket.getInputStream());
							if (null == request) {
								log.info(SERVER + "Client died ID " + clientId);
								break;
							} else if (BYE.equals(request)) {
								log.info(SERVER + "received " + request + " from Client ID " + clientId);
								writeOutputStream(os, BYE + " received. Closing Connection ID " + clientId);
								break;
							}
							String responseLine = ioFunction.apply(request);
							writeOutputStream(os, responseLine);
						}
					}
					log.info(SERVER + "closing connection to Client ID " + clientId);
					clientSocket.close();
				} catch (Exception e) {
					log.info(SERVER + "Client closed by " + e + " ID " + clientId);
				}
				// Runs after the catch too, so the handler leaves the set on every path.
				server.clientHandlerSet.remove(this);
			}
			
		}
	}




/*
	*********************************************************************************************
	C L I E N T
*/

	public static final class Client {
		
		private Log log;
		private final String host;
		private final int port;
		private final String apiKey;
		/**
		 * clientId and bye come from the server hello in connect and are replaced on each
		 * reconnect.
		 */
		private int clientId;
		/**
		 * Set at the start of each connect attempt until the hello has been parsed, and set again
		 * by closeSocket on any failure; sendMessage sends nothing while it is true.
		 */
		private boolean offline;
		private boolean forbidden;
		private String bye;
		private Socket socket;
		
		
		public Client(String host, int port, String apiKey, Log log) {
			this.log = null == log ? Log.stderr() : log;
			this.host = host;
			this.port = port;
			// Concatenation turns a null key into the text null, so a line is always sent for
			// auth.
			this.apiKey = apiKey + "";
			// The first attempt runs on the calling thread; a refused key means the reconnector is
			// never started.
			connect(0);
			if (!forbidden) {
				this.reconnector.start();
			}
		}
		
		/**
		 * Field initializers run before the constructor body, so this thread already exists when
		 * the constructor starts it.
		 */
		private Thread reconnector = new Thread(() -> {
			long attempt = 1;
			long maxSleep = 5L * 60L * 1000L; // 5 min
			long minSleep = 5L * 1000L; // 5 sek
			while (true) {
				try {
					while (true) {
						if (offline) {
							connect(attempt);
							if (forbidden) {
								return;
							} else if (offline) {
								attempt++;
							} else {
								attempt = 1;
							}
						}
						// The wait grows by 5 s per failed attempt: attempt 1 sleeps 10 s, attempt
						// 3 sleeps 20 s, and from attempt 59 on it stays at the 300 s cap. While
						// online, attempt stays 1, so the offline check repeats every 10 s.
						long sleepFor = minSleep + (minSleep * attempt);
						if (sleepFor > maxSleep) {
							sleepFor = maxSleep;
						}
						Thread.sleep(sleepFor);
					}
				} catch (InterruptedException ie) {
					// close() interrupts this thread, which ends the outer loop; any other
					// exception is logged and polling resumes.
					if (log != null) log.info(CLIENT + "Reconnector interrupted. ID " + clientId); 
					break;
				} catch (Exception e) {
					log.error(e);
				}
			}
		});
		
		private void closeSocket() {
			try {
				offline = true;
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
				log.warn(CLIENT + "socket closed with " + e + " ID " + clientId);
			}
		}
		
		
		/**
		 * Each call opens a fresh socket, parses the hello into clientId and bye, then sends the
		 * key as an ordinary message.
		 */
		private void connect(long attempt) {
			try {
				offline = true;
				forbidden = false;
				log.info(CLIENT + "#" + this.hashCode() +" connecting to " + host + ":" + port + " [" + attempt + ']');
				socket = new Socket(host, port);
				String serverHello = readInputStream(socket.getInputStream());
				// Part 0: ID, Part 1: BYE
				String[] clientInfos = serverHello.split(SPLITTER);
				for (int i = 0; i < clientInfos.length; i++) {
					clientInfos[i] = clientInfos[i].trim();
				}
				// A missing or malformed hello, such as null at end of stream or one with no
				// comma, throws here, and the catch marks the client offline.
				clientId = Integer.parseInt(clientInfos[0]);
				bye = clientInfos[1];
				log.info(CLIENT + "#" + this.hashCode() + " received Info " + serverHello);
				// Must be cleared before the key is sent, because sendMessage returns null while
				// offline.
				offline = false;
				// A null reply is a broken exchange, not a refusal: sendMessage set offline again.
				String authReply = sendMessage(apiKey);
				forbidden = null != authReply && !OK.equals(authReply);
				if (forbidden) {
					closeSocket();
				}
			} catch (Exception e) {
				log.error(CLIENT + "#" + this.hashCode() +" not connected - " + e);
				closeSocket();
			}
		}
		
		
		public final boolean isOffline() {
			return offline;
		}

		
		public final boolean isForbidden() {
			return forbidden;
		}
		

		/**
		 * Synchronized so that one caller's write and reply read cannot interleave with another
		 * sendMessage or close. Any failure, including the server closing the stream, closes the
		 * socket and marks the client offline, which the reconnector then picks up.
		 */
		public synchronized String sendMessage(String msg) {
			if (offline) return null;
			try {
				writeOutputStream(socket.getOutputStream(), msg);
				String reply = readInputStream(socket.getInputStream());
				if (null == reply) {
					throw new IOException("connection closed by server");
				}
				return reply;
			} catch (Exception e) {
				log.error(CLIENT + "message not sent. " + e + " ID " + clientId);
				closeSocket();
				return null;
			}
		}
		
		
		public synchronized void close() {
			try {
				if (offline) {
					log.warn(CLIENT + "already closed ID " + clientId);
					// Also stopped while offline, so it cannot reopen the closed client later.
					reconnector.interrupt();
				} else {
					log.info(CLIENT + "closing connection ID " + clientId);
					// Sending the bye word lets the server leave its request loop and close its
					// side.
					if (null == sendMessage(bye)) {
						log.info(CLIENT + "Server already closed connection ID " + clientId);
					}
					reconnector.interrupt();
					// Waits until the reconnector has stopped, so it cannot reopen a connection
					// after the socket is closed below.
					reconnector.join();
					closeSocket();
				}
			} catch (Exception e) {
				log.info(CLIENT + "closed by " + e + " ID " + clientId);
			}
		}

	}

}
