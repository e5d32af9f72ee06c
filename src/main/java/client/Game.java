/*
 * Runs one client session on its own thread. It optionally starts the search process and board web
 * server, then logs in. For general and opening rooms it creates or enters a room; for contest
 * rooms it picks a contest and goes through contest_flow. It then reads server packets into
 * analysisAction until isFinishRounds becomes true. Subclasses supply the game-specific parts
 * through the abstract hooks at the end. SendData and RecvData reconnect and log in again on link
 * errors. The isClosing, isFinishRounds, CountDownRunning and notify_flag fields coordinate this
 * thread with the UI, timer and helper threads.
 */
package client;

import io.bretty.console.view.AbstractView;
import io.bretty.console.view.MenuView;
import io.bretty.console.view.ViewConfig;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The whole session lives in run, so each Game runs one session; a Thread object can be started
 * only once.
 */
public abstract class Game extends Thread {
	protected Server server;
	protected SettingFile Setting;
	protected Room_SettingFile roomSetting;
	protected Room room;
	protected boolean isCLI;
	/**
	 * Only passed on to chooseRoomList.
	 */
	protected boolean isPlay;
	/**
	 * Room ID handed to chooseRoomList; it is an Integer, so it may be null.
	 */
	private Integer specific_roomID;
	/**
	 * When true, ErrorOccur still tears down but shows no warning.
	 */
	protected boolean isFinishAGame;
	/**
	 * Nothing in this class sets it true, so run's packet loop ends only when a subclass does. The
	 * contest replay resets it to false before playing again.
	 */
	protected boolean isFinishRounds = false;
	/**
	 * Set by close. It makes SendData and RecvData rethrow instead of reconnecting, ends the GUI
	 * reconnect loops, and suppresses the finish and error messages.
	 */
	protected boolean isClosing = false;
	/**
	 * Atomic so that ErrorOccur's teardown runs at most once, even if several threads report
	 * errors.
	 */
	protected AtomicBoolean isErrorOccur = new AtomicBoolean(false);
	/**
	 * Set when a room is created or entered, and reused by reEstablishSession. Contest rooms use a
	 * local roomID in contest_flow instead.
	 */
	private int RoomID;
	/**
	 * Null when the board is closed, so every stop call checks for null first.
	 */
	protected BoardWebSocketServer board = null;
	protected int Rounds = 0;
	protected ProcessRecord processRecord;
	/**
	 * Seconds between repeated games: repeatGameDelay, or 5 when the constructor receives no room
	 * settings.
	 */
	private int countDown;
	/**
	 * Shared by showCountDownDialog and autoReadyCountDown, and each replaces it with a new Timer.
	 * It also serves as the monitor that waitTimer waits on.
	 */
	private Timer CountDownTimer = null;
	/**
	 * Volatile because timer tasks clear it while waitTimer and contest_flow poll it on other
	 * threads.
	 */
	private volatile boolean CountDownRunning;
	/**
	 * Created by contest_flow in GUI mode only; it stays null in CLI mode and for non-contest
	 * rooms.
	 */
	private Contest contest = null;
	/**
	 * Seconds counted down after both players are ready and before the game starts.
	 */
	private final int CONTEST_COUNT_DOWN = 5;
	private boolean contest_play = true;
	/**
	 * Seconds before an automatic ready, used by both the GUI timer and the CLI helper thread.
	 */
	private final int CONTEST_AUTOREADY_COUNT_DOWN = 10;
	/**
	 * Milliseconds to wait between contest enter attempts and between reconnect attempts.
	 */
	private final int CONTEST_DISCONNECT_RETRY_DELAY = 10000;
	private static final int RECONNECT_MAX_RETRIES = 10;

	/**
	 * Guards the handoff of notify_flag between the CLI ENTER reader thread, the auto-ready thread
	 * and contest_flow.
	 */
	private final Object notifyLock = new Object();
	/**
	 * Volatile so that each helper thread's polling loop sees the other's write. contest_flow
	 * resets it to 0 before each CLI ready step.
	 */
	volatile int notify_flag = 0;

	public Game(Server server, SettingFile setting, Room room, Room_SettingFile roomSetting, boolean isCLI,
			boolean isPlay, Integer roomID) {
		this.Setting = setting;
		this.room = room;
		this.roomSetting = roomSetting;
		this.countDown = (roomSetting != null) ? roomSetting.repeatGameDelay : 5;
		this.server = server;
		this.isCLI = isCLI;
		this.isPlay = isPlay;
		this.specific_roomID = roomID;

		// Packet.Game_ActionName is set through the class name, so the most recently constructed
		// Game decides it for all packets. getActionName runs before the subclass constructor
		// body, so it must not rely on subclass fields.
		Packet.Game_ActionName = getActionName();
	}

