/*
 * Drives the launcher against a server started through StandIns, which is given comma-separated
 * name, version and download entries; the tests cover the List view, Connect, library updates, a
 * two-player room session and the launcher's self-update. Most tests open the Login window through
 * the inherited open(), act on Swing components only inside onEdt, and then poll with waitFor,
 * because updates, connections and room closing finish on other threads. Results are read from the
 * inherited messages list, from the windows that appear and from files the launcher writes under
 * the inherited folder. The two self-update tests instead run Launcher.jar as a child process.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.StandIns.find;
import static support.StandIns.onEdt;
import static support.StandIns.seen;
import static support.StandIns.waitFor;
import static support.StandIns.window;

import client.Game;
import client.GetRoomList;
import client.Room;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;
import client.SocketConnect;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import support.StandIns;

/** Jobs 5, 7, 8 and 10: the launcher against the stand-in server. */
class ConnectTest extends WindowTest {

    /**
     * The served Nim entry is newer than the installed 1.0.0 and has a working zip, while Other
     * points at a file name made by swapping Nim.zip for Other.zip, so its update is expected to
     * fail.
     */
    @Test
    void listViewChecksTheAddressListsTheGamesAndDownloadsOne() throws Exception {
        String nimZip = StandIns.updateOnServer();
        StandIns.startServer("CG,1.0.0,http://127.0.0.1/none", "Nim,1.0.1," + nimZip, "Other,1.0.0," + nimZip.replace("Nim.zip", "Other.zip"));
        // a first install: with no library the launcher opens on the List view
        Files.delete(folder.resolve("Library/Nim.jar"));
        Login login = open();
        // The table fills only after the address check, so the test polls for a three-column
        // table. It holds two rows, Nim and Other, although three entries are served.
        waitFor(() -> !find(login, JTable.class, t -> t.getColumnCount() == 3 && t.getRowCount() == 2).isEmpty(), 5000);
        JTable table = find(login, JTable.class, t -> t.getColumnCount() == 3).get(0);
        assertEquals("1.0.1", table.getValueAt(0, 1));

        // The button in column 2 exists only as a cell editor, so the cell is put into edit mode
        // before its editor component is clicked. Row 0 is Nim.
        onEdt(() -> {
            table.editCellAt(0, 2);
            ((JButton) table.getEditorComponent()).doClick();
        });
        // Waiting for the window titled Nim_1_0_0.md also waits for the update to finish. The
        // message, the replaced board.html and the reselected game type are checked after it.
        JFrame log = window(JFrame.class, f -> "Nim_1_0_0.md".equals(f.getTitle()));
        assertTrue(seen(messages, "Nim was updated."));
        assertEquals("new board", Files.readString(folder.resolve("WebServer/Nim/board.html")));
        assertEquals("Nim", login.getGameTypeComboBox().getSelectedItem());
        assertTrue(log.isShowing());
        // Game navigation is enabled again once a library is loaded.
        assertTrue(button(login, "Game").isEnabled());

        // a failed update loads the libraries that are still there again
        onEdt(() -> {
            // Row 1 is Other, whose download fails. The launcher must still load Nim again, so the
            // combo box returns to Nim.
            table.editCellAt(1, 2);
            ((JButton) table.getEditorComponent()).doClick();
        });
        waitFor(() -> seen(messages, "The game library update failed."), 10000);
        waitFor(() -> "Nim".equals(login.getGameTypeComboBox().getSelectedItem()), 5000);

        // An octet of 999 is outside the 0 to 255 range of an IPv4 address, so Reload must reject
        // the field and show the error label.
        onEdt(() -> login.getIPValueField().setText("999.0.0.1"));
        onEdt(() -> button(login, "Reload").doClick());
        assertFalse(find(login, JLabel.class, l -> "The value of IP field is illegal".equals(l.getText())).isEmpty());
    }

    @Test
    void connectListsTheLibrarysErrors() throws Exception {
        Login login = open();
        // Clearing the account field makes the library's own check refuse the connection. Connect
        // must then be enabled again so the user can retry.
        onEdt(() -> find(login, JTextField.class, f -> "alice".equals(f.getText())).get(0).setText(""));
        onEdt(() -> login.getConnectButton().doClick());
        waitFor(() -> seen(messages, "Account is empty."), 5000);
        waitFor(() -> login.getConnectButton().isEnabled(), 5000);
    }

