/*
 * Checks Room_SettingFile and GameType_SettingFile against config files in a Setting folder under
 * a fresh temporary program path for each test. Each test writes through the objects or straight
 * into the files and then reads them back, so the path set in folder() decides where both classes
 * look.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.ProgramPath;
import client.Room_SettingFile;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Room_SettingFile and GameType_SettingFile: read, write, defaults, and the console's narrowing. */
class SettingFilesTest {
    private Path setting;

    @BeforeEach
    void folder() throws Exception {
        Path folder = Files.createTempDirectory("program");
        ProgramPath.setProgramPath(folder.toString());
        // Only the path is kept; the Setting folder is not created here, so the first test starts
        // with no config file at all.
        setting = folder.resolve("Setting");
    }

    @Test
    void roomSettingsRoundTripAndFallBackToDefaults() throws Exception {
        Room_SettingFile room = new Room_SettingFile();
        room.readSettingFile();
        // with no file the console narrows the BROWSER default too
        assertEquals(Room_SettingFile.BoardOpenType.CLOSE, room.boardOpenType);
        assertEquals(5, room.repeatGameDelay);
        room.boardOpenType = Room_SettingFile.BoardOpenType.REMOTE;
        room.debugBGColor = new Color(0x123456);
        room.repeatGameDelay = 10;
        room.splitWeight = 0.3;
        // Round trip: the changed values are written, and a new object must read back the same
        // ones.
        room.writeSettingFile();

        Room_SettingFile again = new Room_SettingFile();
        again.readSettingFile();
        assertEquals(Room_SettingFile.BoardOpenType.REMOTE, again.boardOpenType);
        assertEquals(new Color(0x123456), again.debugBGColor);
        assertEquals(10, again.repeatGameDelay);
        assertEquals(0.3, again.splitWeight);

        // A delay of 3 and an unknown ScrollAuto value are both expected to fall back to 5 and
        // AUTO; the file has no BoardOpenType key, so that field also returns to CLOSE.
        Files.writeString(setting.resolve("Room.config"), "RepeatGameDelay=3\nScrollAuto=SOMETIMES\n");
        // Rereading with the same object shows every field is reset, not only those named in the
        // file: boardOpenType was REMOTE before this read.
        again.readSettingFile();
        assertEquals(5, again.repeatGameDelay);
        assertEquals(Room_SettingFile.ScrollAuto.AUTO, again.scrollAuto);
        assertEquals(Room_SettingFile.BoardOpenType.CLOSE, again.boardOpenType);
    }

    @Test
    void consoleNarrowsABrowserBoardToClosed() throws Exception {
        Files.createDirectories(setting);
        Files.writeString(setting.resolve("Room.config"), "BoardOpenType=BROWSER\n");
        Room_SettingFile room = new Room_SettingFile();
        room.readSettingFile();
        assertEquals(Room_SettingFile.BoardOpenType.CLOSE, room.boardOpenType);
        // The same object reads REMOTE unchanged, so only BROWSER is narrowed to CLOSE.
        Files.writeString(setting.resolve("Room.config"), "BoardOpenType=REMOTE\n");
        room.readSettingFile();
        assertEquals(Room_SettingFile.BoardOpenType.REMOTE, room.boardOpenType);
    }

    @Test
    void gameTypeSettingsKeepOnlyWhatIsSet() throws Exception {
        GameType_SettingFile gameType = new GameType_SettingFile();
        gameType.readSettingFile();
        assertNull(gameType.gameType);
        gameType.gameType = "Nim";
        gameType.language = "English";
        gameType.writeSettingFile();
        // Checks the file text itself: a key left null, such as Theme, is not written at all.
        String saved = Files.readString(setting.resolve("GameType.config"));
        assertTrue(saved.contains("GameType=Nim") && saved.contains("Language=English") && !saved.contains("Theme"), saved);

        GameType_SettingFile again = new GameType_SettingFile();
        again.readSettingFile();
        assertEquals("Nim", again.gameType);
        assertNull(again.theme);
        assertEquals("English", again.language);
    }
}
