/*
 * Hosts the WebSocket server that a board web page connects to, and the local HTTP servers that
 * serve that page and saved history pages. The board server binds to an OS-chosen port. For
 * non-REMOTE boards, onStart starts a BoardDistributionServer on a fixed port that hands this port
 * to the page, while REMOTE boards are shown the port to connect to directly.
 * start_and_wait_Connect blocks on this object's monitor until the page sends
 * "initial_board_finish" or stopWebServer runs; after that, other page messages are queued for
 * recv and outgoing text goes out through send. Subclasses supply the page file name and the
 * reaction to a board that drops outside a game.
 */
package client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public abstract class BoardWebSocketServer extends WebSocketServer {
	public static final int OPEN_PORT = 2222;	//Distribution port in OPEN start mode
	public static final int ENTER_PORT = 2223;	//Distribution port in other start modes
	
	/**
	 * Filled by onMessage on the socket thread and drained by recv; it holds every message except
	 * the handshake "initial_board_finish".
	 */
	private BlockingQueue<String> recvData = new LinkedBlockingQueue<String>();
	private Room_SettingFile.BoardOpenType type;
	private Room room;
	private Game game;
	private SettingFile.STARTMODE startMode;
	private String gameType;
	private boolean isCLI;
	private boolean isPlay;
	/**
	 * Set only by stopWebServer; it ends the wait in start_and_wait_Connect and keeps onClose from
	 * treating the shutdown as a lost board.
	 */
	private boolean closing;
	/**
	 * True when the distribution port stayed busy through all of the constructor's retries;
	 * start_and_wait_Connect then returns without starting anything.
	 */
	private boolean port_used;
	/**
	 * When true, stopWebServer sends "exit" to the page before stopping.
	 */
	private boolean needCloseWeb;
	/**
	 * Read and written only under this object's monitor; set when the page reports
	 * "initial_board_finish".
	 */
	private boolean boardConnected;
	
	private BoardDistributionServer distributionServer;
	private HttpServer httpServer;			//Used for local HTTP server for loading JS files
	/**
	 * Static, so at most one history server runs at a time across all instances; openLocalHtml
	 * stops the previous one before creating another.
	 */
	private static HttpServer historyHttpServer;	//Used for viewing history game
	
	public BoardWebSocketServer(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Room room, Game game, String gameType, boolean isCLI, boolean isPlay, boolean needCloseWeb) throws Warning {
		// Port 0 lets the OS pick the port; the real number is read with getPort() in onStart and
		// passed to the distribution server.
		super(new InetSocketAddress(type == Room_SettingFile.BoardOpenType.REMOTE ? "0.0.0.0":"127.0.0.1", 0));
		
		setReuseAddr(true);
		setConnectionLostTimeout(0);	//Disable connection lost detection
		
		// Only BROWSER boards check the distribution port, polling up to 30 times 200 ms apart,
		// about 6 seconds, so a port still held by an earlier server has time to free up.
		if(type == Room_SettingFile.BoardOpenType.BROWSER) {
			int distPort = startMode == SettingFile.STARTMODE.OPEN ? OPEN_PORT : ENTER_PORT;
			boolean available = false;
			for(int retry = 0; retry < 30; retry++) {
				if(SocketConnect.canBind(distPort)) {
					available = true;
					break;
				}
				try { Thread.sleep(200); } catch (InterruptedException e) { }
			}
			if(!available) {
				port_used = true;
				if(!isCLI) {
					// Posted through invokeLater so the dialog is shown on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Message.printError("ERROR: Port is used.");
							JOptionPane.showMessageDialog(room, String.format("Port %d is already being used.", distPort), "Port ERROR", JOptionPane.INFORMATION_MESSAGE);
						}
					});
				}
				else {
					Message.printCLI("ERROR: Port is used.");
				}
			}
			else {
				port_used = false;
			}
		}
		
		this.type = type;
		this.room = room;
		this.game = game;
		this.startMode = startMode;
		this.gameType = gameType;
		this.isCLI = isCLI;
		this.isPlay = isPlay;
		this.needCloseWeb = needCloseWeb;
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean internal) {
		Message.printInfo(">> WebSocket Server Close (%d) - %s", code, reason);
		
		// A close during stopWebServer is expected and ignored; any other close ends the game when
		// playing, or goes to the subclass handler.
		if(!closing) {
			if(isPlay) game.close(null);
			else boardCloseErrorListener();	
		}
	}
	
	protected abstract void boardCloseErrorListener();

	@Override
	public void onError(WebSocket conn, Exception e) {
		Message.printError("ERROR: WebSocket Server ERROR");
		Message.printError(ExceptionUtils.getStackTrace(e));
	}

	@Override
	public void onMessage(WebSocket conn, String data) {
		Message.printInfo(">> WebSocket Server recv: %s", data);
		// This handshake message ends start_and_wait_Connect and is never queued for recv.
		if(data.equals("initial_board_finish")){
			synchronized (BoardWebSocketServer.this) {
				try {
					boardConnected = true;
					BoardWebSocketServer.this.notifyAll();
				}
				catch (Exception e) { }
			}
		}else {
			recvData.add(data);
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		InetSocketAddress address = conn.getRemoteSocketAddress();
		Message.printInfo(">> WebSocket Server Connect Successfully (IP: %s, Port: %d)", address.getAddress().getHostAddress(), address.getPort());
		
		// The page receives the game type as its first message after connecting.
		conn.send(gameType); 	//Send gameType to Board
		
		//After get the websocket, close the distribution server
		try {
			if(distributionServer != null) distributionServer.stop();
		}
		catch(Exception e) {
			Message.printError("ERROR: Stop Distribution ERROR");
			Message.printError(ExceptionUtils.getStackTrace(e));
		}
	}

	@Override
	public void onStart() {
		Message.printInfo(">> WebSocket Server Start (IP: %s, Port: %d)", getAddress().getAddress().getHostAddress(), getPort());
		
		// REMOTE boards get no distribution server, and startHTML only shows them the port. Other
		// types start the distribution server, which in GUI mode opens the page from its own
		// onStart.
		if(type == Room_SettingFile.BoardOpenType.REMOTE) startHTML();
		else {
			distributionServer = new BoardDistributionServer(type, getPort(), startMode, this, isCLI);
			distributionServer.start();
		}
	}
	
	/**
	 * A positive timeout waits that many milliseconds, so recv(5000) throws WEBSERVER_RECV_TIMEOUT
	 * if nothing arrives within 5 seconds. Zero or a negative value blocks until a message
	 * arrives. Interruption is turned into a WEBSERVER_RECV_ERROR Warning.
	 */
	public String recv(int timeout) throws Warning {
		
		try {
			String data;
			if(timeout > 0) {
				data = recvData.poll(timeout, TimeUnit.MILLISECONDS);
				
				if(data == null) throw new Warning(Warning.Type.WEBSERVER_RECV_TIMEOUT, "WEBSOCKET RECV TIMEOUT");
			}
			else data = recvData.take();
			
			return data;
		} 
		catch (InterruptedException e) {
			Message.printError(ExceptionUtils.getStackTrace(e));
			
			throw new Warning(Warning.Type.WEBSERVER_RECV_ERROR, "WEBSOCKET RECV ERROR");
		}
	}
	
	public String recv() throws Warning {
		return recv(0);
	}
	
	/**
	 * Goes to every open connection through broadcast.
	 */
	public void send(String data) {
		Message.printInfo("<< WebSocket Server send: %s", data);
		broadcast(data);
	}
	
	/**
	 * Returns at once, without starting, if the constructor found the distribution port busy.
	 * Otherwise it blocks the caller until the board reports ready or stopWebServer sets closing.
	 * Interruption ends the wait silently, and only a ready board is logged.
	 */
	public void start_and_wait_Connect() {
		if(port_used) return;
		
		start();
		Message.printInfo(">> Wait for Board connecting");
		Message.printCLI("Wait for Board connecting...");
		
		synchronized (BoardWebSocketServer.this) {
			try {
				//Wait by another thread call notify()
				while(!boardConnected && !closing) BoardWebSocketServer.this.wait();
			}
			catch (Exception e) { }
		}
		
		if(boardConnected) Message.printInfo(">> Board connected");
	}
	
	public void stopWebServer() {
		Message.printInfo(">> Close WebSocket Server");

		// Set before notifying, so the woken waiter sees closing and leaves its loop, and before
		// stop(), so the onClose calls that follow are ignored.
		closing = true;
		if(needCloseWeb) {
			// Sent before stop() because stop() closes the connections.
			send("exit"); 
		}
		
		//Wake up the thread waiting in start_and_wait_Connect()
		synchronized (BoardWebSocketServer.this) {
			BoardWebSocketServer.this.notifyAll();
		}

		try {
			stop();
		}
		catch(InterruptedException e) {
			Message.printError(ExceptionUtils.getStackTrace(e));
		}
		
		//Also close distribution server
		if(distributionServer != null) {
			try {
				distributionServer.stop();
			}
			catch(InterruptedException e) {
				Message.printError(ExceptionUtils.getStackTrace(e));
			}
			
			int distPort = startMode == SettingFile.STARTMODE.OPEN ? OPEN_PORT : ENTER_PORT;
			// Waits up to 15 tries 200 ms apart, about 3 seconds, for the distribution port to
			// become bindable, so a server created right after can take it; the outcome is only
			// logged.
			for(int i = 0; i < 15; i++) {
				if(SocketConnect.canBind(distPort)) break;
				try { Thread.sleep(200); } catch (InterruptedException e) { }
			}
			Message.printInfo(">> Distribution port %d released: %b", distPort, SocketConnect.canBind(distPort));
		}

		// Stop HTML HTTP server to release its port
		if(httpServer != null) {
			// A delay of 0 stops the server without waiting for exchanges in progress.
			httpServer.stop(0);
			httpServer = null;
		}
	}
	
	// Open a webpage in the user's default browser; returns true on success.
	// For online URLs (http/https), opens directly. For local files, opens the file:// URI
	// with the query string kept.
	public static boolean openWebpage(String index) {
		// Returns false without trying when the platform has no desktop or no browse support, for
		// example when headless.
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if(desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
			try {
				if(index.startsWith("http://") || index.startsWith("https://")) {
					desktop.browse(new URI(index));
				} else {
					// A query is split off and appended to the file URI, so "board.html?x=1" opens
					// board.html with ?x=1 rather than a file whose name contains the question
					// mark.
					int queryIdx = index.indexOf('?');
					if(queryIdx >= 0) {
						String filePath = index.substring(0, queryIdx);
						String query = index.substring(queryIdx);
						desktop.browse(new URI(new File(filePath).toURI().toString() + query));
					} else {
						desktop.browse(new File(index).toURI());
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	// Open a local HTML file in the user's default browser via a local HTTP server.
	public static boolean openLocalHtml(File htmlFile) {
		// A missing file returns false and leaves any running history server alone.
		if(!htmlFile.exists()) return false;
		try {
			// Stop the previous server if still running
			if(historyHttpServer != null) {
				historyHttpServer.stop(0);
				historyHttpServer = null;
			}
			File rootDir = htmlFile.getParentFile();
			// The cache lives as long as this server: each path is read from disk once, and a
			// failed read stores an empty body that is then served with status 200.
			ConcurrentHashMap<String, byte[]> fileCache = new ConcurrentHashMap<>();
			// Port 0 = OS picks a free port
			historyHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			historyHttpServer.createContext("/", exchange -> {
				String requestPath = exchange.getRequestURI().getPath();
				// Map request path to the HTML file's filename when requesting root
				if(requestPath.equals("/") || requestPath.isEmpty()) {
					requestPath = "/" + htmlFile.getName();
				}
				File file = new File(rootDir, requestPath.substring(1)); // strip leading "/"
				// Only existing regular files inside the HTML file's directory are served;
				// anything else, including paths that climb out with "..", gets a 404 with no
				// body.
				if(file.exists() && file.isFile() && isInsideRoot(rootDir, file)) {
					String contentType;
					if(requestPath.endsWith(".js")) {
						contentType = "application/javascript";
					} else if(requestPath.endsWith(".css")) {
						contentType = "text/css";
					} else if(requestPath.endsWith(".svg")) {
						contentType = "image/svg+xml";
					} else if(requestPath.endsWith(".html")) {
						contentType = "text/html; charset=utf-8";
					} else {
						// Other extensions fall back to the platform's content-type guess, then to
						// a generic binary type.
						contentType = Files.probeContentType(file.toPath());
						if(contentType == null) contentType = "application/octet-stream";
					}
					byte[] bytes = fileCache.computeIfAbsent(requestPath, k -> {
						try {
							return Files.readAllBytes(file.toPath());
						} catch (IOException e) {
							return new byte[0];
						}
					});
					exchange.getResponseHeaders().set("Content-Type", contentType);
					exchange.sendResponseHeaders(200, bytes.length);
					try (OutputStream os = exchange.getResponseBody()) {
						os.write(bytes);
					}
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			});
			historyHttpServer.start();
			String url = "http://127.0.0.1:" + historyHttpServer.getAddress().getPort() + "/" + htmlFile.getName();
			Message.printInfo(">> History HTTP server started at %s", url);
			// The result says only whether a browser opened; the server keeps running either way
			// until the next call replaces it.
			return openWebpage(url);
		} catch (IOException e) {
			Message.printError("Failed to start history HTTP server: %s", e.getMessage());
			// Fallback to direct file:// open
			return openWebpage(htmlFile.getAbsolutePath());
		}
	}

	// Serve the board HTML via a local HTTP server and open it in the browser.
	public void startHTML() {
		// Does nothing for types other than BROWSER and REMOTE.
		if(type == Room_SettingFile.BoardOpenType.BROWSER) {
			Message.printInfo(">> start opening browser");

			// Support 'xxx.html?... format'
			String htmlPath = getHtmlFileName();
			// For "web/board.html?mode=play" this gives filePath "web/board.html", query
			// "?mode=play" and root "web". A bare file name has a null parent, which isInsideRoot
			// treats as the current directory.
			int queryIdx = htmlPath.indexOf('?');
			String filePath = queryIdx >= 0 ? htmlPath.substring(0, queryIdx) : htmlPath;
			String query = queryIdx >= 0 ? htmlPath.substring(queryIdx) : "";
			File rootDir = new File(filePath).getParentFile();
			// Cached as in openLocalHtml, but responses here also let the browser cache them for a
			// day (86400 seconds).
			ConcurrentHashMap<String, byte[]> fileCache = new ConcurrentHashMap<>();

			try {
				// Port 0 lets the OS pick a free port
				httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				httpServer.createContext("/", new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						String requestPath = exchange.getRequestURI().getPath();
						// Map request path to the HTML file's filename when requesting root
						if(requestPath.equals("/") || requestPath.isEmpty()) {
							requestPath = "/" + new File(filePath).getName();
						}
						File file = new File(rootDir, requestPath.substring(1)); // strip leading "/"
						if(file.exists() && file.isFile() && isInsideRoot(rootDir, file)) {
							String contentType;
							if(requestPath.endsWith(".js")) {
								contentType = "application/javascript";
							} else if(requestPath.endsWith(".css")) {
								contentType = "text/css";
							} else if(requestPath.endsWith(".svg")) {
								contentType = "image/svg+xml";
							} else if(requestPath.endsWith(".html")) {
								contentType = "text/html; charset=utf-8";
							} else if(requestPath.endsWith(".wav")) {
								contentType = "audio/wav";
							} else if(requestPath.endsWith(".mp3")) {
								contentType = "audio/mpeg";
							} else {
								contentType = Files.probeContentType(file.toPath());
								if(contentType == null) contentType = "application/octet-stream";
							}
							byte[] bytes = fileCache.computeIfAbsent(requestPath, k -> {
								try {
									return Files.readAllBytes(file.toPath());
								} catch (IOException e) {
									return new byte[0];
								}
							});
							exchange.getResponseHeaders().set("Content-Type", contentType);
							exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
							exchange.sendResponseHeaders(200, bytes.length);
							try (OutputStream os = exchange.getResponseBody()) {
								os.write(bytes);
							}
						} else {
							exchange.sendResponseHeaders(404, -1);
						}
					}
				});
				httpServer.start();

				int httpPort = httpServer.getAddress().getPort();
				// The query is reattached to the HTTP URL so the page still receives it.
				String url = "http://127.0.0.1:" + httpPort + "/" + new File(filePath).getName() + query;
				Message.printInfo(">> HTTP server started at port %d", httpPort);
				// If no browser can be opened, nothing can connect, so the servers are shut down;
				// closing is set, so onClose stays quiet. This runs on the distribution server's own
				// thread, which its stop() waits for, so the shutdown runs on a thread of its own.
				if(!openWebpage(url)) new Thread(this::stopWebServer).start();
			} catch (IOException e) {
				// Fallback to opening the file directly
				Message.printError("ERROR: Failed to start HTTP server");
				Message.printError(e.getMessage());
				// If even the direct file open fails, the servers are shut down the same way.
				if(!openWebpage(htmlPath)) new Thread(this::stopWebServer).start();
			}

			Message.printInfo(">> finish opening browser");
		}
		else if(type == Room_SettingFile.BoardOpenType.REMOTE) {
			// REMOTE boards are served no page. The user is shown the board server's own port to
			// connect to, in the window title or on the CLI, and in play mode it is also printed
			// through printPlay.
			if(!isCLI) {
				room.changeTitle(String.format("Waiting for board connection at (Port %d)", getPort()));
			}
			else {
				Message.printCLI(String.format("Waiting for board connection at (Port %d)", getPort()));
				if(isPlay) Message.printPlay("%d", getPort());
				
			}
		}
	}

	/**
	 * The same port choice the constructor and stopWebServer make.
	 */
	protected int getDistributionPort() {
		return startMode == SettingFile.STARTMODE.OPEN ? OPEN_PORT:ENTER_PORT;
	}

	// Check that a requested file lies within the served root directory (current directory when null).
	private static boolean isInsideRoot(File rootDir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing, and Path.startsWith
		// compares whole name elements, so "web2/x" does not count as inside "web".
		File root = (rootDir != null ? rootDir : new File("")).getCanonicalFile();
		return file.getCanonicalFile().toPath().startsWith(root.toPath());
	}
	
	protected abstract String getHtmlFileName();
}