	@Override
	public void run() {
		// Any Warning thrown from here on goes to ErrorOccur, which shuts everything down.
		try {
			// Start Search
			if (!isCLI)
				room.changeTitle("Start Search...");
			else
				Message.printCLI("Start Search...");
			// Only general and opening rooms start the search before login; contest_flow starts it
			// after the first ready.
			if (Setting.roomType == SettingFile.ROOMTYPE.GENERAL || Setting.roomType == SettingFile.ROOMTYPE.OPENING)
				startSearch();

			// Start WebServer
			if (roomSetting.boardOpenType != Room_SettingFile.BoardOpenType.CLOSE) {
				if (!isCLI)
					room.changeTitle("Start Board...");
				// force and auto are both false here; openBoard passes force true for a later
				// manual open.
				startBoard(false, false);
			} else
				board = null;

			// Raising the window and setting always-on-top, then clearing it right away, brings
			// the room to the front without leaving it pinned there.
			if (!isCLI) {
				room.toFront();
				room.setAlwaysOnTop(true);
			}

			if (!isCLI) {
				room.setAlwaysOnTop(false);
			}

			// Login
			Packet p_send = new Packet(), p_recv = new Packet();
			if (!isCLI)
				room.changeTitle("Login...");
			else
				Message.printCLI("Login...");

			// Login sends "account,password". Only a reply of exactly "1" counts as success.
			p_send.setAll(Action.Login, String.format("%s,%s", Setting.account, Setting.password));
			SendData(p_send);
			RecvData(p_recv);
			if (!p_recv.getData().equals("1")) {
				Message.printError("#ERROR LOGIN ACCOUNT");
				Message.printError("#>> %s", p_recv.toString());
				throw new Warning(Warning.Type.LOGIN_ERROR,
						String.format("LOGIN ACCOUNT FAILED%s%s", System.lineSeparator(), "Possible Reason: Account or Password Error."));
			}

			// Stays null for general and opening rooms. Contest rooms keep the name so that a
			// replay can enter the same contest again.
			String contestName = null;
			if (Setting.roomType == SettingFile.ROOMTYPE.GENERAL || Setting.roomType == SettingFile.ROOMTYPE.OPENING) {
				switch (Setting.startMode) {
				case OPEN: // Open Room & Set Init Board
					if (!isCLI)
						room.changeTitle("Create Room...");
					else
						Message.printCLI("Create Room...");
					// The subclass formats the create-room data.
					p_send.setAll(Action.CreateRoom, genOpenRoomInfo());
					SendData(p_send);
					RecvData(p_recv);
					// The reply to CreateRoom is the new room ID. Zero or below means failure. A
					// reply that is not a number throws NumberFormatException rather than a
					// Warning.
					if (Integer.parseInt(p_recv.getData()) <= 0) {
						Message.printError("#ERROR CREATE ROOM");
						Message.printError("#<< %s", p_send.toString());
						Message.printError("#>> %s", p_recv.toString());
						throw new Warning(Warning.Type.LOGIN_ERROR, "CREATE ROOM FAILED");
					}
					RoomID = Integer.parseInt(p_recv.getData());
					Message.printPlay(String.valueOf(RoomID));

					// SetBoard sends "roomID,time,board". The time field is timePerOpening for
					// OPENING rooms and 1 otherwise.
					p_send.setAll(Action.SetBoard, String.format("%d,%d,%s", RoomID,
							Setting.roomType == SettingFile.ROOMTYPE.OPENING ? Setting.timePerOpening : 1, getInitBoard()));
					SendData(p_send);
					RecvData(p_recv);
					// Success is a first comma field of "1". On failure a second field, if any,
					// becomes the message; for example, "0,bad board" shows "bad board".
					if (!p_recv.getData().split(",")[0].equals("1")) {
						Message.printError("#ERROR SET INITIAL BOARD");
						Message.printError("#<< %s", p_send.toString());
						Message.printError("#>> %s", p_recv.toString());
						if (p_recv.getData().split(",").length > 1)
							throw new Warning(Warning.Type.ENTER_ROOM_ERROR,
									String.format("SET ROOM INITIAL BOARD FAILED%s%s", System.getProperty("line.separator"), p_recv.getData().split(",")[1]));
						else
							throw new Warning(Warning.Type.ENTER_ROOM_ERROR,
									String.format("SET ROOM INITIAL BOARD FAILED%s%s", System.getProperty("line.separator"), "Unknown Error"));
					} else
						ProcessServerCommand(String.format("%d", RoomID));

					if (!isCLI)
						room.changeTitle("Waiting for another player...");
					else
						Message.printCLI("Waiting for another player...");
					break;
				case ENTER: // Enter Room; quit if none is chosen.
					if (!isCLI)
						room.changeTitle("Enter Room...");
					else
						Message.printCLI("Enter Room...");
					// A null result means nothing was chosen: in GUI mode the window gets a
					// closing event, and run returns before any packet loop.
					List<String> roomInfo = chooseRoomList(!isCLI, isPlay, specific_roomID);
					if (roomInfo == null) {
						if (!isCLI)
							room.dispatchEvent(new WindowEvent(room, WindowEvent.WINDOW_CLOSING));
						return;
					}
					// The first field of the chosen room is its numeric ID.
					RoomID = Integer.parseInt(roomInfo.get(0));
					// isEnter is true here and false in contest_flow, where the fields come from a
					// RoomInfo packet instead.
					setEnterRoomInfo(roomInfo, true);
					p_send.setAll(Action.EnterRoom,
							String.format("%s,%d,%d,%s", Setting.account, RoomID, getPlayerKind(), getEnterRoomParameter()));
					SendData(p_send);
					RecvData(p_recv);
					if (!p_recv.getData().split(",")[0].equals("1")) {
						Message.printError("#ERROR ENTER ROOM");
						Message.printError("#<< %s", p_send.toString());
						Message.printError("#>> %s", p_recv.toString());
						// substring(2) drops the status digit and its comma, so "0,Room full"
						// becomes "Room full".
						throw new Warning(Warning.Type.ENTER_ROOM_ERROR, String.format("ENTER ROOM FAILED%s%s", System.lineSeparator(), p_recv.getData().substring(2)));
					}
					if (!isCLI)
						room.changeTitle("Initial...");
					else
						Message.printCLI("Initial...");
					break;
				}
			} else {
				List<String> rowInfo = null;
				if (isCLI) {
					// Closing a Scanner closes System.in, which the CLI ready step reads later, so
					// this one is left open.
					@SuppressWarnings("resource")
					Scanner scanner = new Scanner(System.in);
					try {
						GetContestList getContestList = new GetContestList(server, Setting, getPlayerKind());
						int max_length;
						ArrayList<String> list;
						// Fetches the contest list again every 2.5 seconds while it is empty.
						do {
							list = getContestList.get();
							if (list.size() <= 0) {
								Message.printCLI("No available Room. Retry...");
								try {
									TimeUnit.MILLISECONDS.sleep(2500);
								} catch (InterruptedException e) {}
							} else {
								// 14 is the width of " Contest Name " in the header, so the column
								// is never narrower than its title. A longest name of 18
								// characters widens it to 18.
								max_length = 14;
								for (int j = 0; j < list.size(); j++)
									max_length = Math.max(list.get(j).length(), max_length);

								Message.printCLI("");
								Message.printCLI("| Index | Contest Name |");
								for (int i = 0; i < list.size(); i++) {
									// Width 7 matches the " Index " header cell.
									Message.printxCLI("|%s|", StringUtils.center(String.valueOf(i + 1), 7));
									Message.printxCLI(StringUtils.center(list.get(i), max_length));
									Message.printCLI("|");
								}
								// Re-prompts on non-numbers and on indexes outside 1..size, and
								// stops only at a valid choice.
								while (true) {
									try {
										Message.printxCLI("Room Index (%d - %d): ", 1, list.size());
										String input = scanner.nextLine();
										int index = Integer.parseInt(input);
										if (index <= list.size() && index >= 1) {
											rowInfo = Arrays.asList(list.get(index - 1));
											break;
										}
									} catch (NumberFormatException e) {
										continue;
									}
								}
							}
						} while (list.size() <= 0);
					} catch (Warning w) {
						Message.printCLI(w.getMess());
						// Rethrown so that run's catch tears the session down.
						throw w;
					}
				} else {
					ContestList contestList = new ContestList(room, server, Setting, getPlayerKind());
					// Application-modal, so getChooseRowInfo returns only after the dialog closes;
					// null means the user gave up.
					contestList.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
					rowInfo = contestList.getChooseRowInfo();
					if (rowInfo == null) {
						room.dispatchEvent(new WindowEvent(room, WindowEvent.WINDOW_CLOSING));
						return;
					}
				}

				// The first column of the chosen row is the contest name passed to contest_flow.
				contestName = rowInfo.get(0);
				contest_flow(contestName);
			}

			// contest_play starts true, so the body runs at least once. General and opening rooms
			// clear it at once and play a single pass.
			while (contest_play) {
				if (Setting.roomType == SettingFile.ROOMTYPE.GENERAL || Setting.roomType == SettingFile.ROOMTYPE.OPENING) // repeat only for CONTEST
					contest_play = false;

				// Every packet goes to the subclass until it marks the rounds finished.
				while (!isFinishRounds) {
					RecvData(p_recv);
					analysisAction(p_recv);
				}

				// Search is stopped after each pass, and contest_flow starts it again on a replay.
				stopSearch();

				if (Setting.roomType == SettingFile.ROOMTYPE.CONTEST) {
					boolean isCanceled = false;
					// Defaults to no replay, so the contest ends unless the next-round wait sets
					// it back to true.
					contest_play = false;

					if (!isCLI) {
						InfoDialog infoDialog = new InfoDialog(room, true);

						// The wait runs in a SwingWorker so that the modal info dialog can be
						// shown on the event thread meanwhile.
						SwingWorker<Void, Void> nextRoundWorker = new SwingWorker<Void, Void>() {
							protected Void doInBackground() throws Exception {
								infoDialog.setInfo("<html><p>Waiting for the next round...</p><p>(Please do not close the client)</p></html>");
								try {
									// Not RecvData: the catch below reconnects, then the contest is entered again.
									server.recv(p_recv);
									// A reply of "1" means another round; anything else ends the
									// contest.
									contest_play = p_recv.getData().equals("1");
								} catch (Warning w) {
									Message.printError(ExceptionUtils.getStackTrace(w));
									Message.printError("#Socket Reconnect");
									int failed_cnt = 0;
									// Retries every 10 seconds until a reconnect succeeds or close
									// is called.
									while (!isClosing) {
										try {
											infoDialog.setInfo(String.format("<html><p>Detect Disconnection</p><p>Reconnecting...(%d)</p></html>", failed_cnt+1));
											server.reconnect();
											break;
										} catch (Warning ww) {
											Message.printError("#Socket Reconnect Failed - (%d)", failed_cnt + 1);
											Thread.sleep(CONTEST_DISCONNECT_RETRY_DELAY);
											failed_cnt++;
										}
									}
									// After a lost link the contest is replayed, so contest_flow
									// enters it again on the new connection.
									contest_play = true;
								} 
								System.gc();
								return null;
							}

							// On the event thread, so it can't come before the dialog is shown below.
							protected void done() {
								infoDialog.setVisible(false);
								infoDialog.dispose();
							}
						};
						nextRoundWorker.execute();
						try {
							// setVisible on a modal dialog blocks inside this event-thread task
							// until done() hides it or the user closes it. This makes
							// invokeAndWait hold the game thread for the whole wait.
							SwingUtilities.invokeAndWait(() -> {
								// If the worker has already finished, the modal dialog is skipped,
								// since nothing would be left to hide it.
								if (!nextRoundWorker.isDone())
									infoDialog.setVisible(true);
							});
						} catch (InterruptedException | InvocationTargetException e) {
							Message.printError(ExceptionUtils.getStackTrace(e));
						}
						// A cancelled dialog closes the room window and ends the contest loop
						// below.
						isCanceled = infoDialog.isCanceled;
					} else {
						Message.printCLI("Waiting for next round...");
						try {
							// Not RecvData: the catch below reconnects, then the contest is entered again.
							server.recv(p_recv);
							contest_play = p_recv.getData().equals("1");
						} catch (Warning w) {
							Message.printError(ExceptionUtils.getStackTrace(w));
							Message.printError("#Socket Reconnect");
							int failed_cnt = 0;
							// Unlike the GUI branch, this loop does not check isClosing; it
							// retries every 10 seconds until a reconnect succeeds.
							while (true) {
								try {
									Message.printCLI("[Detect Disconnection] Reconnecting...(%d)", failed_cnt+1);
									server.reconnect();
									break;
								} catch (Warning ww) {
									Message.printError("#Socket Reconnect Failed - (%d)", failed_cnt + 1);
									try {
										Thread.sleep(CONTEST_DISCONNECT_RETRY_DELAY);
									} catch (InterruptedException e1) {}
									failed_cnt++;
								}
							}
							contest_play = true;
						}
					}

					if (isCanceled) {
						room.dispatchEvent(new WindowEvent(room, WindowEvent.WINDOW_CLOSING));
						contest_play = false;
					} else if (contest_play) {
						// The flag is reset so the packet loop runs again for the new round, after
						// contest_flow has re-entered the contest.
						isFinishRounds = false;
						contest_flow(contestName);
					}
				}
			}
			
			// Normal teardown order is search, board web server, socket, then the subclass's
			// closeGame. stopSearch runs a second time here after the call above.
			stopSearch();
			if (board != null)
				board.stopWebServer();
			server.close();
			closeGame();

			Message.printInfo("isCLosing: %s", isClosing?"true":"false");
			Message.printInfo("isCLI: %s", isCLI?"true":"false");
			// Skipped when the user closed the session. For a general room with repeatTime 3, the
			// message is "FINISH 3 GAMES", a line break, then getFinishInfo.
			if (!isClosing) {
				String message = (Setting.roomType == SettingFile.ROOMTYPE.CONTEST) ? "Contest Finish" : String.format("FINISH %d GAMES%s%s", Setting.repeatTime,
						System.getProperty("line.separator"), getFinishInfo());
				if (!isCLI) {
					// A minimized room is not used as the parent, so the message opens on its own
					// instead of under an iconified window.
					JOptionPane.showMessageDialog((room.getState() == Frame.ICONIFIED) ? null : room, message, "FINISH GAMES", JOptionPane.INFORMATION_MESSAGE);
				} else {
					Message.printCLI(message);
				}
			}
		} catch (Warning w) {
			ErrorOccur(w);
		}
	}
	
