package client;

import java.util.ArrayList;

/**
 * The contest names from the server: action 17 asks for them, the reply holds their count, then
 * one action 18 packet per contest follows.
 */
public class GetContestList
{
	private Server server;
	private SettingFile setting;
	private int playerKind;
	private final int TIMEOUT = 1500;

	public GetContestList(Server server, SettingFile setting, int playerKind) {
		this.server = server;
		this.setting = setting;
		this.playerKind = playerKind;
	}

	public ArrayList<String> get() throws Warning {
		ArrayList<String> contests = new ArrayList<String>();
		Packet p_send = new Packet();
		Packet p_recv = new Packet();

		p_send.setAll(Action.GetContestCount, String.format("%s,%s,%d", setting.gametype, setting.account, playerKind));
		server.send(p_send);
		server.recv(p_recv, TIMEOUT);

		int num = Integer.parseInt(p_recv.getData());
		for (int i = 0; i < num; i++) {
			server.recv(p_recv, TIMEOUT);
			contests.add(p_recv.getData());
		}
		return contests;
	}
}
