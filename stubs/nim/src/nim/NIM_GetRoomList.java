/*
 * Stand-in game library (Nim): the room list query; rooms are "id,state,host,games".
 */
package nim;

import client.GetRoomList;
import client.Pair;
import client.Server;

import java.util.ArrayList;
import java.util.List;

public class NIM_GetRoomList extends GetRoomList {

    public NIM_GetRoomList(Server server) {
        super(server);
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {"Room ID", "Room State", "Host", "Games"};
    }

    @Override
    public String[] changeShowType(String[] data) {
        return data;
    }

    @Override
    public Pair<Boolean, String> checkLegel(List<String> rowData) {
        return rowData.size() >= 4 ? Pair.makePair(true, "") : Pair.makePair(false, "Broken room data");
    }

    @Override
    public ArrayList<String> chooseMainData(ArrayList<String> rooms) {
        return rooms;
    }
}
