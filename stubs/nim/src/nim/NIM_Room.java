/*
 * Stand-in game library (Nim): the room window the launcher opens for a session.
 */
package nim;

import client.Game;
import client.GameRecordList;
import client.LocalServer;
import client.LoginCallBack;
import client.ProgramPath;
import client.Room;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class NIM_Room extends Room {

    public NIM_Room(Server server, SettingFile setting, Room_SettingFile roomSetting, LoginCallBack login, LocalServer localserver) {
        super(server, setting, roomSetting, login, localserver);
    }

    /** Runs inside Room's constructor, so it reads only what Room has set: the setting. */
    @Override
    protected JPanel getPanel() {
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 6));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("Game: " + GameInfo.getGameName() + " " + GameInfo.getGameVersion()));
        panel.add(new JLabel("Account: " + setting.account));
        panel.add(new JLabel("Room type: " + setting.roomType));
        panel.add(new JLabel("Start mode: " + setting.startMode));
        panel.add(new JLabel("Program: " + new File(setting.searchPath).getName()));
        panel.setMinimumSize(new Dimension(220, 600));
        return panel;
    }

    @Override
    protected File getHistoryHTML() {
        return new File(String.format("%s%sWebServer%sNim%shistory.html", ProgramPath.getProgramPath(), File.separator, File.separator, File.separator));
    }

    @Override
    protected Game getGame(Server server, SettingFile setting, Room_SettingFile roomSetting) {
        return new NIM_Game(server, setting, this, roomSetting, false, false, null);
    }

    @Override
    protected GameRecordList getGameRecordList(String path) {
        return new NIM_GameRecordList(path);
    }
}
