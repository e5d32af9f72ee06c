/*
 * Checks the Login window with no server: starting with no game library, and the Game, Room,
 * Setting and Other views. It also covers saving settings to the Setting config files when the
 * view changes or the window closes, theme and language switching, and the statistics window.
 * Tests use the inherited folder, messages and open(), act on Swing components through onEdt, and
 * find navigation buttons by their text in the current locale.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.StandIns.find;
import static support.StandIns.onEdt;
import static support.StandIns.seen;
import static support.StandIns.waitFor;
import static support.StandIns.window;

import client.GameRecordList;
import client.I18n;
import client.Message;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import support.StandIns;

/** Jobs 1 to 4, 6 and 9: the launcher window without a server. */
class LauncherWindowTest extends WindowTest {

    /**
     * Sends a single synthetic click at horizontal position x and half the height. The x value
     * chooses which part of a SegmentedButton or ToggleSwitch is hit.
     */
    private static void click(Component c, int x) throws Exception {
        onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, c.getHeight() / 2, 1, false)));
    }

    @Test
    void startWithoutLibraryAppliesSavedSettingsAndLeavesOnlyList() throws Exception {
        // With the library gone and English saved, the locale is first set to Japanese, so the
        // test shows that the saved language wins at start.
        Files.delete(folder.resolve("Library/Nim.jar"));
        Files.writeString(folder.resolve("Setting/GameType.config"), "Theme=FlatLight\nLanguage=English\n");
        I18n.setLocale(Locale.JAPANESE);
        // A leftover GamePlatform_update*.zip in the temp folder must be deleted at start.
        File oldUpdate = File.createTempFile("GamePlatform_update", ".zip");

        Main.main(new String[0]);
        Login login = window(Login.class, l -> true);

        assertTrue(seen(messages, "No game library"), String.valueOf(messages));
        assertFalse(oldUpdate.exists());
        assertEquals(Locale.ENGLISH, I18n.getLocale());
        assertInstanceOf(FlatLightLaf.class, UIManager.getLookAndFeel());
        assertFalse(Message.Java_Version.isEmpty());
        // Without a library, only the List navigation stays enabled.
        for (String nav : new String[] {"Game", "Room", "Other", "Setting"})
            assertFalse(button(login, nav).isEnabled(), nav);
        assertTrue(button(login, "List").isEnabled());
    }

    @Test
    void gameViewShowsTheLibraryAndSavesItsSettings() throws Exception {
        // leaving the view saves in every language
        I18n.setLocale(Locale.TRADITIONAL_CHINESE);
        Login login = open();
        // In Traditional Chinese the label uses a full-width colon.
        assertEquals("遊戲版本：1.0.0", login.getGameVersionLabel().getText());
        JTextField account = find(login, JTextField.class, f -> "alice".equals(f.getText())).get(0);

        onEdt(() -> account.setText("carol"));
        // Leaving the Game view for the Room view (房間) saves the account and the game type.
        onEdt(() -> button(login, "房間").doClick());

        assertTrue(Files.readString(folder.resolve("Setting/Nim.config")).contains("Account=carol"));
        assertTrue(Files.readString(folder.resolve("Setting/GameType.config")).contains("GameType=Nim"));
    }

    @Test
    void roomViewSettingsAreSavedAndComeBack() throws Exception {
        I18n.setLocale(Locale.JAPANESE);
        Login login = open();
        onEdt(() -> button(login, "ルーム").doClick());
        SegmentedButton boardOpen = find(login, SegmentedButton.class, s -> "リモート".equals(s.getOptionAt(1))).get(0);
        // The toggle at index 2 is the one the assertions tie to FinishGameCloseHTML.
        ToggleSwitch finishClose = find(login, ToggleSwitch.class, t -> true).get(2);
        click(boardOpen, boardOpen.getWidth() / 2);
        click(finishClose, 5);
        onEdt(() -> button(login, "ゲーム").doClick());

        String saved = Files.readString(folder.resolve("Setting/Room.config"));
        assertTrue(saved.contains("BoardOpenType=REMOTE"), saved);
        assertTrue(saved.contains("FinishGameCloseHTML=YES"), saved);
        // The window is disposed and reopened so the values are read back from the config files.
        onEdt(login::dispose);
        Login again = open();
        assertEquals(1, find(again, SegmentedButton.class, s -> "リモート".equals(s.getOptionAt(1))).get(0).getSelectedIndex());
        assertTrue(find(again, ToggleSwitch.class, t -> true).get(2).isSelected());
    }

    @Test
    void settingViewAppliesThemeAndRebuildsInTheChosenLanguage() throws Exception {
        Files.writeString(folder.resolve("Setting/GameType.config"), "GameType=Nim\nTheme=FlatLight\n");
        Login login = open();
        JComboBox<String> theme = login.getThemeComboBox();
        // Selecting a theme applies the look and feel immediately.
        onEdt(() -> theme.setSelectedItem("FlatDarcula"));
        assertInstanceOf(FlatDarculaLaf.class, UIManager.getLookAndFeel());

        // Choosing Japanese builds a new Login titled in Japanese and disposes the old one. Both
        // the language and the theme are saved to GameType.config.
        onEdt(() -> login.getLanguageComboBox().setSelectedItem("Japanese"));
        Login japanese = window(Login.class, l -> l != login && l.getTitle().equals("ランチャー V1.0.0"));
        assertEquals("日本語", japanese.getLanguageComboBox().getSelectedItem());
        // the rebuilt window keeps the theme chosen, not the one read at start
        assertEquals("FlatDarcula", japanese.getThemeComboBox().getSelectedItem());
        assertInstanceOf(FlatDarculaLaf.class, UIManager.getLookAndFeel());
        String saved = Files.readString(folder.resolve("Setting/GameType.config"));
        assertTrue(saved.contains("Language=日本語") && saved.contains("Theme=FlatDarcula"), saved);
        assertFalse(login.isDisplayable());
    }

    @Test
    void otherViewOpensStatisticsAndSaysWhenAPageCannotOpen() throws Exception {
        Path info = folder.resolve("Board/Nim/Game_1.info");
        Files.createDirectories(info.getParent());
        // Each line is one comma-separated game record, so the file gives two rows and a total of
        // 2.
        Files.writeString(info, "t,1,WIN,took the last stone,15\nt,2,LOSE,took the last stone,15\n");
        Login login = open();
        onEdt(() -> button(login, "Other").doClick());

        // invokeLater is used because the file chooser dialog is modal and would block the EDT
        // call. The test then finds the dialog that holds the JFileChooser.
        SwingUtilities.invokeLater(() -> button(login, "Room statistics").doClick());
        JFileChooser chooser = find(window(javax.swing.JDialog.class, d -> !find(d, JFileChooser.class, c -> true).isEmpty()), JFileChooser.class, c -> true).get(0);
        onEdt(() -> {
            chooser.setSelectedFile(info.toFile());
            chooser.approveSelection();
        });
        GameRecordList records = window(GameRecordList.class, r -> true);
        assertEquals(2, find(records, JTable.class, t -> true).get(0).getRowCount());
        assertTrue(find(records, JLabel.class, l -> "Total: 2".equals(l.getText())).size() == 1);
        onEdt(records::dispose);

        // With no history page available, the launcher must report that it cannot open it.
        onEdt(() -> button(login, "History board").doClick());
        waitFor(() -> seen(messages, "Cannot open the history page."), 5000);
    }

    @Test
    void closingSavesEverySettingAndClosesTheLibraries() throws Exception {
        Login login = open();
        // Room.config is deleted after opening, so its re-creation shows that closing writes it.
        Files.deleteIfExists(folder.resolve("Setting/Room.config"));
        onEdt(() -> login.getThemeComboBox().setSelectedItem("FlatDarcula"));

        WindowEvent closing = new WindowEvent(login, WindowEvent.WINDOW_CLOSING);
        onEdt(() -> {
            // Calling each WindowListener directly runs the close handling at once on the EDT, so
            // the files can be checked right after.
            for (WindowListener listener : login.getWindowListeners()) listener.windowClosing(closing);
        });

        assertTrue(Files.readString(folder.resolve("Setting/GameType.config")).contains("Theme=FlatDarcula"));
        assertTrue(Files.exists(folder.resolve("Setting/Room.config")));
        assertTrue(Files.exists(folder.resolve("Setting/Nim.config")));
        // After closing, the library no longer maps Nim, so changeGTtoPN returns null.
        assertNull(login.getLibrary().changeGTtoPN("Nim"));
    }
}
