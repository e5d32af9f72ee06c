/*
 * Drives the RoomList and ContestList dialogs against a LocalServer.jar process on loopback port
 * 4510, with the Nim library loaded from a fresh program folder. setUp builds that folder, writes
 * alice's Nim settings, starts the server with one contest line and starts the dialog watcher,
 * whose captured texts later show how a game ended. openRoom creates the library's NIM_Room on the
 * event thread from a setting made by setting(), and the tests then wait for the list dialog it
 * opens with window(). chooseFirstRow is the shared way to pick a row and confirm it with OK.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static support.StandIns.find;
import static support.StandIns.onEdt;
import static support.StandIns.seen;
import static support.StandIns.waitFor;
import static support.StandIns.window;

import client.Contest;
import client.ContestList;
import client.Game;
import client.GetContestList;
import client.GetRoomList;
import client.I18n;
import client.LocalServer;
import client.LoginCallBack;
import client.Pair;
import client.Room;
import client.RoomList;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.StandIns;

/** Job 17: the room list and contest list dialogs and their server queries. */
class ListDialogsTest {
    private final ClassLoader cl = getClass().getClassLoader();
    private final Library lib = new Library();
    private List<String> messages;

    @BeforeEach
    void setUp() throws Exception {
        // Skips rather than fails on a headless machine, since every test here opens Swing
        // windows.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path folder = StandIns.programFolder(true);
        StandIns.nimSetting(folder, "alice", "OPEN", "GENERAL", 1);
        // The single line is what the server offers as its contests; the contest test expects
        // GetContestList to return its name, Cup.
        StandIns.startServer("contest,Cup,1,1");
        I18n.setLocale(Locale.ENGLISH);
        // Clears the captured texts so that a message left from an earlier test cannot satisfy
        // seen().
        messages = StandIns.closeMessageDialogs();
        lib.loadLibrary(cl);
    }

    @AfterEach
    void tearDown() throws Exception {
        StandIns.stopServer();
        StandIns.disposeWindows();
    }

    private SettingFile setting(String account, SettingFile.STARTMODE mode, SettingFile.ROOMTYPE type) throws Exception {
        // Reads the Setting/Nim.config written in setUp, then overrides account, start mode and
        // room type, so one file serves both host and guest.
        SettingFile setting = (SettingFile) lib.loadClass(cl, "Nim", "NIM_SettingFile", null, null);
        setting.readSettingFile();
        setting.account = account;
        setting.startMode = mode;
        setting.roomType = type;
        return setting;
    }

    /** Opens the library's room window for this player, which starts its session. */
    private void openRoom(SettingFile setting) throws Throwable {
        Room_SettingFile roomSetting = new Room_SettingFile();
        roomSetting.readSettingFile();
        Server server = new Server("127.0.0.1", 4510);
        LoginCallBack login = StandIns.noLauncher();
        // The room creates Swing windows, so it is built on the event thread; invokeLater returns
        // at once, and callers wait for the list dialog with window().
        SwingUtilities.invokeLater(() -> {
            try {
                lib.loadClass(cl, "Nim", "NIM_Room", new Class[] {Server.class, SettingFile.class, Room_SettingFile.class,
                        LoginCallBack.class, LocalServer.class}, new Object[] {server, setting, roomSetting, login, null}).getClass();
            } catch (Exception e) {
                // Wrapped because the lambda cannot throw checked exceptions; the error surfaces
                // on the event thread, not in the test thread.
                throw new RuntimeException(e);
            }
        });
    }

    private static void chooseFirstRow(JDialog dialog) throws Exception {
        JTable table = find(dialog, JTable.class, t -> true).get(0);
        // The table is filled by a server query after the dialog shows, so the test waits for rows
        // before selecting one.
        waitFor(() -> table.getRowCount() > 0, 5000);
        onEdt(() -> {
            // Selection and the OK click both run on the event thread, where Swing components are
            // changed.
            table.setRowSelectionInterval(0, 0);
            find(dialog, JButton.class, b -> "OK".equals(b.getText())).get(0).doClick();
        });
    }

