package client_main;

import client.Server;

/**
 * What DistributePortSocket reports when it has handed out a room or failed.
 */
public interface ConnectCallback {
    enum ERROR_CODE {
        CONNECT_ERROR,
        VERSION_ERROR,
        ACTION_ERROR,
        DISTRIBUTED_PORT_FORMAT_ERROR,
    }

    public void startGame(Server server);
    public void connectError(ERROR_CODE code, String errorMessage, String updateURL, String gameType);
}
