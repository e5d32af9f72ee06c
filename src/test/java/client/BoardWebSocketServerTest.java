/*
 * Tests BoardWebSocketServer over real sockets: a Java WebSocket client plays the board page, and
 * a raw HTTP/1.0 request checks the history file server. Each board test runs
 * start_and_wait_Connect on its own thread because that call blocks while it waits for a board,
 * then drives the server through recv, send and stopWebServer. Logged text is checked through
 * Message.queue.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

import support.StandIns;

/** Job 16: the board server in its two modes, and the history page's local server. */
class BoardWebSocketServerTest {
    static {
        // no desktop to browse with, as on the CI machines: a board page can't open
        System.setProperty("java.awt.headless", "true");
    }

    private static BoardWebSocketServer board(Room_SettingFile.BoardOpenType type) throws Warning {
        return board(type, true);
    }

    /**
     * Every board is for game Nim in OPEN start mode; only the board type and isCLI vary. The
     * subclass silences the close-error listener and names board.html as the page.
     */
    private static BoardWebSocketServer board(Room_SettingFile.BoardOpenType type, boolean isCLI) throws Warning {
        return new BoardWebSocketServer(type, SettingFile.STARTMODE.OPEN, null, null, "Nim", isCLI, false, true) {
            protected void boardCloseErrorListener() {}
            protected String getHtmlFileName() { return "board.html"; }
        };
    }

    /** A page's side of a connection: what it receives, in order. */
    private static WebSocketClient page(int port, BlockingQueue<String> received) throws Exception {
        // Each message joins the queue in arrival order and a close adds the marker "closed", so a
        // test can poll for either; the connection must open within 5 seconds.
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
            public void onOpen(ServerHandshake handshake) {}
            public void onMessage(String message) { received.add(message); }
            public void onClose(int code, String reason, boolean remote) { received.add("closed"); }
            public void onError(Exception e) {}
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        return client;
    }

    @Test
    void browserBoardIsFoundThroughTheDistributionPortAndTalksBothWays() throws Throwable {
        BoardWebSocketServer board = board(Room_SettingFile.BoardOpenType.BROWSER);
        Thread waiting = new Thread(board::start_and_wait_Connect);
        waiting.start();
        // each client has its own queue: the distribution client's close may come after the page's first message
        BlockingQueue<String> found = new LinkedBlockingQueue<>(), received = new LinkedBlockingQueue<>();
        // The distribution server is up once OPEN_PORT can no longer be bound; connecting before
        // that would be refused.
        StandIns.waitFor(() -> !SocketConnect.canBind(BoardWebSocketServer.OPEN_PORT), 5000);
        WebSocketClient distribution = page(BoardWebSocketServer.OPEN_PORT, found);
        // The distribution server's first message names the board's own port, e.g. "port 51234",
        // so substring(5) gives 51234.
        String port = found.poll(5, TimeUnit.SECONDS);
        assertTrue(port.matches("port \\d+"), port);

        WebSocketClient page = page(Integer.parseInt(port.substring(5)), received);
        // The board's first message to a page is the game name given to the constructor.
        assertEquals("Nim", received.poll(5, TimeUnit.SECONDS));
        // a connected board stops the distribution server
        assertEquals("closed", found.poll(5, TimeUnit.SECONDS));
        distribution.close();
        // The page reports that its board is drawn; after that, start_and_wait_Connect must return
        // within 5 seconds.
        page.send("initial_board_finish");
        waiting.join(5000);
        assertFalse(waiting.isAlive());

        page.send("move 2");
        assertEquals("move 2", board.recv(5000));
        // With no message pending, recv(100) gives up after 100 ms with WEBSERVER_RECV_TIMEOUT.
        assertEquals(Warning.Type.WEBSERVER_RECV_TIMEOUT, assertThrows(Warning.class, () -> board.recv(100)).getType());
        board.send("start 15");
        assertEquals("start 15", received.poll(5, TimeUnit.SECONDS));

        // Stopping must send "exit" to the page and release OPEN_PORT.
        board.stopWebServer();
        assertEquals("exit", received.poll(5, TimeUnit.SECONDS));
        assertTrue(SocketConnect.canBind(BoardWebSocketServer.OPEN_PORT));
    }

    @Test
    void browserBoardWhosePageCannotOpenShutsDownAndFreesItsPort() throws Throwable {
        // With isCLI false and a headless JVM the page can't be opened, so the wait must end on
        // its own within 10 seconds and OPEN_PORT must become free again.
        Thread waiting = new Thread(board(Room_SettingFile.BoardOpenType.BROWSER, false)::start_and_wait_Connect);
        waiting.start();
        waiting.join(10000);
        assertFalse(waiting.isAlive());
        StandIns.waitFor(() -> SocketConnect.canBind(BoardWebSocketServer.OPEN_PORT), 5000);
    }

    @Test
    void remoteBoardListensOnAllInterfacesAndShowsItsPort() throws Throwable {
        BoardWebSocketServer board = board(Room_SettingFile.BoardOpenType.REMOTE);
        new Thread(board::start_and_wait_Connect).start();
        // The port is only known once the board is listening, so the test waits for getPort() to
        // turn positive.
        StandIns.waitFor(() -> board.getPort() > 0, 5000);
        // Remote mode binds to the wildcard address so that other machines can connect.
        assertTrue(board.getAddress().getAddress().isAnyLocalAddress());
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        page(board.getPort(), received);
        assertEquals("Nim", received.poll(5, TimeUnit.SECONDS));
        // The user is told which port to connect to through the logged waiting line.
        assertTrue(String.join("", Message.queue).contains(String.format("Waiting for board connection at (Port %d)", board.getPort())));
        board.stopWebServer();
    }

    /**
     * Sends a bare HTTP/1.0 GET and reads until the server closes, so the result holds the status
     * line, headers and body.
     */
    private static String get(int port, String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void historyPageIsServedLocallyAndNothingOutsideItsFolder() throws Exception {
        Path root = Files.createTempDirectory("web");
        Files.writeString(root.resolve("secret.txt"), "secret");
        Path pages = Files.createDirectories(root.resolve("Nim"));
        File history = Files.writeString(pages.resolve("history.html"), "<p>history</p>").toFile();

        // openLocalHtml serves the file's folder over HTTP on a port it logs, and the test reads
        // that port back from the log line.
        BoardWebSocketServer.openLocalHtml(history);
        Matcher url = Pattern.compile("History HTTP server started at http://127.0.0.1:(\\d+)/").matcher(String.join("", Message.queue));
        assertTrue(url.find());
        int port = Integer.parseInt(url.group(1));

        assertTrue(get(port, "/").contains("<p>history</p>"));
        // %2e%2e is an encoded "..", so this asks for secret.txt one level above the served
        // folder, and the answer must be 404.
        assertTrue(get(port, "/%2e%2e/secret.txt").startsWith("HTTP/1.1 404"));
        // A missing file makes openLocalHtml return false.
        assertFalse(BoardWebSocketServer.openLocalHtml(new File(pages.toFile(), "missing.html")));
    }
}