    @Test
    void connectWithTheLocalServerOpensTheRoomAndClosingItStopsTheServer() throws Exception {
        // Switching LocalServer on makes Connect start a local server. That server holds port 4502
        // until the room closes, which canBind(4502) checks from both sides.
        Files.writeString(folder.resolve("Setting/Nim.config"),
                Files.readString(folder.resolve("Setting/Nim.config")).replace("LocalServer=false", "LocalServer=true"));
        Login login = open();
        onEdt(() -> login.getConnectButton().doClick());

        Room room = window(Room.class, r -> true);
        assertFalse(login.isVisible());
        assertFalse(SocketConnect.canBind(4502));
        assertTrue(Files.readString(folder.resolve("Setting/Nim.config")).contains("LocalServer=true"));
        // Turning Auto start off here is what later shows as ContestAutoReady=NO in Room.config
        // and as the unselected ToggleSwitch at index 3.
        onEdt(() -> find(room, JToggleButton.class, b -> "Auto start".equals(b.getText())).get(0).doClick());

        // A WINDOW_CLOSING event runs the room's close handling. That handling must show the login
        // again, free port 4502 and enable Connect.
        onEdt(() -> room.dispatchEvent(new WindowEvent(room, WindowEvent.WINDOW_CLOSING)));
        waitFor(login::isVisible, 10000);
        waitFor(() -> SocketConnect.canBind(4502), 10000);
        assertTrue(login.getConnectButton().isEnabled());
        // the room's settings are saved and the launcher's Room view shows them
        assertTrue(Files.readString(folder.resolve("Setting/Room.config")).contains("ContestAutoReady=NO"));
        assertFalse(find(login, ToggleSwitch.class, t -> true).get(3).isSelected());
    }

    @Test
    void connectWithAnOutdatedLibraryRunsItsUpdate() throws Exception {
        // The installed 1.0.0 is older than the served 1.0.1, so Connect runs the same update the
        // List view runs.
        StandIns.startServer("CG,1.0.0,http://127.0.0.1/none", "Nim,1.0.1," + StandIns.updateOnServer());
        Login login = open();
        onEdt(() -> login.getConnectButton().doClick());
        window(JFrame.class, f -> "Nim_1_0_0.md".equals(f.getTitle()));
        assertTrue(seen(messages, "Nim was updated."));
        assertEquals("new board", Files.readString(folder.resolve("WebServer/Nim/board.html")));
    }

    @Test
    void roomSessionPlaysTheGamesAgainstAnotherPlayerAndClosesBackToTheLauncher() throws Throwable {
        // Both served versions match the installed ones, so Connect goes straight into a room.
        StandIns.startServer("CG,1.0.0,http://127.0.0.1/none", "Nim,1.0.0,http://127.0.0.1/none");
        Login login = open();
        onEdt(() -> login.getConnectButton().doClick());
        Room room = window(Room.class, r -> true);

        // A second player, bob, is built in-process from the same library classes, with the ENTER
        // start mode and the same room settings file.
        Library lib = new Library();
        ClassLoader cl = getClass().getClassLoader();
        lib.loadLibrary(cl);
        SettingFile bob = (SettingFile) lib.loadClass(cl, "Nim", "NIM_SettingFile", null, null);
        bob.readSettingFile();
        bob.account = "bob";
        bob.startMode = SettingFile.STARTMODE.ENTER;
        Room_SettingFile roomSetting = new Room_SettingFile();
        roomSetting.readSettingFile();
        List<String> rooms = new ArrayList<>();
        // The room list is polled through a NIM_GetRoomList on port 4510 until it is non-empty.
        // Any throwable counts as "not yet", because the room may still be registering.
        waitFor(() -> {
            try {
                rooms.addAll(((GetRoomList) lib.loadClass(cl, "Nim", "NIM_GetRoomList", new Class[] {Server.class},
                        new Object[] {new Server("127.0.0.1", 4510)})).get("Nim", "bob"));
            } catch (Throwable e) {
                return false;
            }
            return !rooms.isEmpty();
        }, 10000);
        // The room id is the first comma-separated field of the first listed room; for example, an
        // entry "12,..." gives 12.
        Game opponent = (Game) lib.loadClass(cl, "Nim", "NIM_Game", new Object[] {new Server("127.0.0.1", 4510), bob, null,
                roomSetting, true, true, Integer.valueOf(rooms.get(0).split(",")[0])});
        opponent.start();

        // One finished game must leave connect info in the room and a Game_*.info record under
        // Board/Nim.
        waitFor(() -> seen(messages, "FINISH 1 GAMES"), 20000);
        assertFalse(room.getConnectInfo().isBlank());
        assertTrue(Files.list(folder.resolve("Board/Nim")).anyMatch(p -> p.getFileName().toString().matches("Game_.*\\.info")));
        // About must report a message that names nim-player.sh.
        onEdt(() -> button(room, "About").doClick());
        waitFor(() -> seen(messages, "nim-player.sh"), 5000);

        onEdt(() -> room.dispatchEvent(new WindowEvent(room, WindowEvent.WINDOW_CLOSING)));
        waitFor(login::isVisible, 10000);
        assertTrue(login.getConnectButton().isEnabled());
    }