	/**
	 * Called from run's catch and possibly from other threads; only the first call does anything.
	 * The warning is shown only when no game was finished and the user is not closing.
	 */
	protected void ErrorOccur(Warning w) {
		if (isErrorOccur.compareAndSet(false, true)) {
			stopSearch();
			if (board != null)
				board.stopWebServer();
			server.close();
			closeGame();

			if (!isFinishAGame && !isClosing) {
				if (contest != null)
					contest.close();
				if (!isCLI) {
					JOptionPane.showMessageDialog((room.getState() == Frame.ICONIFIED) ? null : room, w.getMess(), w.getType().name(), JOptionPane.WARNING_MESSAGE);
				} else {
					Message.printCLI(w.getMess());
				}
			}
		}
	}

	/**
	 * Only SERVER_SEND_ERROR triggers recovery; other warnings, and any warning while closing,
	 * propagate. After a reconnect and a fresh login the packet is sent once more, and a second
	 * failure propagates.
	 */
	protected void SendData(Packet packet) throws Warning {
		try {
			server.send(packet);
		} catch (Warning w) {
			if (w.getType() != Warning.Type.SERVER_SEND_ERROR || isClosing) {
				throw w;
			}
			handleReconnectDuringGame();
			reEstablishSession();
			server.send(packet);
		}
	}

