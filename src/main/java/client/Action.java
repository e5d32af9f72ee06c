/*
 * Holds numeric action codes as short constants, plus a table that maps each code back to its
 * name.
 */
package client;

public class Action {

	public static final int ActionLength = 2;

	public static final short DistributePort = 1;
	public static final short Login = 2;
	public static final short CreateRoom = 3;
	public static final short GetRoomCount = 4;
	public static final short GetRoomList = 5;
	public static final short EnterRoom = 6;
	public static final short CheckVersion = 7;
	public static final short SetBoard = 8;
	public static final short GetComputerGameProperty = 10;
	public static final short UpdateRoomPlayer = 11;
	public static final short EnterContest = 14;
	public static final short RoomInfo = 15;
	public static final short PlayerReady = 16;
	public static final short GetContestCount = 17;
	public static final short GetContestList = 18;
	public static final short ReplayContest = 19;
	public static final short Register = 20;

	
	/**
	 * Indexed by action code, so Room_ActionName[8] is "SetBoard". Codes 0, 9, 12 and 13 have no
	 * constant and map to an empty string. The array has 21 entries, so any code above 20 indexes
	 * past its end.
	 */
	public static final String[] Room_ActionName ={"", "DistributePort", "Login", "CreateRoom", "GetRoomCount", 
												   "GetRoomList", "EnterRoom", "CheckVersion", "SetBoard", "", 
												   "GetComputerGameProperty", "UpdateRoomPlayer", "", "", "EnterContest", 
												   "RoomInfo", "PlayerReady", "GetContestCount", "GetContestList", "ReplayContest",
												   "Register"                                   };
}
