/*
 * Opens a Nim room in-process against a one-connection raw socket server that answers the first
 * three requests and then sends game data the client cannot parse. The uncaught error must lead to
 * the "An unknown error occurred" notice and to a report in ERROR_LOG. That report must hold both
 * version lines and the NumberFormatException. StandIns closes the message dialogs and collects
 * their texts.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static support.StandIns.seen;
import static support.StandIns.waitFor;

import client.I18n;
import client.LocalServer;
import client.LoginCallBack;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import support.StandIns;

/** Job 14: an uncaught error in a session writes a crash report and shows a notice. */
class CrashReportTest {

    /**
     * A frame is a 4-byte little-endian length, then the action as a little-endian short, then the
     * UTF-16LE payload. The length counts the 2 action bytes plus the payload; for example, "1"
     * gives a 2-byte payload, a length of 4 and 8 bytes on the wire.
     */
    private static void send(OutputStream out, int action, String data) throws Exception {
        byte[] payload = data.getBytes(StandardCharsets.UTF_16LE);
        out.write(ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.length + 2).putShort((short) action).put(payload).array());
    }

    /** Answers login, room and board, then starts a game with a heap that is not a number. */
    private static int brokenServer() throws Exception {
        // Port 0 lets the system pick a free port, which is returned for the client's Server.
        ServerSocket listener = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = listener.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Each of the three requests is read whole, with length minus 2 bytes following
                // the action. It is answered with the next reply, using the request's own action
                // number.
                for (String reply : new String[] {"1", "7", "1"}) {
                    int length = Integer.reverseBytes(in.readInt());
                    int action = Short.reverseBytes(in.readShort());
                    in.readFully(new byte[length - 2]);
                    send(s.getOutputStream(), action, reply);
                }
                // The sleep keeps the socket open, so the failure comes from parsing the data and
                // not from a closed connection.
                send(s.getOutputStream(), 21, "many,1");
                Thread.sleep(10000);
            } catch (Exception ignored) {
            }
        }).start();
        return listener.getLocalPort();
    }

    @Test
    void uncaughtSessionErrorWritesTheLogAndShowsANotice() throws Throwable {
        // The room is a window, so the test is skipped when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path folder = StandIns.programFolder(true);
        StandIns.nimSetting(folder, "alice", "OPEN", "GENERAL", 1);
        I18n.setLocale(Locale.ENGLISH);
        List<String> messages = StandIns.closeMessageDialogs();

        Library lib = new Library();
        ClassLoader cl = getClass().getClassLoader();
        lib.loadLibrary(cl);
        SettingFile setting = (SettingFile) lib.loadClass(cl, "Nim", "NIM_SettingFile", null, null);
        setting.readSettingFile();
        Room_SettingFile roomSetting = new Room_SettingFile();
        roomSetting.readSettingFile();
        Server server = new Server("127.0.0.1", brokenServer());
        LoginCallBack login = StandIns.noLauncher();
        // The room is built on the EDT, and checked exceptions are wrapped so that invokeAndWait
        // reports them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                lib.loadClass(cl, "Nim", "NIM_Room", new Class[] {Server.class, SettingFile.class, Room_SettingFile.class,
                        LoginCallBack.class, LocalServer.class}, new Object[] {server, setting, roomSetting, login, null});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        waitFor(() -> seen(messages, "An unknown error occurred"), 10000);
        Path report = Files.list(folder.resolve("ERROR_LOG")).findFirst().orElseThrow();
        String text = Files.readString(report);
        assertTrue(text.contains("Launcher VERSION") && text.contains("Game VERSION"), text);
        assertTrue(text.contains("NumberFormatException"), text);
    }
}