	/**
	 * Same recovery as SendData, for SERVER_RECV_ERROR: after a reconnect and login, the receive
	 * is tried once more.
	 */
	protected void RecvData(Packet packet) throws Warning {
		try{
			server.recv(packet);
		} catch (Warning w) {
			if (w.getType() != Warning.Type.SERVER_RECV_ERROR || isClosing) {
				throw w;
			}
			handleReconnectDuringGame();
			reEstablishSession();
			server.recv(packet);
		}
	}

	/**
	 * Shows progress in the room title in GUI mode, otherwise on the console, which is also used
	 * when there is no room window.
	 */
	private void handleReconnectDuringGame() throws Warning {
		String msg = "Network disconnected. Reconnecting...";
		if (!isCLI && room != null) {
			room.changeTitle(msg);
		} else {
			Message.printCLI(msg);
		}
		// A false result becomes SERVER_RECONNECT_FAILED, which the caller lets reach ErrorOccur.
		boolean success = server.reconnectWithBackoff(RECONNECT_MAX_RETRIES);
		if (!success) {
			throw new Warning(Warning.Type.SERVER_RECONNECT_FAILED, "Failed to reconnect after " + RECONNECT_MAX_RETRIES + " attempts");
		}
		String msgOk = "Reconnected. Resuming game...";
		if (!isCLI && room != null) {
			room.changeTitle(msgOk);
		} else {
			Message.printCLI(msgOk);
		}
	}

