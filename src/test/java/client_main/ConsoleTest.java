/*
 * Runs the launcher jar as a child process in its --cli and --play modes, with menu choices typed
 * on standard input. Each test asserts on the process output and on files in a program folder that
 * StandIns prepares with a Nim setting. run() reads standard output to the end before waiting, so
 * the child never stalls on a full pipe, and it requires exit code 0. The server is started inside
 * each test and stopped after every test.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import support.StandIns;

/** Jobs 11 to 13: the launcher jar in its console modes, as a user starts it. */
class ConsoleTest {

    @AfterEach
    void stopServer() {
        StandIns.stopServer();
    }

    /**
     * readAllBytes returns only when the child closes its standard output. The output is passed as
     * the assertion message so a failing exit code shows what the launcher printed.
     */
    private static String run(Process process) throws Exception {
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    @Test
    void consoleMenusShowChangeAndUpdate() throws Exception {
        StandIns.startServer("CG,1.0.0,http://127.0.0.1/none", "Nim,1.0.1," + StandIns.updateOnServer());
        Path folder = StandIns.programFolder(true);
        StandIns.nimSetting(folder, "alice", "OPEN", "GENERAL", 1);

        // Settings; Room Setting > Board Open Type > Remote, back twice; Game Update > Reload > Nim, back; Quit
        String out = run(StandIns.launcher(folder, "1\n5\n1\n1\n3\n8\n7\n1\n2\n3\n8\n", "--cli"));

        assertTrue(out.contains("GameType: Nim"), out);
        assertTrue(out.contains("Account: alice"), out);
        assertTrue(Files.readString(folder.resolve("Setting/Room.config")).contains("BoardOpenType=REMOTE"));
        assertTrue(out.contains("Nim (1.0.1)"), out);
        assertTrue(out.contains("Finish Updating Game Library"), out);
        assertEquals("new board", Files.readString(folder.resolve("WebServer/Nim/board.html")));
        assertTrue(out.contains("Shutting down..."), out);
    }

    @Test
    void startGameRunsTheLibrarysUpdateAndAFailedOneKeepsTheLibrary() throws Exception {
        // Swapping the file name points the Nim entry at a download that fails, while the served
        // version still differs from the installed one.
        String missing = StandIns.updateOnServer().replace("Nim.zip", "Missing.zip");
        StandIns.startServer("CG,1.0.0,http://127.0.0.1/none", "Nim,1.0.1," + missing);
        Path folder = StandIns.programFolder(true);
        StandIns.nimSetting(folder, "alice", "OPEN", "GENERAL", 1);

        // Start Game twice, Quit: each time the version check asks for the update, which fails
        String out = run(StandIns.launcher(folder, "6\n6\n8\n", "--cli"));
        // A split limit of -1 keeps trailing empty strings, so the piece count minus one equals
        // the number of occurrences, even when the error ends the output. Two errors show the
        // library was kept and checked again on the second Start Game.
        assertEquals(2, out.split("ERROR: Update Game Library ERROR", -1).length - 1, out);
    }

    @Test
    void playModeOpensARoomThatAnotherPlayerEntersById() throws Exception {
        StandIns.startServer("CG,1.0.0,http://127.0.0.1/none", "Nim,1.0.0,http://127.0.0.1/none");
        // The host and the guest get separate program folders. The host's count is 2 and the
        // guest's is 3, so the final assertions show which count is played.
        Path host = StandIns.programFolder(true), guest = StandIns.programFolder(true);
        StandIns.nimSetting(host, "alice", "OPEN", "GENERAL", 2);
        // A remote board type makes the host wait for a board client. A zero repeat delay starts
        // each game without a pause.
        Files.writeString(host.resolve("Setting/Room.config"), "BoardOpenType=REMOTE\nRepeatGameDelay=0\n");
        StandIns.nimSetting(guest, "bob", "ENTER", "GENERAL", 3);

        Process opener = StandIns.launcher(host, "", "--play");
        // the session waits for its remote board, whose port comes first
        BufferedReader hostLines = new BufferedReader(new InputStreamReader(opener.getInputStream(), StandardCharsets.UTF_8));
        // The port line is $$$> followed by four or five digits. The matcher starts on an empty
        // string so the first check fails. Each line read is copied to hostOut and then tested by
        // the loop's update. If the stream ends first, port stays unmatched.
        Pattern portLine = Pattern.compile("\\$\\$\\$>(\\d{4,5})");
        Matcher port = portLine.matcher("");
        StringWriter hostOut = new StringWriter();
        for (String line; !port.matches() && (line = hostLines.readLine()) != null; port = portLine.matcher(line))
            hostOut.write(line + System.lineSeparator());
        assertTrue(port.matches(), "no board port");
        // Sending initial_board_finish on open lets the host's session continue past its wait for
        // the board.
        WebSocketClient board = new WebSocketClient(new URI("ws://127.0.0.1:" + port.group(1))) {
            public void onOpen(ServerHandshake handshake) { send("initial_board_finish"); }
            public void onMessage(String message) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception e) {}
        };
        assertTrue(board.connectBlocking(5, TimeUnit.SECONDS));
        // The guest enters room 1, the id the host printed as $$$>1.
        Process enterer = StandIns.launcher(guest, "", "--play", "1");
        String guestOut = run(enterer);
        // The rest of the host's output is drained into hostOut before the host is waited on, so
        // the host cannot block on its pipe.
        hostLines.transferTo(hostOut);
        assertTrue(opener.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, opener.exitValue(), hostOut.toString());

        assertTrue(hostOut.toString().contains("$$$>1" + System.lineSeparator()), hostOut.toString());
        assertTrue(hostOut.toString().contains("FINISH 2 GAMES"), hostOut.toString());
        // the entering player plays the room's count, not its own
        assertTrue(guestOut.contains("FINISH 2 GAMES"), guestOut);
        assertTrue(guestOut.contains("Win: 1, Lose: 1"), guestOut);
    }

    @Test
    void logOptionsWriteTheDebugLogToStderrOrToAFile() throws Exception {
        Path folder = StandIns.programFolder(true);
        // --debug writes the log to standard error, which is read here; run() then reads standard
        // output and checks the exit code.
        Process debug = StandIns.launcher(folder, "8\n", "--cli", "--debug");
        String err = new String(debug.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        run(debug);
        assertTrue(err.contains("INFO") && err.contains("GameName: Nim"), err);

        run(StandIns.launcher(folder, "8\n", "--cli", "--file"));
        // --file writes the log to a text file in the program folder named from a timestamp, such
        // as "2024-01-31 12-00-00-000.txt" in shape.
        Path log = Files.list(folder).filter(p -> p.getFileName().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d-\\d{3}\\.txt")).findFirst().orElseThrow();
        assertTrue(Files.readString(log).contains("GameName: Nim"));
    }
}
