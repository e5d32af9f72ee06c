/*
 * Stand-in for the game server, a host these machines lack. It speaks the launcher's wire
 * protocol (shared/STANDINS.md) on loopback: the game list on 4500, the version check and room
 * hand-out on 4502, and rooms, contests and the stand-in game (Nim) on ROOM_PORT.
 *
 * Usage: java -jar LocalServer.jar [list file [host]]
 * The list file holds "name,version,url" lines (the launcher's own line is named CG) and
 * "contest,name,rounds,games" lines. Without it every version passes and both lists are empty.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Serves the launcher's wire protocol on three ports. The game-list port and the version-check
 * port each take one request and close; the version check also hands out the room port. The room
 * port keeps each connection open for logins, rooms, contest pairing and two-seat Nim games. main
 * loads the optional list file, and listen gives each accepted connection its own thread. Each
 * room frame and each leave timer runs under the server's lock, so the maps, rooms and nextRoomId
 * change one thread at a time. A room goes from waiting or contest pairing, through startGame,
 * move and gameOver for each game, to removal.
 */
public class GameServer {
    /**
     * The same three ports LocalServer checks with canBind before it starts this jar.
     */
    static final int LIST_PORT = 4500, VERSION_PORT = 4502, ROOM_PORT = 4510;
    /**
     * Seconds a player who dropped out of a started room has to reconnect before the other seat
     * wins.
     */
    static final int LEAVE_TIMEOUT_SECONDS = 10;

    final String host;
    /**
     * Split list-file lines with name, version and url first; the line named CG is the launcher
     * itself.
     */
    final List<String[]> gameList = new ArrayList<>();
    /**
     * Contest name to {rounds allowed per account, games per contest room}, kept in file order,
     * which is the order action 18 sends them in.
     */
    final Map<String, int[]> contests = new LinkedHashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    /**
     * A room is removed once its games are played, when its waiting host leaves, or when a player
     * stays away past the timeout.
     */
    final Map<Integer, Room> rooms = new HashMap<>();
    /**
     * Per contest, the connections waiting to be paired; two make a room and the queue is cleared,
     * so at most one ever waits.
     */
    final Map<String, List<Conn>> contestQueues = new HashMap<>();
    /**
     * Key "contest,account" to the number of contest rooms that account has finished.
     */
    final Map<String, Integer> roundsPlayed = new HashMap<>();
    /**
     * A daemon thread, so pending leave timers never keep the process running; the non-daemon
     * acceptor threads do that.
     */
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    /**
     * Changed only under the server's lock, so room ids are unique.
     */
    int nextRoomId = 1;

    record Frame(int action, String data) {}

    /** One client connection: framed sends and receives. */
    static class Conn {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        String account;
        Room room;
        int seat;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        /**
         * A frame is a 4-byte little-endian length counting action and payload, a 2-byte
         * little-endian action, then UTF-16LE text; "1" gives length 4 and 8 bytes in all.
         * Synchronized so frames sent to one connection from different threads don't interleave. A
         * failed write closes the socket, which ends that connection's read loop.
         */
        synchronized void send(int action, String data) {
            byte[] payload = data.getBytes(StandardCharsets.UTF_16LE);
            ByteBuffer frame = ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(payload.length + 2).putShort((short) action).put(payload);
            try {
                out.write(frame.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        Frame recv() throws IOException {
            // DataInputStream reads big-endian, so the bytes are reversed to get the little-endian
            // values send writes.
            int length = Integer.reverseBytes(in.readInt());
            int action = Short.reverseBytes(in.readShort());
            // The length includes the 2 action bytes, so anything under 2 can't be a frame.
            if (length < 2) throw new IOException("bad frame length " + length);
            byte[] payload = new byte[length - 2];
            in.readFully(payload);
            return new Frame(action, new String(payload, StandardCharsets.UTF_16LE));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A room of two seats (0: the host) playing its games one after another. */
    static class Room {
        final int id;
        final String gameType;
        final String host;
        final int games;
        final String contest;
        /**
         * Indexed by seat; a conns entry goes null while its player is away, and accounts keeps
         * who may re-enter.
         */
        final Conn[] conns = new Conn[2];
        final String[] accounts = new String[2];
        /**
         * Per-seat ready flags for a contest start, or next-game flags; startGame clears both.
         */
        final boolean[] flags = new boolean[2];
        /**
         * time is how many games each opening heap is used for, and openings are the starting
         * heaps startGame cycles through; action 8 sets both.
         */
        int time = 1;
        int[] openings = {15};
        boolean waiting = true, inGame;
        int played, heap, turn;

        Room(int id, String gameType, String host, int games, String contest) {
            this.id = id;
            this.gameType = gameType;
            this.host = host;
            // A zero or non-numeric game count still plays one game.
            this.games = Math.max(games, 1);
            this.contest = contest;
        }

        String info(String state) {
            return String.format("%d,%s,%s,%d", id, state, host, games);
        }

        void send(int seat, int action, String data) {
            if (conns[seat] != null) conns[seat].send(action, data);
        }
    }

    GameServer(String host) {
        this.host = host;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 1 ? args[1] : "127.0.0.1");
        if (args.length > 0) server.readList(args[0]);
        server.listen(LIST_PORT, server::serveList);
        server.listen(VERSION_PORT, server::serveVersion);
        server.listen(ROOM_PORT, server::serveRoom);
        System.out.printf("Game server on %s: game list %d, version %d, rooms %d%n", server.host, LIST_PORT, VERSION_PORT, ROOM_PORT);
    }

    /**
     * A line "contest,Cup,3,2" lets each account play three contest rooms of two games each; other
     * lines with three or more fields join the game list, and shorter ones, such as blank lines,
     * are skipped.
     */
    void readList(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.trim().split(",");
            if (f.length >= 4 && f[0].equals("contest"))
                contests.put(f[1], new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[3])});
            else if (f.length >= 3)
                gameList.add(f);
        }
    }

