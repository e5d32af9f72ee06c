/*
 * Runs a WebSocket server on a fixed, well-known port whose only job is to tell each connecting
 * client the port of the board WebSocket server, which the OS chooses. BoardWebSocketServer
 * creates and starts it from its own onStart and stops it once a board connects. In GUI mode, this
 * server's onStart is what opens the board page in the browser.
 */
package client;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/*
 *	Let the websocket connected to the board, and then distribute the port of Board's websocket to players.
 */
class BoardDistributionServer extends WebSocketServer {
	private int distributionPort;
	private BoardWebSocketServer webSocketServer;
	private boolean isCLI;
	
	BoardDistributionServer(Room_SettingFile.BoardOpenType type, int distributionPort, SettingFile.STARTMODE startMode, BoardWebSocketServer webSocketServer, boolean isCLI) {
		// Binds to OPEN_PORT in OPEN start mode and to ENTER_PORT otherwise, on all interfaces for
		// REMOTE boards and on loopback for every other type.
		super(new InetSocketAddress(type == Room_SettingFile.BoardOpenType.REMOTE ? "0.0.0.0":"127.0.0.1", startMode == SettingFile.STARTMODE.OPEN ? BoardWebSocketServer.OPEN_PORT:BoardWebSocketServer.ENTER_PORT));
		
		setReuseAddr(true);
		this.distributionPort = distributionPort;
		this.webSocketServer = webSocketServer;
		this.isCLI = isCLI;
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Message.printInfo(">> Distribution Server Close (%d) - %s", code, reason);
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		Message.printError("ERROR: Distribution WebSocket ERROR");
		Message.printError(ExceptionUtils.getStackTrace(e));
	}

	@Override
	public void onMessage(WebSocket conn, String data) {
		Message.printInfo(">> Distribution Server recv: %s", data);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		InetSocketAddress address = conn.getRemoteSocketAddress();
		Message.printInfo(">> Distribution Server Connect Successfully (IP: %s, Port: %d)", address.getAddress().getHostAddress(), address.getPort());
		// If the board server got port 51734, the client receives "port 51734" and so learns where
		// to connect next.
		conn.send(String.format("port %d", distributionPort));
	}

	@Override
	public void onStart() {
		Message.printInfo(">> Distribution Server Start (IP: %s, Port: %d)", getAddress().getAddress().getHostAddress(), getPort());
		// The page is opened only once this server is listening, so it can connect at once; CLI
		// mode opens nothing here.
		if(!isCLI) {
			webSocketServer.startHTML();
		}
	}
}