	/**
	 * Uses server.send and server.recv directly, not SendData and RecvData, so a failure here
	 * cannot start a nested reconnect.
	 */
	private void reEstablishSession() throws Warning {
		Packet p_send = new Packet(), p_recv = new Packet();

		p_send.setAll(Action.Login, String.format("%s,%s", Setting.account, Setting.password));
		server.send(p_send);
		server.recv(p_recv);
		if (!p_recv.getData().equals("1")) {
			throw new Warning(Warning.Type.LOGIN_ERROR, "Re-login after reconnect failed");
		}
		Message.printInfo("Re-login successful after reconnect");

		if (Setting.roomType == SettingFile.ROOMTYPE.GENERAL || Setting.roomType == SettingFile.ROOMTYPE.OPENING) {
			// RoomInfo re-enters the room as "roomID,account,kind,1". The reply is read but not
			// checked. Contest rooms skip this step.
			p_send.setAll(Action.RoomInfo,
				String.format("%d,%s,%d,1", RoomID, Setting.account, getPlayerKind()));
			server.send(p_send);
			server.recv(p_recv);
			Message.printInfo("Re-entered room %d after reconnect", RoomID);
		}
	}

	/**
	 * Called from outside the game thread. isClosing is set first so that the game thread's next
	 * link error is rethrown rather than repaired. infoDialog is optional and only shows progress.
	 */
	public void close(InfoDialog infoDialog) {
		isClosing = true;
		closeGame();
		if (infoDialog != null)
			infoDialog.setInfo("Closing The Socket...");
		server.close();
		if (infoDialog != null)
			infoDialog.setInfo("Closing The Search...");
		// Stops the search even when this session never started one; the subclass must allow that.
		stopSearch();
		if (infoDialog != null)
			infoDialog.setInfo("Closing The WebServer...");
		if (board != null)
			board.stopWebServer();
		if (contest != null) {
			contest.setVisible(false);
			contest.dispose();
		}
	}

	/**
	 * Unlike the startBoard call in run, this passes force as true, together with the caller's
	 * auto choice.
	 */
	public void openBoard(boolean auto) throws Warning {
		startBoard(true, auto);
	}

	protected void ProcessServerCommand(String roomId) {}

	/**
	 * Does nothing when countDown is 0. In CLI mode it returns at once, and waitTimer blocks until
	 * the count ends. In GUI mode an active window shows a modal dialog that blocks until the
	 * count ends or the user cancels. An inactive window gets no dialog and the call returns at
	 * once.
	 */
	protected void showCountDownDialog() {
		if (countDown == 0) return;
		long startTime = System.currentTimeMillis();
		Message.printCLI("");
		Message.printCLI("");
		TimerTask task;
		if (!isCLI) {
			final InfoDialog infoDialog = new InfoDialog(room, true);
			task = new TimerTask() {
				@Override
				public void run() {
					// Elapsed whole seconds. With countDown 5, ticks at 0..5 s show 5..0, and the
					// tick at 5 s stops the timer.
					int duringTime = (int) (System.currentTimeMillis() - startTime) / 1000;
					String text = String.format("Start Next Game, After %d second(s). (%d/%d)", countDown - duringTime, Rounds,
							Setting.repeatTime);
					room.changeTitle(text);
					infoDialog.setInfo(text);

					if (duringTime >= countDown) {
						CountDownTimer.cancel();
						CountDownRunning = false;
						infoDialog.dispose();
						// Wakes waitTimer at once instead of after its next 500 ms poll.
						synchronized (CountDownTimer) {
							CountDownTimer.notifyAll();
						}
					}
				}
			};

			CountDownRunning = true;
			CountDownTimer = new Timer();
			CountDownTimer.scheduleAtFixedRate(task, 0, 1000);
			if (room.isActive()) {
				infoDialog.setVisible(true);

				// After the modal dialog returns, a cancel closes the room window.
				if (infoDialog.isCanceled) {
					room.dispatchEvent(new WindowEvent(room, WindowEvent.WINDOW_CLOSING));
				}
			} else {
				infoDialog.setVisible(false);
			}
		} else {
			task = new TimerTask() {
				@Override
				public void run() {
					int duringTime = (int) (System.currentTimeMillis() - startTime) / 1000;
					Message.printCLI(String.format("Start Next Game, After %d seconds. (%d/%d)", countDown - duringTime, Rounds,
							Setting.repeatTime));

					if (duringTime >= countDown) {
						Message.printCLI("");
						Message.printCLI("");
						CountDownTimer.cancel();
						CountDownRunning = false;
						synchronized (CountDownTimer) {
							CountDownTimer.notifyAll();
						}
					}
				}
			};

			CountDownRunning = true;
			CountDownTimer = new Timer();
			CountDownTimer.scheduleAtFixedRate(task, 0, 1000);
		}
	}

