/*
 * Opens the Nim library's GameRecordList on record files under Board/Nim and checks its table,
 * chart axis, total label and Reload, then renders a markdown version log in VersionLogViewer.
 * Both tests need a display and skip without one. The open helper builds the dialog on the event
 * thread and hands it back through an AtomicReference, because the lambda cannot assign a local
 * variable.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static support.StandIns.find;
import static support.StandIns.onEdt;
import static support.StandIns.window;

import client.GameRecordList;
import client.VersionLogViewer;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.XChartPanel;

import support.StandIns;

/** Job 18: the statistics dialog and the version log viewer. */
class RecordsAndVersionLogTest {

    @Test
    void statisticsReadTheRecordFileAndReloadIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path folder = StandIns.programFolder(true);
        // Record files live under Board/<game>; each line is one game's comma-separated record,
        // and field 3 is read back later as the reason text.
        Path info = Files.createDirectories(folder.resolve("Board/Nim")).resolve("Game_1.info");
        Files.writeString(info, "t,1,WIN,took the last stone,15\n");
        Library lib = new Library();
        lib.loadLibrary(getClass().getClassLoader());
        AtomicReference<GameRecordList> records = new AtomicReference<>();
        // a name that is missing falls back to the first Game_*.info of the folder
        open(lib, folder.resolve("Board/Nim/missing.info"), records);
        JTable table = find(records.get(), JTable.class, t -> true).get(0);
        assertEquals(1, table.getRowCount());
        // the first score's bar shows: the axis holds 0 and the score with its margin
        CategoryChart bars = (CategoryChart) find(records.get(), XChartPanel.class,
                p -> p.getChart() instanceof CategoryChart).get(0).getChart();
        assertEquals(0.0, bars.getStyler().getYAxisMin());
        assertEquals(1.1, bars.getStyler().getYAxisMax(), 1e-9);

        // APPEND adds two lines after the first one, so after Reload the table must show three
        // rows and the label Total: 3.
        Files.writeString(info, "t,2,LOSE,illegal move 4,15\nt,3,LOSE,took the last stone,11\n", StandardOpenOption.APPEND);
        // onEdt waits for the click to finish, so the row count can be checked at once afterwards.
        onEdt(() -> find(records.get(), JButton.class, b -> "Reload".equals(b.getText())).get(0).doClick());
        assertEquals(3, table.getRowCount());
        assertEquals("illegal move 4", table.getValueAt(1, 3));
        assertEquals(1, find(records.get(), JLabel.class, l -> "Total: 3".equals(l.getText())).size());

        // a record folder that does not exist yet gives an empty table
        open(lib, folder.resolve("Board/None/missing.info"), records);
        assertEquals(0, find(records.get(), JTable.class, t -> true).get(0).getRowCount());
    }

    /** Opens the library's statistics dialog on a record file. */
    private void open(Library lib, Path record, AtomicReference<GameRecordList> records) throws Exception {
        // The dialog is a Swing component, so it is created on the event thread and passed out
        // through the reference.
        onEdt(() -> {
            try {
                records.set((GameRecordList) lib.loadClass(getClass().getClassLoader(), "Nim", "NIM_GameRecordList",
                        new Class[] {String.class}, new Object[] {record.toString()}));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void versionLogIsRenderedFromMarkdown() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The file name becomes the viewer window's title, which is how the test finds the frame.
        Path log = Files.createTempDirectory("log").resolve("Nim_1_0_1.md");
        Files.writeString(log, "# Nim 1.0.1\n\n- faster answers\n");
        JFrame parent = new JFrame();
        // show runs on the event thread; the viewer is then found as a showing JFrame.
        onEdt(() -> new VersionLogViewer(log.toString(), parent).show());
        JFrame viewer = window(JFrame.class, f -> "Nim_1_0_1.md".equals(f.getTitle()));
        String html = find(viewer, JEditorPane.class, p -> true).get(0).getText();
        // An h1 tag next to the list text shows the heading was converted to HTML rather than
        // shown raw; the HTML doubles as the failure message.
        assertTrue(html.contains("<h1>") && html.contains("faster answers"), html);
    }
}
