/*
 * Stand-in game library (Nim): one session against the stand-in server. The player's own program
 * reads the heap as a line on stdin and answers the number of stones to take on stdout.
 */
package nim;

import client.Contest;
import client.Game;
import client.Message;
import client.Packet;
import client.ProgramPath;
import client.Room;
import client.RoomList;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;
import client.Warning;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class NIM_Game extends Game {
    static final short GameStart = 21, YourTurn = 22, Move = 23, OppMove = 24, GameOver = 25, NextGame = 26;
    private static final String[] ACTION_NAME = new String[27];
    static {
        ACTION_NAME[GameStart] = "GameStart";
        ACTION_NAME[YourTurn] = "YourTurn";
        ACTION_NAME[Move] = "Move";
        ACTION_NAME[OppMove] = "OppMove";
        ACTION_NAME[GameOver] = "GameOver";
        ACTION_NAME[NextGame] = "NextGame";
    }
    /** The heaps an opening room's games take in turn, each for timePerOpening games. */
    private static final Integer[] OPENINGS = {11, 15, 21};
    private static final int ANSWER_TIMEOUT = 10000;

    private Process process;
    private BufferedWriter programIn;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final StringBuilder interactiveLog = new StringBuilder();
    private final List<String> moves = new ArrayList<>();
    private final String startTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
    private int totalGames, wins, losses, heap, startHeap;

    public NIM_Game(Server server, SettingFile setting, Room room, Room_SettingFile roomSetting, boolean isCLI,
            boolean isPlay, Integer roomID) {
        super(server, setting, room, roomSetting, isCLI, isPlay, roomID);
        totalGames = setting.repeatTime;
    }

    @Override
    protected void analysisAction(Packet packet) throws Warning {
        String[] f = packet.getData().split(",");
        switch (packet.getAction()) {
        case GameStart:
            heap = startHeap = Integer.parseInt(f[0]);
            moves.clear();
            if (Rounds > 0 && roomSetting.cleanLastDebug == Room_SettingFile.CleanLastDebug.YES && !isCLI)
                room.cleanDebugText();
            show(String.format("Game %d/%d: heap %d, %s", Rounds + 1, totalGames, heap,
                    "1".equals(f[1]) ? "you move first" : "the opponent moves first"));
            toBoard(String.format("start %d", heap));
            break;
        case YourTurn:
            heap = Integer.parseInt(f[0]);
            String answer = ask(heap);
            SendData(new Packet(Move, answer));
            moves.add("me " + answer);
            toBoard(String.format("move me %s", answer));
            break;
        case OppMove:
            heap = Integer.parseInt(f[1]);
            moves.add("opponent " + f[0]);
            show(String.format("The opponent took %s, heap %d", f[0], heap));
            toBoard(String.format("move opponent %s", f[0]));
            break;
        case GameOver:
            finishGame(f[0], f.length > 1 ? f[1] : "");
            break;
        default:
            Message.printInfo("Nim: unexpected %s", packet.toString());
        }
    }

    /** Writes the heap to the player's program and returns its answer ("0" when none comes). */
    private String ask(int heap) {
        answers.clear();
        log(heap + System.lineSeparator());
        String answer = null;
        try {
            programIn.write(String.valueOf(heap));
            programIn.newLine();
            programIn.flush();
            answer = answers.poll(ANSWER_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (IOException | NullPointerException e) {
            Message.printError("Nim: the program does not take input");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        answer = answer == null ? "0" : answer.trim();
        log(">> " + answer + System.lineSeparator());
        return answer;
    }

    private void finishGame(String result, String reason) throws Warning {
        Rounds++;
        if (result.equals("WIN")) wins++;
        else losses++;
        show(String.format("Game %d/%d: %s (%s). Win %d, Lose %d", Rounds, totalGames, result, reason, wins, losses));
        toBoard(String.format("over %s %s", result, reason));
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        if (roomSetting.roomStatisticOutput == Room_SettingFile.RoomStatisticOutput.YES)
            append("Game_" + startTime + ".info", String.join(",", time, String.valueOf(Rounds), result, reason, String.valueOf(startHeap)));
        if (roomSetting.boardFileOutput == Room_SettingFile.BoardFileOutput.YES)
            append("Board_" + startTime + ".txt", String.format("Game %d heap %d: %s -> %s", Rounds, startHeap, String.join(", ", moves), result));

        if (reason.equals("opponent left") || Rounds >= totalGames) {
            isFinishAGame = true;
            isFinishRounds = true;
            return;
        }
        if (roomSetting.timeCountDown == Room_SettingFile.TimeCountDown.YES) {
            showCountDownDialog();
            waitTimer();
        } else {
            try {
                TimeUnit.SECONDS.sleep(roomSetting.repeatGameDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        SendData(new Packet(NextGame, ""));
    }

    @Override
    protected void startSearch() throws Warning {
        if (process != null && process.isAlive()) return;
        List<String> command = new ArrayList<>();
        command.add(Setting.searchPath);
        if (!Setting.arg.isBlank()) command.addAll(Arrays.asList(Setting.arg.trim().split("\\s+")));
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            throw new Warning(Warning.Type.SEARCH_NO_FOUND, "START PROGRAM ERROR: " + Setting.searchPath);
        }
        programIn = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        readLines(process.getInputStream(), line -> {
            answers.add(line);
            if (isCLI) Message.printCLI("[stdout] %s", line);
            else room.setConnectInfo(line);
        });
        readLines(process.getErrorStream(), line -> {
            if (isCLI) Message.printErrCLI("[stderr] %s", line);
            else room.setErrorInfo(line);
        });
    }

    private static void readLines(InputStream stream, Consumer<String> consumer) {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) consumer.accept(line);
            } catch (IOException e) {
                // the program ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    protected void stopSearch() {
        if (process != null && process.isAlive()) process.destroy();
    }

    /**
     * Starts the board server and returns once the board is there (or the server stopped). A
     * closed board opens only when forced (the toolbar's Open board).
     */
    @Override
    protected void startBoard(boolean force, boolean auto) throws Warning {
        Room_SettingFile.BoardOpenType type = roomSetting.boardOpenType;
        if (type == Room_SettingFile.BoardOpenType.CLOSE) {
            if (!force) return;
            type = isCLI ? Room_SettingFile.BoardOpenType.REMOTE : Room_SettingFile.BoardOpenType.BROWSER;
        }
        if (board != null) board.stopWebServer();
        board = new NIM_BoardWebSocketServer(type, Setting.startMode, room, this, isCLI, isPlay,
                roomSetting.finishGameCloseHTML == Room_SettingFile.FinishGameCloseHTML.YES);
        board.start_and_wait_Connect();
    }

    /** The board went away without being asked to. */
    void boardClosed() {
        if (roomSetting.boardDisconnectAutoRestart == Room_SettingFile.BoardDisconnectAutoRestart.YES && !isFinishRounds) {
            new Thread(() -> {
                try {
                    startBoard(true, true);
                } catch (Warning w) {
                    Message.printError("Nim: board restart failed: %s", w.getMess());
                }
            }).start();
        } else {
            show("The board was closed");
        }
    }

    @Override
    protected String genOpenRoomInfo() {
        return String.format("%s,%d", GameInfo.getGameName(), totalGames);
    }

    @Override
    protected int getPlayerKind() {
        return 0;
    }

    @Override
    protected String getInitBoard() {
        if (Setting.roomType != SettingFile.ROOMTYPE.OPENING) return "15";
        List<Integer> openings = new ArrayList<>(Arrays.asList(OPENINGS));
        if (Setting.openingMode == SettingFile.OPENINGMODE.RANDOM) Collections.shuffle(openings);
        return openings.stream().map(String::valueOf).collect(Collectors.joining(";"));
    }

    @Override
    protected String getEnterRoomParameter() {
        return "0";
    }

    /** Room info "id,state,host,games": the room's count is played; a contest round starts it again. */
    @Override
    protected void setEnterRoomInfo(List<String> roomInfo, boolean isEnter) {
        Setting.repeatTime = totalGames = Integer.parseInt(roomInfo.get(3).trim());
        if (!isEnter) Rounds = 0;
        show(String.format("Room %s of %s: %d games", roomInfo.get(0), roomInfo.get(2), totalGames));
    }

    @Override
    protected void closeGame() {
        stopSearch();
    }

    @Override
    protected String[] getActionName() {
        return ACTION_NAME;
    }

    /**
     * The window shows the room list dialog; the console prints the rooms and reads a choice (0
     * gives up); play mode takes the room given, if it appears within ten tries.
     */
    @Override
    protected List<String> chooseRoomList(boolean showDialog, boolean isPlay, Integer roomID) throws Warning {
        NIM_GetRoomList getRoomList = new NIM_GetRoomList(server);
        if (showDialog) {
            RoomList roomList = new RoomList(room, GameInfo.getGameName(), getRoomList);
            roomList.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            return roomList.getChooseRowInfo();
        }
        for (int tries = 1; ; tries++) {
            List<String> rooms = getRoomList.get(GameInfo.getGameName(), Setting.account);
            if (rooms == null) rooms = new ArrayList<>();
            if (roomID != null) {
                for (String r : rooms)
                    if (r.split(",")[0].equals(roomID.toString())) return Arrays.asList(r.split(","));
                if (tries >= 10) {
                    Message.printCLI("Room %d is not open.", roomID);
                    return null;
                }
            } else if (!rooms.isEmpty()) {
                Message.printCLI("| Index | Room ID | Host | Games |");
                for (int i = 0; i < rooms.size(); i++) {
                    String[] r = rooms.get(i).split(",");
                    Message.printCLI("| %d | %s | %s | %s |", i + 1, r[0], r[2], r[3]);
                }
                while (true) {
                    Message.printxCLI("Room Index (1 - %d, 0 to quit): ", rooms.size());
                    String line = NIM_SettingFile.readLine();
                    if (line == null || line.equals("0")) return null;
                    try {
                        int index = Integer.parseInt(line);
                        if (index >= 1 && index <= rooms.size()) return Arrays.asList(rooms.get(index - 1).split(","));
                    } catch (NumberFormatException e) {
                        // asked again
                    }
                }
            }
            Message.printCLI("No available Room. Retry...");
            try {
                TimeUnit.MILLISECONDS.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    @Override
    protected Contest getContestDialog(Room room, Room_SettingFile roomSetting) {
        return new NIM_Contest(room, roomSetting);
    }

    @Override
    protected String getFinishInfo() {
        return String.format("Win: %d, Lose: %d", wins, losses);
    }

    @Override
    protected String getSearchInfo() {
        return String.format("Program: %s%nArguments: %s%nRunning: %s", Setting.searchPath, Setting.arg,
                process != null && process.isAlive());
    }

    @Override
    protected String getSearchInteractiveLog() {
        return interactiveLog.toString();
    }

    private void show(String text) {
        Message.printInfo("Nim: %s", text);
        if (isCLI) Message.printCLI(text);
        else room.changeTitle(text);
    }

    private void toBoard(String message) {
        if (board != null) board.send(message);
    }

    /** What the program was given goes in plain, its answers after ">>". */
    private void log(String text) {
        interactiveLog.append(text);
        if (!isCLI) room.setInteractiveLog(text);
        if (roomSetting.commandLogOutput == Room_SettingFile.CommandLogOutput.YES)
            append("Command_" + startTime + ".log", text.stripTrailing());
    }

    /** Appends a line to a file in Board/Nim of the program folder. */
    private static void append(String fileName, String line) {
        Path dir = Paths.get(ProgramPath.getProgramPath(), "Board", GameInfo.getGameName());
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(fileName), line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Message.printError("Nim: cannot write %s", fileName);
        }
    }
}
