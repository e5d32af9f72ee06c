package client;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * The game server run on this machine: LocalServer.jar in the program folder, started with the
 * running JVM's java.
 */
public class LocalServer {
    /** The game list, version check and room ports the server listens on. */
    private static final int[] PORTS = {4500, 4502, 4510};
    private Process process;

    /**
     * Returns false, starting nothing, when one of the server's ports can't be bound. Otherwise it
     * starts the server and waits up to 5 seconds for it to listen.
     */
    public boolean startLocalServer() throws IOException {
        for (int port : PORTS) {
            if (!SocketConnect.canBind(port))
                return false;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        File jar = new File(ProgramPath.getProgramPath(), "LocalServer.jar");
        ProcessBuilder pb = new ProcessBuilder(java, "-jar", jar.getAbsolutePath());
        pb.directory(new File(ProgramPath.getProgramPath()));
        pb.redirectErrorStream(true);
        pb.redirectOutput(Redirect.DISCARD);
        process = pb.start();
        Message.printInfo("[LocalServer] started: %s", jar.getAbsolutePath());

        for (int i = 0; i < 50 && process.isAlive() && SocketConnect.canBind(PORTS[1]); i++) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return true;
    }

    public boolean isAlive() {
        return process != null && process.isAlive();
    }

    public void closeLocalServer() {
        if (process == null)
            return;
        process.destroy();
        try {
            process.waitFor(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Message.printInfo("[LocalServer] closed");
    }
}