	/**
	 * Waits in slices of 500 ms, so a notifyAll sent before the wait began costs at most half a
	 * second. With no count down started, CountDownRunning is false and the timer is never
	 * touched.
	 */
	protected void waitTimer() {
		while (CountDownRunning) {
			synchronized (CountDownTimer) {
				try {
					CountDownTimer.wait(500);
				} catch (InterruptedException e) {
					Message.printError(ExceptionUtils.getStackTrace(e));
				}
			}
		}
	}
	
	/**
	 * Enters the contest, waits for a room, gets this player ready, then waits for the opponent.
	 * If the server reports the opponent is not ready, or the link drops on a receive, the whole
	 * sequence repeats. Afterwards a 5-second count runs before play starts.
	 */
	private void contest_flow(String contestName) throws Warning {
		Packet p_send = new Packet(), p_recv = new Packet();
		if (!isCLI) {
			contest = getContestDialog(room, roomSetting);
			(new Thread(new Runnable() {
				@Override
				public void run() {
					contest.setLocationRelativeTo((room.getState() == Frame.ICONIFIED) ? null : room);
					contest.setVisible(true);
				}
			})).start();
		}

		// oppo_reconnect suppresses repeated status text; server_reconnect repeats the sequence
		// after a socket reconnect; is_call_search makes startSearch run once per call.
		boolean oppo_reconnect = false, server_reconnect = false, is_call_search = false;
		do {
			try {
				if (!oppo_reconnect) {
					if (!isCLI) {
						room.changeTitle("Enter Contest...");
						contest.changeInfo("Enter Contest...");
					} else {
						Message.printCLI("Enter Contest...");
					}
				}
				
				while (true) {
					// EnterContest "contestName,account,kind" is resent every 10 s until the server
					// replies "1".
					p_send.setAll(Action.EnterContest, String.format("%s,%s,%d", contestName, Setting.account, getPlayerKind()));
					SendData(p_send);
					// Contest waits read the server directly: a lost connection reaches the catch
					// below, which enters the contest again (RecvData would only log in again).
					server.recv(p_recv);
					if (p_recv.getData().equals("1")) break;
					Message.printError("#ERROR ENTER CONTEST ROOM");
					Message.printError("#<< %s", p_send.toString());
					Message.printError("#>> %s", p_recv.toString());
					try {
						Thread.sleep(CONTEST_DISCONNECT_RETRY_DELAY);
					} catch (InterruptedException e1) {}
				}

				if (!oppo_reconnect) {
					if (!isCLI) {
						room.changeTitle("Waiting...");
						contest.changeInfo("Waiting...");
					} else
						Message.printCLI("Waiting...");
				}

				// Waits for the server to assign a room for the next game.
				server.recv(p_recv);
				int roomID;
				// ReplayContest with "0" ends the contest. Any other ReplayContest data falls through
				// and is parsed as room info, like RoomInfo.
				if (p_recv.getAction() == Action.ReplayContest) {
					if (p_recv.getData().equals("0")) {
						if (!isCLI)
							contest.close();
						contest_play = false;
						return;
					}
				} else if (p_recv.getAction() != Action.RoomInfo) {
					Message.printError("#ERROR GET ROOM INFO");
					Message.printError("#<< %s", p_send.toString());
					Message.printError("#>> %s", p_recv.toString());
					throw new Warning(Warning.Type.SERVER_ACTION_ERROR, "GET ROOM INFO ERROR");
				}

				// The first comma field of the room info is the room ID; the full list also goes
				// to setEnterRoomInfo.
				roomID = Integer.parseInt(p_recv.getData().split(",")[0]);
				setEnterRoomInfo(Arrays.asList(p_recv.getData().split(",")), false);
				if (!oppo_reconnect) {
					if (!isCLI) {
						room.changeTitle("Please check whether the path of search.exe is correct or not.");
						contest.changeInfo("Please check whether the path of search.exe is correct or not.");
					} else
						Message.printCLI("Please check whether the path of search.exe is correct or not.");
				}

				if (!isCLI) {
					while (true) {
						// Loops until the contest dialog reports ready, either through the user or
						// through the auto-ready timer calling setReady.
						if (contest.checkReady())
							break;

						if (roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES)
							autoReadyCountDown();
						else {
							room.changeTitle("Please check whether the path of search.exe is correct or not.");
							contest.changeInfo("Please check whether the path of search.exe is correct or not.");
						}

						// Checked again under the monitor, so a press made since the check above is not
						// waited for.
						synchronized (contest) {
							// contest.wait returns only when something calls notify on the contest
							// object itself.
							try {
								if (!contest.checkReady())
									contest.wait();
							} catch (InterruptedException e1) {
								Message.printError(ExceptionUtils.getStackTrace(e1));
								Message.printError("#ERROR WAIT FOR CONFIRM");
							}
						}

						// Once ready, any auto-ready timer still running is stopped so it cannot
						// change the title or call setReady later. waitTimer is woken as well.
						if (CountDownRunning) {
							CountDownTimer.cancel();
							CountDownRunning = false;
							synchronized (CountDownTimer) {
								CountDownTimer.notifyAll();
							}
						}
					}
				} else {
					notify_flag = 0;
					if (roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES) {
						// notify_flag 1: user pressed ENTER, 2: auto ready after the count down
						(new Thread(new Runnable() {
							@Override
							public void run() {
								// Polls for input every 200 microseconds until a key arrives or
								// the auto-ready thread sets the flag. It then drains the pending
								// bytes so the ENTER is not read later by the menu.
								DataInputStream dis = new DataInputStream(System.in);
								try {
									while (dis.available() == 0 && notify_flag == 0) {
										try {
											TimeUnit.MICROSECONDS.sleep(200);
										} catch (InterruptedException e) {}
									}
									while (dis.available() > 0) {
										dis.read();
									}
								} catch (IOException e) {
									Message.printError(ExceptionUtils.getStackTrace(e));
								}

								// Whichever helper thread gets the lock first sets the flag; the
								// other sees it set and returns.
								synchronized (notifyLock) {
									if (notify_flag != 0)
										return;

									notifyLock.notifyAll();
									notify_flag = 1;
								}
							}
						})).start();

						(new Thread(new Runnable() {
							@Override
							public void run() {
								// Counts from 10 down to 0 with one line per second, about 11
								// seconds in all, and stops early once ENTER has been pressed.
								for (int i = CONTEST_AUTOREADY_COUNT_DOWN; i >= 0 && notify_flag == 0; i--) {
									Message.printCLI(String.format("Auto Ready after %d seconds. (Press ENTER to cancel.)", i));
									try {
										TimeUnit.SECONDS.sleep(1);
									} catch (InterruptedException e) {}
								}
		
								synchronized (notifyLock) {
									if (notify_flag != 0)
										return;

									notifyLock.notifyAll();
									Message.printCLI("Auto Ready.");
									notify_flag = 2;
								}
							}
						})).start();
						
						synchronized (notifyLock) {
							try{
								// Either thread may have set the flag before this wait began.
								while (notify_flag == 0)
									notifyLock.wait();
							} catch(InterruptedException e) {
								Message.printError(ExceptionUtils.getStackTrace(e));
							}
						}
					} else
						notify_flag = 1;

					if (notify_flag == 1) {
						// Auto ready is switched off in the room settings, so later rounds skip
						// the countdown and go straight to this menu.
						roomSetting.contestAutoReady = Room_SettingFile.ContestAutoReady.NO;
						ViewConfig viewConfig = new ViewConfig.Builder()
								.setActionSuccessfulMessage("=== Successful ===")
								.setQuitMenuName("Ready")
								.build();
						// The menu's quit item is labelled Ready, so the ready packet is sent only
						// after display returns; goBack is overridden to do nothing.
						MenuView menu = new MenuView("*** Contest Setting ***", "Contest Menu", viewConfig) {
							@Override
							protected void goBack() {
							}
						};
						for (AbstractView v : Setting.getContestMenuItems(roomSetting))
							menu.addMenuItem(v);
						menu.display();
					}
				}

				// RoomInfo with a trailing 1 marks this player ready in the room.
				p_send.setAll(Action.RoomInfo, String.format("%d,%s,%d,%d", roomID, Setting.account, getPlayerKind(), 1));
				SendData(p_send);

				// Checked so that repeats after an opponent or socket reconnect do not start a
				// second search in the same call.
				if (!is_call_search){
					startSearch();
					is_call_search = true;
				}

				if (!oppo_reconnect) {
					if (!isCLI) {
						room.changeTitle("Waiting for the opponent...");
						contest.changeInfo("Waiting for the opponent...");
					} else
						Message.printCLI("Waiting for the opponent...");
				}

				// A first field of "1" means both players are ready. "0,text" shows text (for
				// example "0,Waiting" shows "Waiting") and repeats the sequence. Any other first
				// field throws.
				server.recv(p_recv);
				if (p_recv.getAction() != Action.PlayerReady) {
					Message.printError("#ERROR GET PLAYERREADY");
					Message.printError("#<< %s", p_send.toString());
					Message.printError("#>> %s", p_recv.toString());
					throw new Warning(Warning.Type.SERVER_ACTION_ERROR, "GET ROOM INFO ERROR");
				}

				if (!p_recv.getData().split(",")[0].equals("0")) {
					if (p_recv.getData().split(",")[0].equals("1")) {
						oppo_reconnect = false;
						server_reconnect = false;
					} else {
						Message.printError("#ERROR GET PLAYER READY DATA");
						Message.printError("#<< %s", p_send.toString());
						Message.printError("#>> %s", p_recv.toString());
						throw new Warning(Warning.Type.SERVER_DATA_FORMAT_ERROR,"GET PLAYER READY DATA ERROR");
					}
				} else {
					oppo_reconnect = true;
					server_reconnect = false;
					if (!isCLI) {
						room.changeTitle(p_recv.getData().substring(2));
						contest.changeInfo(p_recv.getData().substring(2));
					} else
						Message.printCLI(p_recv.getData().substring(2));
				}
			} catch (Warning w) {
				// Only receive errors are repaired here; other warnings go up to run and
				// ErrorOccur.
				if (w.getType() == Warning.Type.SERVER_RECV_ERROR) {
					int failed_cnt = 0;
					while (!isClosing) {
						try {
							if (!isCLI) {
								room.changeTitle(String.format("[Detect Disconnection] Reconnecting...(%d)", failed_cnt + 1));
								contest.changeInfo(String.format("<html><p>Detect Disconnection</p><p>Reconnecting...(%d)</p></html>", failed_cnt+1));
							} else {
								Message.printCLI(String.format("[Detect Disconnection] Reconnecting...(%d)", failed_cnt + 1));
							}
							server.reconnect();
							break;
						} catch (Warning ww) {
							Message.printError("#Socket Reconnect Failed - (%d)", failed_cnt + 1);
							try {
								Thread.sleep(CONTEST_DISCONNECT_RETRY_DELAY);
							} catch (InterruptedException e1) {}
							failed_cnt++;
						}
					}
					// Forces another pass of the loop so the contest is entered again on the new
					// connection.
					server_reconnect = true;
					oppo_reconnect = false;
				} else
					throw w;
			}
		} while (oppo_reconnect || server_reconnect);

		// Counts 5 down to 1, one second each, so the game starts about 5 seconds after both are
		// ready.
		for (int i = CONTEST_COUNT_DOWN; i > 0; i--) {
			try {
				if (!isCLI)
					contest.changeInfo(String.format("Start Game After %d second(s)", i));
				else
					Message.printCLI(String.format("Start Game After %d second(s)", i));
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				Message.printError(ExceptionUtils.getStackTrace(e1));
				Message.printError("#ERROR CONTEST COUNT DOWN");
			}
		}
		
		if (!isCLI)
			contest.changeInfo("Start Game...");
		else
			Message.printCLI("Start Game...");
		
		if (!isCLI)
			contest.close();

		// Passes on the final auto-ready setting to the room window.
		if (!isCLI)
			room.setAutoReady(roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES);
	}
	