    @Test
    void roomListShowsTheOpenRoomAndEntersTheChosenOne() throws Throwable {
        Room_SettingFile roomSetting = new Room_SettingFile();
        roomSetting.readSettingFile();
        // bob hosts a GENERAL room in OPEN mode through the library's NIM_Game thread; the
        // argument array follows NIM_Game's constructor order.
        Game host = (Game) lib.loadClass(cl, "Nim", "NIM_Game", new Object[] {new Server("127.0.0.1", 4510),
                setting("bob", SettingFile.STARTMODE.OPEN, SettingFile.ROOMTYPE.GENERAL), null, roomSetting, true, false, null});
        host.start();

        // alice uses ENTER mode, so her room asks the server for open rooms and shows them in a
        // RoomList.
        openRoom(setting("alice", SettingFile.STARTMODE.ENTER, SettingFile.ROOMTYPE.GENERAL));
        RoomList list = window(RoomList.class, d -> true);
        JTable table = find(list, JTable.class, t -> true).get(0);
        waitFor(() -> table.getRowCount() == 1, 5000);
        // Column 2 holds the host, so the single row must name bob.
        assertEquals("bob", table.getValueAt(0, 2));
        chooseFirstRow(list);

        // The end of the game is visible only as a message dialog's text, which the watcher
        // captures; the settings asked for one game.
        waitFor(() -> seen(messages, "FINISH 1 GAMES"), 20000);
        host.join(10000);
    }

    @Test
    void roomListWaitsForTheChoiceAndKeepsTheDetailsInStepOnReload() throws Throwable {
        openRoom(setting("alice", SettingFile.STARTMODE.ENTER, SettingFile.ROOMTYPE.GENERAL));
        // the library's own room list, over its room window
        Room room = (Room) window(RoomList.class, d -> true).getOwner();
        // The rows served on each query; a CopyOnWriteArrayList lets the test remove rows while
        // get() may be reading it from another thread.
        List<String> served = new CopyOnWriteArrayList<>(List.of("1,wait,bob,1", "2,wait,carol,1", "3,wait,dave,1"));
        // Replaces the server query: get returns the current rows, and the other overrides pass
        // data through unchanged and accept every row.
        GetRoomList rooms = new GetRoomList(null) {
            public ArrayList<String> get(String gameType, String playerName) { return new ArrayList<>(served); }
            public String[] getColumnNames() { return new String[] {"Room ID", "Room State", "Host", "Games"}; }
            public String[] changeShowType(String[] data) { return data; }
            public Pair<Boolean, String> checkLegel(List<String> rowData) { return Pair.makePair(true, ""); }
            public ArrayList<String> chooseMainData(ArrayList<String> data) { return data; }
        };
        // created with its parent only, as a game library may do
        CompletableFuture<List<String>> chosen = CompletableFuture.supplyAsync(() -> new RoomList(room, "Nim", rooms).getChooseRowInfo());
        // The filter picks the new dialog by its three-row table, not the list the room opened
        // earlier.
        RoomList list = window(RoomList.class, d -> !find(d, JTable.class, t -> t.getRowCount() == 3).isEmpty());
        JTable table = find(list, JTable.class, t -> true).get(0);

        // the last row is selected and the reload brings fewer rooms
        onEdt(() -> table.setRowSelectionInterval(2, 2));
        // Removing index 2 before index 1 drops dave and then carol; the other order would leave
        // two rows and make remove(2) go out of bounds.
        served.remove(2);
        served.remove(1);
        onEdt(() -> find(list, JButton.class, b -> "Reload".equals(b.getText())).get(0).doClick());
        waitFor(() -> table.getRowCount() == 1, 5000);

        chooseFirstRow(list);
        // The chosen row comes back split at its commas.
        assertEquals(List.of("1", "wait", "bob", "1"), chosen.get(5, TimeUnit.SECONDS));
    }

    @Test
    void contestListShowsTheServersContestsAndEntersTheChosenOne() throws Throwable {
        SettingFile alice = setting("alice", SettingFile.STARTMODE.OPEN, SettingFile.ROOMTYPE.CONTEST);
        // Queries the server directly first: the line given to startServer in setUp must come back
        // as the contest name.
        assertEquals(List.of("Cup"), new GetContestList(new Server("127.0.0.1", 4510), alice, 0).get());

        openRoom(alice);
        ContestList list = window(ContestList.class, d -> true);
        chooseFirstRow(list);
        Contest contest = window(Contest.class, c -> true);

        // the connection drops while the contest waits for its room: the contest is entered again
        waitFor(() -> label(contest, "Waiting..."), 10000);
        // Stopping the server while the contest waits must bring up the disconnection text;
        // restarting with the same line lets the contest be entered again.
        StandIns.stopServer();
        waitFor(() -> label(contest, "Detect Disconnection"), 10000);
        StandIns.startServer("contest,Cup,1,1");
        waitFor(() -> label(contest, "Waiting..."), 20000);
    }

    private static boolean label(JDialog dialog, String text) {
        // Matches by substring and skips labels whose text is null.
        return !find(dialog, JLabel.class, l -> l.getText() != null && l.getText().contains(text)).isEmpty();
    }
}
