/*
 * Serves two zips from a local HTTP server and runs Update on each. A valid archive must replace
 * WebServer/Nim and merge Library and top-level files into the program folder. A file that is not
 * a zip must raise IOException, and no filled temporary folder may be left behind.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.ProgramPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

import support.StandIns;

/** Update's download, unzip and copy: a game's WebServer folder is replaced, the rest merged. */
class UpdateTest {

    @Test
    void webServerFoldersAreReplacedAndOtherFoldersMerged() throws Exception {
        Path folder = Files.createTempDirectory("program");
        ProgramPath.setProgramPath(folder.toString());
        // Existing files: old.html must disappear with its replaced folder, while Other.jar and
        // readme.txt test merging with no name clash and with one.
        Files.createDirectories(folder.resolve("WebServer/Nim"));
        Files.writeString(folder.resolve("WebServer/Nim/old.html"), "old");
        Files.createDirectories(folder.resolve("Library"));
        Files.writeString(folder.resolve("Library/Other.jar"), "other");
        Files.writeString(folder.resolve("readme.txt"), "old readme");

        Path served = Files.createTempDirectory("served");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve("u.zip")))) {
            for (String[] entry : new String[][] {{"WebServer/Nim/board.html", "board"}, {"Library/Nim.jar", "nim"}, {"readme.txt", "new readme"}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes());
            }
        }
        // Plain text under a .zip name, so the download succeeds and the unzip step fails.
        Files.writeString(served.resolve("broken.zip"), "not a zip");
        String base = StandIns.serveFolder(served);

        JProgressBar bar = new JProgressBar(0, 100);
        // The first run gets a progress bar; the failing run below passes null.
        new Update(base + "u.zip", null, bar).run();
        assertFalse(Files.exists(folder.resolve("WebServer/Nim/old.html")));
        assertEquals("board", Files.readString(folder.resolve("WebServer/Nim/board.html")));
        assertEquals("other", Files.readString(folder.resolve("Library/Other.jar")));
        assertEquals("nim", Files.readString(folder.resolve("Library/Nim.jar")));
        assertEquals("new readme", Files.readString(folder.resolve("readme.txt")));

        Update broken = new Update(base + "broken.zip", null, null);
        assertThrows(IOException.class, broken::run);
        // After the failure, the system temp directory must hold no non-empty folder whose name
        // starts with GamePlatform_temp.
        assertTrue(Files.list(Path.of(System.getProperty("java.io.tmpdir")))
                .noneMatch(p -> p.getFileName().toString().startsWith("GamePlatform_temp") && Files.isDirectory(p) && p.toFile().list().length > 0));
    }
}
