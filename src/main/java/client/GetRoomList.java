/*
 * Fetches a room list from the server in a request-and-reply exchange. It sends one packet holding
 * the game type and player name joined by a comma, then reads a count reply, then reads that many
 * more replies with one room string each. Subclasses supply column names, row checking and display
 * conversion.
 */
package client;

import java.util.ArrayList;
import java.util.List;

public abstract class GetRoomList
{
	private Server server;
	private final int TIMEOUT = 1500;

	public GetRoomList(Server server) {
		this.server = server;
	}

	public ArrayList<String> get(String gametype, String playerName) throws Warning {
		ArrayList<String> rooms = new ArrayList<String>();
		try {
			Packet	p_send = new Packet();
			Packet	p_recv = new Packet();

			p_send.setAll(Action.GetRoomList,
						  String.format("%s,%s", gametype, playerName));
			SendData(p_send);
			RecvData(p_recv);

			int num = Integer.parseInt(p_recv.getData());

			for (int i = 0; i < num; i++) {
				RecvData(p_recv);
				rooms.add(p_recv.getData());
			}
		}
		catch(Warning	w) {	
			switch(w.getType())
			{
				// A receive timeout, on the count or on any later row, returns null instead of a
				// partial list, so callers must tell null apart from an empty list.
				case SERVER_RECV_TIMEOUT:
					return null;
				default:
					System.err.println("#ERROR: RECV DATA ERROR");
					throw w;
			}
		}

		return rooms;
	}

	private void SendData(Packet packet) throws Warning {
		server.send(packet);
	}

	private void RecvData(Packet packet) throws Warning {
		server.recv(packet, TIMEOUT);
	}

	abstract public String[] getColumnNames();

	abstract public String[] changeShowType(String[] data);

	abstract public Pair<Boolean, String> checkLegel(List<String> rowData);

	abstract public ArrayList<String> chooseMainData(ArrayList<String> rooms);
}