    /**
     * Each accepted socket gets a thread of its own running the handler; an IOException ends the
     * acceptor.
     */
    void listen(int port, Consumer<Conn> handler) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Conn conn = new Conn(serverSocket.accept());
                    new Thread(() -> handler.accept(conn)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    /**
     * The request's content is ignored; the one action 10 reply puts every entry's name, version
     * and url in one flat comma list, such as "Nim,1.0,u,CG,2.1,v".
     */
    void serveList(Conn c) {
        try {
            c.recv();
            List<String> entries = new ArrayList<>();
            for (String[] g : gameList) entries.add(String.join(",", g[0], g[1], g[2]));
            c.send(10, String.join(",", entries));
        } catch (IOException ignored) {
        }
        c.close();
    }

    void serveVersion(Conn c) {
        try {
            // The request is "launcherVersion,gameType,gameVersion"; -1 keeps empty fields.
            String[] f = c.recv().data().split(",", -1);
            String outdated = null;
            for (String[] g : gameList) {
                // The CG line is checked against the launcher version, and the line naming the
                // requested game against that game's version. With request "1.2,Nim,1.0" and line
                // "CG,1.3,url", 1.2 < 1.3, so the reply is "0,CG,1.3,url".
                String have = g[0].equals("CG") ? f[0] : (f.length > 2 && g[0].equals(f[1]) ? f[2] : null);
                if (have != null && compareVersions(have, g[1]) < 0) {
                    outdated = String.join(",", "0", g[0], g[1], g[2]);
                    break;
                }
            }
            if (outdated != null) {
                c.send(7, outdated);
            } else {
                c.send(7, "1");
                c.send(1, String.format("%s,%d,0", host.equals("0.0.0.0") ? "127.0.0.1" : host, ROOM_PORT));
            }
        } catch (IOException ignored) {
        }
        c.close();
    }

    /** Dotted numbers compared part by part; a missing or non-numeric part counts as 0. */
    static int compareVersions(String a, String b) {
        // "1.10" against "1.9" gives 1 because 10 > 9 as numbers; "2" against "2.0" gives 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    /**
     * All numbers from clients go through here, so bad input becomes 0 instead of throwing.
     */
    static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void serveRoom(Conn c) {
        try {
            while (true) {
                Frame frame = c.recv();
                synchronized (this) {
                    // Splitting with -1 turns even empty data into one field, so f[0] always
                    // exists.
                    handle(c, frame.action(), frame.data().split(",", -1));
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                // Any read failure, including a socket closed by send, counts as the player
                // leaving.
                left(c);
            }
        }
    }

    void handle(Conn c, int action, String[] f) {
        switch (action) {
        case 2 -> { // Login: the first login of an account sets its password
            // computeIfAbsent stores the password only for an unknown account, so later logins
            // must give the same one.
            boolean ok = f.length >= 2 && !f[0].isEmpty() && passwords.computeIfAbsent(f[0], k -> f[1]).equals(f[1]);
            if (ok) c.account = f[0];
            c.send(2, ok ? "1" : "0");
        }
        case 3 -> { // CreateRoom: room info "gameType,games"
            Room room = new Room(nextRoomId++, f[0], c.account, f.length > 1 ? (int) parse(f[1]) : 1, null);
            rooms.put(room.id, room);
            seat(room, 0, c);
            c.send(3, String.valueOf(room.id));
        }
        case 8 -> { // SetBoard "roomId,time,heap[;heap...]"
            Room room = rooms.get((int) parse(f[0]));
            // For example, "4,2,5;7" from room 4's host uses each heap for 2 games, cycling 5 then
            // 7.
            int[] heaps = f.length > 2 ? parseHeaps(f[2]) : null;
            if (room == null || room.conns[0] != c) c.send(8, "0,No such room");
            else if (heaps == null) c.send(8, "0,Invalid board");
            else {
                // A time under 1 becomes 1, since startGame divides by it.
                room.time = Math.max((int) parse(f[1]), 1);
                room.openings = heaps;
                c.send(8, "1");
            }
        }
        case 5 -> { // GetRoomList "gameType,player"
            List<Room> open = new ArrayList<>();
            // Only open non-contest rooms of the asked game type count, leaving out rooms the
            // asking player hosts.
            for (Room room : rooms.values())
                if (room.waiting && room.contest == null && room.gameType.equals(f[0]) && !room.host.equals(f.length > 1 ? f[1] : ""))
                    open.add(room);
            c.send(5, String.valueOf(open.size()));
            for (Room room : open) c.send(5, room.info("Waiting"));
        }
        case 6 -> { // EnterRoom "account,roomId,kind,parameter"
            Room room = f.length > 1 ? rooms.get((int) parse(f[1])) : null;
            if (room == null || !room.waiting || room.contest != null) {
                c.send(6, "0,The room is not open");
            } else {
                // The joiner takes seat 1 and the first game starts at once; clearing waiting
                // drops the room from room lists.
                seat(room, 1, c);
                room.waiting = false;
                c.send(6, "1");
                startGame(room);
            }
        }
        case 17 -> { // GetContestCount: the count, then one GetContestList packet a contest
            c.send(17, String.valueOf(contests.size()));
            for (String name : contests.keySet()) c.send(18, name);
        }
        case 14 -> enterContest(c, f[0]);
        case 15 -> ready(c, f);
        case 23 -> move(c, f[0]);
        // Between games each seat sends this, and the next game starts once both have.
        case 26 -> { // NextGame
            Room room = c.room;
            if (room == null || room.inGame) return;
            room.flags[c.seat] = true;
            if (room.flags[0] && room.flags[1]) startGame(room);
        }
        default -> c.send(action, "0,Unknown action");
        }
    }

    /**
     * Returns null if any heap is zero, negative or not a number, so "5;0" and "a" both fail.
     */
    static int[] parseHeaps(String board) {
        String[] parts = board.split(";");
        int[] heaps = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            heaps[i] = (int) parse(parts[i]);
            if (heaps[i] <= 0) return null;
        }
        return heaps;
    }

    /**
     * Links connection and seat both ways and records the account, which ready checks when a
     * player reconnects.
     */
    void seat(Room room, int seat, Conn c) {
        room.conns[seat] = c;
        room.accounts[seat] = c.account;
        c.room = room;
        c.seat = seat;
    }

    void enterContest(Conn c, String name) {
        int[] contest = contests.get(name);
        if (contest == null) {
            c.send(14, "0,No such contest");
            return;
        }
        c.send(14, "1");
        String key = name + "," + c.account;
        // An account that has finished the allowed number of contest rooms gets 19 "0" and is not
        // queued.
        if (roundsPlayed.getOrDefault(key, 0) >= contest[0]) {
            c.send(19, "0");
            return;
        }
        List<Conn> queue = contestQueues.computeIfAbsent(name, k -> new ArrayList<>());
        // Drops closed connections and an earlier entry of the same account, so a player can't be
        // paired with themself.
        queue.removeIf(q -> q.socket.isClosed() || q.account.equals(c.account));
        queue.add(c);
        if (queue.size() < 2) return;
        // The first queued account hosts; both get a 15 frame "id,Contest,host,games", and ready
        // waits for each to answer with action 15.
        Room room = new Room(nextRoomId++, "", queue.get(0).account, contest[1], name);
        rooms.put(room.id, room);
        room.waiting = false;
        for (int seat = 0; seat < 2; seat++) {
            seat(room, seat, queue.get(seat));
            room.send(seat, 15, room.info("Contest"));
        }
        queue.clear();
    }

    /** RoomInfo "roomId,account,kind,1": ready in a contest room, else re-entry after a reconnect. */
    void ready(Conn c, String[] f) {
        // A contest room with no game played yet waits for both seats to send this, then both get
        // 16 and play starts.
        Room room = rooms.get((int) parse(f[0]));
        if (room == null) {
            c.send(15, "0,No such room");
            return;
        }
        if (room.contest != null && !room.inGame && room.played == 0 && room.conns[c.seat] == c && c.room == room) {
            room.flags[c.seat] = true;
            if (room.flags[0] && room.flags[1]) {
                room.send(0, 16, "1");
                room.send(1, 16, "1");
                startGame(room);
            }
            return;
        }
        // Otherwise this is re-entry: the seat is found by account, and only the room's own
        // players can take it back.
        int seat = c.account != null && c.account.equals(room.accounts[1]) ? 1 : 0;
        if (c.account == null || !c.account.equals(room.accounts[seat])) {
            c.send(15, "0,Not in this room");
            return;
        }
        // Re-seating fills the seat left() emptied, so the leave timer finds it taken and keeps
        // the room.
        seat(room, seat, c);
        c.send(15, "1");
        // A player who comes back on their turn is asked for the move again.
        if (room.inGame && room.turn == seat) c.send(22, String.valueOf(room.heap));
    }

    void startGame(Room room) {
        room.inGame = true;
        room.flags[0] = room.flags[1] = false;
        // With time 2 and openings {5,7}, games 0 and 1 start at 5, games 2 and 3 at 7, game 4 at
        // 5 again; seat 0 moves first in even games, seat 1 in odd ones.
        room.heap = room.openings[(room.played / room.time) % room.openings.length];
        room.turn = room.played % 2;
        for (int seat = 0; seat < 2; seat++)
            room.send(seat, 21, String.format("%d,%d", room.heap, seat == room.turn ? 1 : 0));
        room.send(room.turn, 22, String.valueOf(room.heap));
    }

    void move(Conn c, String data) {
        Room room = c.room;
        // Moves out of turn or outside a game are ignored, not punished.
        if (room == null || !room.inGame || room.turn != c.seat) return;
        int n = (int) parse(data), other = 1 - c.seat;
        // A move must take 1 to 3 stones, no more than are left; anything else, including
        // non-numeric data read as 0, loses at once.
        if (n < 1 || n > 3 || n > room.heap) {
            gameOver(room, other, String.format("illegal move %s", data));
            return;
        }
        room.heap -= n;
        room.send(other, 24, String.format("%d,%d", n, room.heap));
        // For example, with a heap of 5, taking 3 tells the opponent "3,2"; the opponent takes 2,
        // empties the heap and wins.
        if (room.heap == 0) {
            gameOver(room, c.seat, "took the last stone");
        } else {
            room.turn = other;
            room.send(other, 22, String.valueOf(room.heap));
        }
    }

    void gameOver(Room room, int winner, String reason) {
        room.inGame = false;
        room.played++;
        room.send(winner, 25, "WIN," + reason);
        room.send(1 - winner, 25, "LOSE," + reason);
        // With games left, the room stays for NextGame.
        if (room.played < room.games) return;
        rooms.remove(room.id);
        if (room.contest == null) return;
        int rounds = contests.get(room.contest)[0];
        for (int seat = 0; seat < 2; seat++) {
            // Counts one finished contest room per account; with 3 rounds allowed, the third gives
            // 19 "0" and enterContest refuses from then on.
            int played = roundsPlayed.merge(room.contest + "," + room.accounts[seat], 1, Integer::sum);
            room.send(seat, 19, played < rounds ? "1" : "0");
        }
    }

    /** A closed connection: a waiting room closes; a player in a game has a while to come back. */
    void left(Conn c) {
        Room room = c.room;
        // The connection leaves every contest queue, even without a room.
        contestQueues.values().forEach(queue -> queue.remove(c));
        // Nothing more to do if the seat already holds a newer connection after re-entry, or if
        // the room is gone.
        if (room == null || room.conns[c.seat] != c || !rooms.containsKey(room.id)) return;
        room.conns[c.seat] = null;
        if (room.waiting) {
            rooms.remove(room.id);
            return;
        }
        int seat = c.seat;
        timer.schedule(() -> {
            synchronized (this) {
                // Runs under the same lock as frames; if the seat is still empty and the room
                // still registered, the other seat wins.
                if (room.conns[seat] == null && rooms.remove(room.id) != null)
                    room.send(1 - seat, 25, "WIN,opponent left");
            }
        }, LEAVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
