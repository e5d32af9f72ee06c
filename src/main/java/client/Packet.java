package client;

/**
 * One frame of the server protocol: an action code and its text payload.
 */
public class Packet {
    /**
     * The running game's action names, indexed by action code. Game sets it.
     */
    public static String[] Game_ActionName = null;

    private short action;
    private String data = "";

    public Packet() {
    }

    public Packet(short action, String data) {
        setAll(action, data);
    }

    public void setAll(short action, String data) {
        this.action = action;
        this.data = data;
    }

    public short getAction() { return this.action; }
    public void setAction(short action) { this.action = action; }
    public String getData() { return this.data; }
    public void setData(String data) { this.data = data; }

    @Override
    public String toString() {
        String name = "";
        if (Game_ActionName != null && action >= 0 && action < Game_ActionName.length && Game_ActionName[action] != null)
            name = Game_ActionName[action];
        if (name.isEmpty() && action >= 0 && action < Action.Room_ActionName.length)
            name = Action.Room_ActionName[action];
        return String.format("[%s(%d)] %s", name, action, data);
    }
}
