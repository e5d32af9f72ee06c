/*
 * Stand-in game library (Nim): the board server, serving WebServer/Nim/board.html.
 */
package nim;

import client.BoardWebSocketServer;
import client.ProgramPath;
import client.Room;
import client.Room_SettingFile;
import client.SettingFile;
import client.Warning;

import java.io.File;

public class NIM_BoardWebSocketServer extends BoardWebSocketServer {
    private final NIM_Game nimGame;

    public NIM_BoardWebSocketServer(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Room room,
            NIM_Game game, boolean isCLI, boolean isPlay, boolean needCloseWeb) throws Warning {
        super(type, startMode, room, game, GameInfo.getGameName(), isCLI, isPlay, needCloseWeb);
        this.nimGame = game;
    }

    @Override
    protected void boardCloseErrorListener() {
        nimGame.boardClosed();
    }

    /** The page finds the distribution port in its query. */
    @Override
    protected String getHtmlFileName() {
        return String.format("%s%sWebServer%sNim%sboard.html?port=%d", ProgramPath.getProgramPath(), File.separator,
                File.separator, File.separator, getDistributionPort());
    }
}
