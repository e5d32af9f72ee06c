/*
 * Performs the connection handshake on its own thread. It connects to the distribution port and
 * sends the client version, game name and game version in a CheckVersion packet. It then expects a
 * CheckVersion reply followed by a DistributePort reply carrying the room address. It opens a
 * connection to that room and hands it to the callback through startGame. Every handled failure
 * closes any open connection and reports through connectError with an error code.
 */
package client_main;

import client.Action;
import client.Message;
import client.Packet;
import client.Server;
import client.Warning;

import org.apache.commons.lang3.exception.ExceptionUtils;

class DistributePortSocket extends Thread {
    private ConnectCallback callback;
    private String ip;
    private String clientVersion;
    private String gameVersion;
    private String gameName;
    /**
     * The distribution service port, and the inclusive range of room ports that use SSL when the
     * server's reply does not say.
     */
    private static final int distributePort = 4502;
    private static final int sslPortStart = 4600;
    private static final int sslPortEnd = 4663;
    
    DistributePortSocket (String clientVersion, String gameName, String gameVersion, String ip, ConnectCallback callback) {
        this.ip = ip;
        this.callback = callback;
        this.clientVersion = clientVersion;
        this.gameVersion = gameVersion;
        this.gameName = gameName;
    }
    
    public void run () {
        Server server = null;
        try {
            server = new Server(ip, distributePort);
            
            Packet p = new Packet();
            String version_data = String.format("%s,%s,%s", clientVersion, gameName, gameVersion);
            p.setAll(Action.CheckVersion, version_data);
            server.send(p);
            
            server.recv(p);
            if (p.getAction() != Action.CheckVersion) {
                Message.printError("#ERROR: CONNECT SERVER ACTION ERROR");
                Message.printError("#Expected Action: CheckVersion");
                Message.printError("#Action: %s", Action.Room_ActionName[p.getAction()]);
                
                server.close();
                callback.connectError(ConnectCallback.ERROR_CODE.ACTION_ERROR, "RECEIVE ACTION ERROR", null, null);
                return;
            }
            String[] versionData = p.getData().split(",");
            // The reply passes only when its first field is exactly 1. The other fields are the
            // game name, the required version and the update URL, each optional. For example,
            // 0,X,2.1,u reports X with required version 2.1 and URL u, while a lone 0 gives
            // Unknown for both and a null URL.
            if (versionData.length==0 || !versionData[0].equals("1")) {
                Message.printError("#ERROR: VERSION ERROR");
                Message.printError("#VERSION: %s / %s", clientVersion, gameVersion);
                
                server.close();
                callback.connectError(ConnectCallback.ERROR_CODE.VERSION_ERROR, String.format("%s VERSION ERROR%sRequired Verion: %s%sYour Version: %s%s", versionData.length>1?versionData[1]:"Unknown", System.getProperty("line.separator"), versionData.length>2?versionData[2]:"Unknown", System.getProperty("line.separator"), clientVersion, System.getProperty("line.separator")),
                                                (versionData.length>3?versionData[3]:null), (versionData.length>1?versionData[1]:"Unknown"));
                return;
            }
            
            server.recv(p);
            if (p.getAction() != Action.DistributePort) {
                Message.printError("#ERROR: CONNECT SERVER ACTION ERROR");
                Message.printError("#Expected Action: %s", Action.DistributePort);
                Message.printError("#Action: %s", Action.Room_ActionName[p.getAction()]);
                
                server.close();
                callback.connectError(ConnectCallback.ERROR_CODE.ACTION_ERROR, "RECEIVE ACTION ERROR", null, null);
                return;
            }
            String[] roomData = p.getData().split(",");
            if(roomData.length<2) {
                Message.printError("#ERROR: RECEIVE DISTRIBUTE PORT FORMAT ERROR");
                Message.printError("#Data: %s", p.getData());
                
                server.close();
                callback.connectError(ConnectCallback.ERROR_CODE.DISTRIBUTED_PORT_FORMAT_ERROR, "RECEIVE DISTRIBUTE PORT FORMAT ERROR", null, null);
                return;
            }
            // The distribution connection is closed once the room address has been read from it.
            server.close();
            String room_ip = roomData[0];
            int room_port = Integer.parseInt(roomData[1]);
            Message.printInfo("GET Room IP & PORT Successfully");
            Message.printInfo("Room IP: %s Port: %d", room_ip, room_port);
            
            // Clearing the reference means that if the room connection fails, the catch block does
            // not close the distribution connection a second time.
            server = null;
            boolean useSsl = roomData.length >= 3 ? roomData[2].equals("1") : (room_port >= sslPortStart && room_port <= sslPortEnd);
            server = new Server(room_ip, room_port, useSsl);
            if (useSsl) Message.printInfo("Connected with SSL to %s:%d", room_ip, room_port);
            
            callback.startGame(server);
            return;
        } catch (Warning e) {
            Message.printError("#ERROR: CONNECT SERVER");
            Message.printError("#IP: %s, Port: %d", ip, distributePort);
            Message.printError(ExceptionUtils.getStackTrace(e));
            
            if (server != null) server.close();
            callback.connectError(ConnectCallback.ERROR_CODE.CONNECT_ERROR, "CONNECT SERVER ERROR", null, null);
            return;
        }
    }
    
}
