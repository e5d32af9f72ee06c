/*
 * Stand-in game library (Nim): the contest ready dialog.
 */
package nim;

import client.Contest;
import client.Room;
import client.Room_SettingFile;

public class NIM_Contest extends Contest {

    public NIM_Contest(Room room, Room_SettingFile roomSetting) {
        super(room, roomSetting);
    }

    @Override
    protected void enableComponent(boolean enable) {
    }
}