	/**
	 * GUI only. It counts 10 down to 0 once a second, then marks the contest dialog ready and
	 * stops. It replaces the CountDownTimer reference, so it must not overlap showCountDownDialog.
	 */
	private void autoReadyCountDown() {
		final long startTime = System.currentTimeMillis();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				int duringTime = (int) (System.currentTimeMillis() - startTime) / 1000;
				room.changeTitle(String.format("Auto Ready after %d seconds.", CONTEST_AUTOREADY_COUNT_DOWN - duringTime));
				contest.changeInfo(String.format("Auto Ready after %d seconds.", CONTEST_AUTOREADY_COUNT_DOWN - duringTime));
				if (duringTime >= CONTEST_AUTOREADY_COUNT_DOWN) {
					room.changeTitle("Auto Ready.");
					contest.changeInfo("Auto Ready.");
					contest.setReady();
					CountDownTimer.cancel();
					CountDownRunning = false;
					synchronized (CountDownTimer) {
						CountDownTimer.notifyAll();
					}
				}
			}
		};

		CountDownRunning = true;
		CountDownTimer = new Timer();
		CountDownTimer.scheduleAtFixedRate(task, 0, 1000);
	}

	// abstract
	protected abstract void analysisAction(Packet packet) throws Warning;
	/**
	 * Called before login for general and opening rooms, and once per contest_flow call for
	 * contests.
	 */
	protected abstract void startSearch() throws Warning;
	protected abstract void startBoard(boolean force, boolean auto) throws Warning;
	protected abstract String genOpenRoomInfo();
	/**
	 * Sent as a number in EnterRoom, EnterContest and RoomInfo, and used to fetch the contest
	 * list.
	 */
	protected abstract int getPlayerKind();
	protected abstract String getInitBoard() throws Warning;
	protected abstract String getEnterRoomParameter();
	protected abstract void setEnterRoomInfo(List<String> roomInfo, boolean isEnter);
	/**
	 * Runs at the end of run, in ErrorOccur and in close, so a close followed by an error calls it
	 * twice.
	 */
	protected abstract void closeGame();
	/**
	 * Called twice on a normal finish and again from close or ErrorOccur, so repeated calls must
	 * be harmless.
	 */
	protected abstract void stopSearch();
	/**
	 * Called from the Game constructor, before the subclass's own fields are set.
	 */
	protected abstract String[] getActionName();
	/**
	 * Returning null means nothing was chosen; run then closes the window and returns.
	 */
	protected abstract List<String> chooseRoomList(boolean showDialog, boolean isPlay, Integer roomID) throws Warning;
	protected abstract Contest getContestDialog(Room room, Room_SettingFile Room_Setting);
	/**
	 * Appended to the finish message for general and opening rooms only.
	 */
	protected abstract String getFinishInfo();
	protected abstract String getSearchInfo();
	protected abstract String getSearchInteractiveLog();
}