    @Test
    void selfUpdateSwapsInTheNewerLauncherAndRestartsIt() throws Exception {
        // A class compiled at run time is packaged as Launcher.jar with a Main-Class manifest. It
        // is served as version 9.9.9 so the launcher sees a newer release of itself.
        Path served = Files.createTempDirectory("served");
        Path source = served.resolve("Restarted.java");
        // the restarted program writes its arguments beside its jar
        Files.writeString(source, "public class Restarted { public static void main(String[] a) throws Exception {"
                + " java.nio.file.Files.writeString(java.nio.file.Path.of(Restarted.class.getProtectionDomain().getCodeSource()"
                + ".getLocation().toURI()).resolveSibling(\"restarted\"), String.join(\" \", a)); } }");
        // The system compiler returns 0 when compilation succeeds.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", served.toString(), source.toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Restarted");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(served.resolve("Launcher.jar")), manifest)) {
            jar.putNextEntry(new JarEntry("Restarted.class"));
            jar.write(Files.readAllBytes(served.resolve("Restarted.class")));
        }
        // serveFolder returns a base location that the jar name is appended to.
        StandIns.startServer("CG,9.9.9," + StandIns.serveFolder(served) + "Launcher.jar");

        // started from another folder, with a relative jar path, as the README runs it
        Process launcher = new ProcessBuilder(StandIns.java(), "-jar", folder.getFileName() + "/Launcher.jar", "--cli")
                .directory(folder.getParent().toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));

        // The file named restarted proves the new jar ran from the program folder and got the
        // original --cli argument. The jar bytes must equal the served ones, and the update script
        // and the backup jar must be gone.
        waitFor(() -> Files.exists(folder.resolve("restarted")), 20000);
        assertEquals("--cli", Files.readString(folder.resolve("restarted")));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(served.resolve("Launcher.jar")), Files.readAllBytes(folder.resolve("Launcher.jar"))));
        waitFor(() -> !Files.exists(folder.resolve("Launcher_update.sh")), 5000);
        assertFalse(Files.exists(folder.resolve("Launcher.bak.jar")));
    }

    @Test
    void selfUpdateRestoresTheLauncherWhenTheNewerOneFailsToStart() throws Exception {
        Path served = Files.createTempDirectory("served");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // a jar with no Main-Class, which java -jar refuses to start
        new JarOutputStream(Files.newOutputStream(served.resolve("Launcher.jar")), manifest).close();
        StandIns.startServer("CG,9.9.9," + StandIns.serveFolder(served) + "Launcher.jar");
        byte[] before = Files.readAllBytes(folder.resolve("Launcher.jar"));

        // No console input is given; the child must exit within 30 seconds after starting the
        // update.
        Process launcher = StandIns.launcher(folder, "", "--cli");
        assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
        // The update script is still present while it deals with the failed start.
        assertTrue(Files.exists(folder.resolve("Launcher_update.sh")));
        // the restored launcher then finds no update, and its console ends with the input
        StandIns.stopServer();

        // The script disappears once the restore is done, and Launcher.jar must be byte-for-byte
        // the jar from before the update.
        waitFor(() -> !Files.exists(folder.resolve("Launcher_update.sh")), 20000);
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(folder.resolve("Launcher.jar"))));
    }
}
