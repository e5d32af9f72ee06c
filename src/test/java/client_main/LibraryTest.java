/*
 * Builds a throwaway Library folder of jars and checks what Library.loadLibrary reports and how
 * the lookup helpers resolve the game that remains. Each jar is made by compiling one class with
 * the system Java compiler and packing its class file, so the test needs a JDK and not only a JRE.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import client.ProgramPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** Library's scan: one entry per game, the newest of duplicate jars, jars without GameInfo left out. */
class LibraryTest {

    /** A library jar with one class of the given package and name, whose source is the body. */
    private static void jar(Path library, String jarName, String pkg, String cls, String body) throws Exception {
        Path src = Files.createTempDirectory("src");
        Path source = Files.writeString(src.resolve(cls + ".java"), "package " + pkg + "; public class " + cls + " { " + body + " }");
        // run returns 0 on success, so a compile error stops the test here instead of packing a
        // class file that was never written.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), source.toString()));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(library.resolve(jarName)))) {
            // The entry path mirrors the package as pkg/cls.class, which is where the compiler
            // wrote the file under src and where a class loader looks for it.
            jar.putNextEntry(new JarEntry(pkg + "/" + cls + ".class"));
            jar.write(Files.readAllBytes(src.resolve(pkg + "/" + cls + ".class")));
        }
    }

    private static String gameInfo(String name, String version) {
        return "public static String getGameName() { return \"" + name + "\"; } public static String getGameVersion() { return \"" + version + "\"; }";
    }

    @Test
    void duplicateJarsKeepTheNewestVersion() throws Exception {
        Path folder = Files.createTempDirectory("program");
        Path library = Files.createDirectories(folder.resolve("Library"));
        // Points ProgramPath at the temporary folder so that the Library subfolder made above is
        // the one scanned.
        ProgramPath.setProgramPath(folder.toString());
        // Three jars declare the same dup.GameInfo with versions 1.0, 1.2 and 1.1; dupB holds 1.2
        // and sorts neither first nor last by name, so keeping it shows the choice goes by
        // version.
        jar(library, "dupA.jar", "dup", "GameInfo", gameInfo("Dup", "1.0"));
        jar(library, "dupB.jar", "dup", "GameInfo", gameInfo("Dup", "1.2"));
        jar(library, "dupC.jar", "dup", "GameInfo", gameInfo("Dup", "1.1"));
        // plain.jar has no GameInfo and partial.jar's GameInfo lacks getGameVersion, so neither
        // may add a name to the list.
        jar(library, "plain.jar", "plain", "Helper", "");
        jar(library, "partial.jar", "partial", "GameInfo", "public static String getGameName() { return \"Partial\"; }");

        Library lib = new Library();
        ClassLoader cl = getClass().getClassLoader();
        assertEquals(List.of("Dup"), lib.loadLibrary(cl));
        assertEquals("dupB", lib.changeGTtoFN("Dup"));
        assertEquals("dup", lib.changeGTtoPN("Dup"));
        // Calling getGameVersion through the loaded class shows that the kept jar's class is the
        // one actually loaded, not only recorded.
        assertEquals("1.2", lib.invokeClassMethod(cl, "Dup", "GameInfo", null, "getGameVersion", null, null));
    }
}
