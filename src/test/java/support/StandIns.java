/*
 * Shared helpers for the client tests. programFolder and nimSetting lay out a program folder from
 * the build's target directory and point ProgramPath at it. startServer and stopServer run
 * LocalServer.jar as a child process on port 4510, serveFolder and updateOnServer publish files
 * over HTTP, and launcher runs Launcher.jar without DISPLAY. On the Swing side the helpers find
 * components and windows by type and predicate, run code on the event thread, and keep one
 * background thread that dismisses message dialogs and records their text in a single shared list.
 */
package support;

import client.LoginCallBack;
import client.ProgramPath;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * What the tests share: a program folder laid out as the build leaves it, the stand-in game
 * server on loopback, a download server, and a few Swing helpers.
 */
public final class StandIns {
    /**
     * Absolute, so the paths stay right when launcher() starts a process in another working
     * directory.
     */
    public static final Path TARGET = Paths.get("target").toAbsolutePath();
    /**
     * The single running server process, or null; startServer replaces it and stopServer clears
     * it.
     */
    private static Process server;

    private StandIns() {}

    public static String java() {
        // Uses the java of the running JVM, so child processes run on the same runtime as the
        // tests.
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** A new program folder with the launcher jar, the Nim library, its pages and the server jar. */
    public static Path programFolder(boolean withLibrary) throws IOException {
        Path folder = Files.createTempDirectory("launcher");
        // Files.copy fails if the target already exists, which cannot happen in a newly created
        // temp folder.
        Files.copy(TARGET.resolve("Launcher.jar"), folder.resolve("Launcher.jar"));
        Files.copy(TARGET.resolve("LocalServer.jar"), folder.resolve("LocalServer.jar"));
        FileUtils.copyDirectory(TARGET.resolve("WebServer").toFile(), folder.resolve("WebServer").toFile());
        Files.createDirectories(folder.resolve("Setting"));
        if (withLibrary) {
            Files.createDirectories(folder.resolve("Library"));
            Files.copy(TARGET.resolve("Library/Nim.jar"), folder.resolve("Library/Nim.jar"));
        }
        // Every later ProgramPath lookup goes to this folder, so the most recent call wins across
        // tests.
        ProgramPath.setProgramPath(folder.toString());
        return folder;
    }

    /** Writes Setting/Nim.config: a player of the Nim stand-in with nim-player.sh. */
    public static void nimSetting(Path folder, String account, String startMode, String roomType, int games) throws IOException {
        // SearchPath is made absolute because the player script is found relative to the test's
        // working directory; the lines are joined with no trailing newline.
        Files.writeString(folder.resolve("Setting/Nim.config"), String.join("\n",
                "Account=" + account, "Password=pw", "IP=127.0.0.1", "LocalServer=false",
                "StartMode=" + startMode, "RoomType=" + roomType,
                "SearchPath=" + Paths.get("stubs/nim-player.sh").toAbsolutePath(), "RepeatTime=" + games));
        // Room.config is overwritten too: boards stay closed and games repeat with no delay.
        Files.writeString(folder.resolve("Setting/Room.config"), "BoardOpenType=CLOSE\nRepeatGameDelay=0\n");
    }

    /** (Re)starts the stand-in server with these list lines; it is stopped when the JVM ends. */
    public static void startServer(String... listLines) throws IOException, InterruptedException {
        // Stops any earlier server first, so the readiness check below cannot be answered by the
        // old process.
        stopServer();
        Path list = Files.createTempFile("list", ".txt");
        // Each argument becomes one line of the list file passed to the server.
        Files.write(list, Arrays.asList(listLines));
        // Output is merged and discarded, so a full pipe can never block the server.
        server = new ProcessBuilder(java(), "-jar", TARGET.resolve("LocalServer.jar").toString(), list.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A hook is added on every start; stopServer does nothing once server is null, so the
        // extra hooks have no effect.
        Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stopServer));
        // Ready once a TCP connection to port 4510 succeeds; the probe socket is closed at once.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", 4510)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 10000);
    }

