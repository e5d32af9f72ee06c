/*
 * Wraps three launcher tasks as plain methods: fetching the game list from a server in one packet
 * exchange, starting an optional local server according to the settings, and closing or loading
 * the game library around an update window. Each method reports failure in its own way.
 * getGameList throws Warning, checkLocalServer returns a result flag, and reloadLibrary returns
 * null. updateLibrary and reloadLibrary both act on the Library object the caller passes in.
 */
package client_main;

import client.Action;
import client.LocalServer;
import client.Message;
import client.Packet;
import client.Server;
import client.SettingFile;
import client.Warning;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LoginService {
    /**
     * Connects to port 4500, sends GetComputerGameProperty and waits for one reply, with 3500 passed as the
     * receive limit. The reply is a comma-separated list read in groups of three fields. The
     * connection is closed in every case, including when send or recv throws.
     */
    public List<String> getGameList(String ip) throws Warning {
        Server server = null;
        try {
            server = new Server(ip, 4500);

            Packet p = new Packet();
            ArrayList<String> data = new ArrayList<>();

            p.setAction(Action.GetComputerGameProperty);
            server.send(p);

            server.recv(p, 3500);
            String[] split = p.getData().split(",");
            // A count that is not a multiple of three is only logged, and the loop below then
            // drops the trailing fields. For example, 7 fields give two entries and the seventh
            // field is lost. An empty reply splits into one empty field, logs this error and
            // returns an empty list.
            if(split.length % 3 != 0) {
                Message.printError("getGameList: data length (%d) is not a multiple of 3", split.length);
            }
            for(int i = 0; i+2 < split.length; i+=3) {
                data.add(String.format("%s,%s,%s", split[i], split[i+1], split[i+2]));
            }

            return data;
        } finally {
            if(server != null) {
                server.close();
            }
        }
    }

    /**
     * Holds the started server, or null when none was started or starting failed, together with
     * whether the check passed.
     */
    public static class CheckLocalServerResult {
        public final LocalServer localServer;
        public final boolean success;

        public CheckLocalServerResult(LocalServer localServer, boolean success) {
            this.localServer = localServer;
            this.success = success;
        }
    }

    /**
     * success is false only when a start was attempted and failed. When the settings do not ask
     * for a local server, the method returns a null server with success true, so callers must
     * check both fields.
     */
    public CheckLocalServerResult checkLocalServer(SettingFile setting, String gameType) {
        if(setting.localServer && setting.startMode == SettingFile.STARTMODE.OPEN) {
            Message.printInfo("Start Local Server");
            boolean failed = false;
            LocalServer localserver = null;
            try {
                localserver = new LocalServer();
                if(!localserver.startLocalServer()) {
                    Message.printError("[LocalServer] bind port not found");
                    failed = true;
                }
            } catch (Exception e) {
                Message.printError(ExceptionUtils.getStackTrace(e));
                failed = true;
            }

            // Three failure paths end in the same failed result: start returned false, an
            // exception was thrown, or the thread is not alive.
            if(localserver == null || !localserver.isAlive()) {
                Message.printError("[LocalServer] is not alive");
                failed = true;
            }
            if(failed) {
                return new CheckLocalServerResult(null, false);
            }

            // Waits one second after a successful start before reporting it. An interrupt ends the
            // wait early and restores the interrupt flag, and success is still reported.
            try {
                TimeUnit.MILLISECONDS.sleep(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            Message.printInfo("Finish Local Server");

            return new CheckLocalServerResult(localserver, true);
        }

        return new CheckLocalServerResult(null, true);
    }

    public static class UpdateResult {
        public final UpdateWindow updateWindow;

        public UpdateResult(UpdateWindow updateWindow) {
            this.updateWindow = updateWindow;
        }
    }

    public UpdateResult updateLibrary(String updateURL, Library lib, ClassLoader classLoader) {
        // The library is closed before the update window is created.
        lib.closeAll();

        UpdateWindow updateWindow = new UpdateWindow(updateURL);

        return new UpdateResult(updateWindow);
    }

    public ArrayList<String> reloadLibrary(Library lib, ClassLoader classLoader) {
        try {
            return lib.loadLibrary(classLoader);
        } catch (Exception e) {
            Message.printError("ERROR: Reload Game Library ERROR");
            // A failed load is marked by null rather than an empty list, so callers must test for
            // null.
            return null;
        }
    }
}