    public static void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                // Waits for the process to exit, so the port is free before a restart.
                server.waitFor();
            } catch (InterruptedException ignored) {
            }
            server = null;
        }
    }

    /** Serves a folder over HTTP on loopback; returns its base URL. */
    public static String serveFolder(Path folder) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The request path without its leading slash is resolved inside the folder; a name
            // with no file makes readAllBytes throw inside the handler.
            byte[] body = Files.readAllBytes(folder.resolve(exchange.getRequestURI().getPath().substring(1)));
            // The body length is known in advance, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The HttpServer is not kept or stopped here, so it keeps serving on its own thread until
        // the JVM ends.
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Serves an update zip: the Nim library again, its version log and a new board page. */
    public static String updateOnServer() throws IOException {
        Path served = Files.createTempDirectory("served");
        // Entry names are relative to the program folder, the layout that Update copies into.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve("Nim.zip")))) {
            zip.putNextEntry(new ZipEntry("Library/Nim.jar"));
            zip.write(Files.readAllBytes(TARGET.resolve("Library/Nim.jar")));
            zip.putNextEntry(new ZipEntry("Nim_1_0_0.md"));
            zip.write("# Nim 1.0.0\n\nThe first version.\n".getBytes());
            zip.putNextEntry(new ZipEntry("WebServer/Nim/board.html"));
            zip.write("new board".getBytes());
        }
        return serveFolder(served) + "Nim.zip";
    }

    /** Runs the launcher jar of a program folder with these arguments and standard input. */
    public static Process launcher(Path folder, String input, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(java(), "-jar", folder.resolve("Launcher.jar").toString()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).directory(folder.toFile());
        // Removing DISPLAY keeps the child from reaching an X display on systems that use one.
        pb.environment().remove("DISPLAY");
        Process process = pb.start();
        process.getOutputStream().write(input.getBytes());
        // Closing the stream after writing gives the child end of input once it has read the text.
        process.getOutputStream().close();
        return process;
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Polls every 100 ms; a condition that is true at once returns without sleeping, and the
        // deadline is checked only after a false result.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // AssertionError, so a timeout fails the calling test like a failed assertion.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(100);
        }
    }

    /**
     * A single list shared by every caller; the watcher appends under the list's lock, and seen()
     * reads under the same lock.
     */
    private static final List<String> messages = new ArrayList<>();
    /**
     * Started at most once per JVM; later calls to closeMessageDialogs only clear the list.
     */
    private static Thread watcher;

    /** Closes every message dialog that shows up, keeping its text; the list starts empty. */
    public static synchronized List<String> closeMessageDialogs() {
        synchronized (messages) {
            messages.clear();
        }
        if (watcher != null) return messages;
        watcher = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    // Only showing dialogs that contain a JOptionPane count, and only the first
                    // pane's message is recorded.
                    if (w instanceof JDialog d && d.isShowing()) {
                        List<JOptionPane> panes = find(d, JOptionPane.class, p -> true);
                        if (!panes.isEmpty()) {
                            synchronized (messages) {
                                messages.add(String.valueOf(panes.get(0).getMessage()));
                            }
                            try {
                                // The watcher waits until dispose has run on the event thread, so
                                // the dialog no longer shows on the next pass and is not recorded
                                // twice.
                                SwingUtilities.invokeAndWait(d::dispose);
                            } catch (Exception e) {
                                // If the event thread call fails or is interrupted, the watcher
                                // thread ends; watcher stays non-null, so no new one is started.
                                return;
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so it never keeps the JVM alive after the tests finish.
        watcher.setDaemon(true);
        watcher.start();
        return messages;
    }

    public static boolean seen(List<String> messages, String part) {
        synchronized (messages) {
            // Substring match, so the caller can pass any part of a message.
            return messages.stream().anyMatch(m -> m.contains(part));
        }
    }

    /** The components of a type in a container's tree, in tree order. */
    public static <T> List<T> find(Container root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        // Depth-first: a match is added before the matches inside it, which gives tree order, and
        // a matching container is still searched.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && filter.test(type.cast(c))) found.add(type.cast(c));
            if (c instanceof Container child) found.addAll(find(child, type, filter));
        }
        return found;
    }

    /** A showing window of a type, once one appears. */
    public static <T extends Window> T window(Class<T> type, Predicate<T> filter) throws InterruptedException {
        List<T> result = new ArrayList<>();
        // Waits up to 20 seconds and takes the first window in getWindows order that is showing
        // and passes the filter.
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && filter.test(type.cast(w))) {
                    result.add(type.cast(w));
                    return true;
                }
            return false;
        }, 20000);
        return result.get(0);
    }

    /** A launcher that a room window reports back to, and that does nothing. */
    public static LoginCallBack noLauncher() {
        // All three callbacks are empty, so a room window can report back without any launcher
        // behind it.
        return new LoginCallBack() {
            public void enableConnectBtn() {}
            public void reLoadGameSetting() {}
            public void showWindow() {}
        };
    }

    public static void disposeWindows() throws Exception {
        onEdt(() -> {
            // Every window the JVM still knows is disposed, shown or hidden, including windows
            // left over from a failed test.
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    public static void onEdt(Runnable r) throws Exception {
        // invokeAndWait waits for r and rethrows its exception wrapped in
        // InvocationTargetException; calling it from the event thread itself throws an Error.
        SwingUtilities.invokeAndWait(r);
    }
}
