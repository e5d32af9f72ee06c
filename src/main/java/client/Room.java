/*
 * An abstract Swing window for a game room, with a panel from the subclass on the left and two
 * read-only text areas on the right, one for connection output and one for error output, under a
 * toolbar. The constructor builds the layout, then gets a Game from the subclass's getGame, gives
 * it an uncaught-exception handler and starts it. Other threads add text through setConnectInfo
 * and setErrorInfo, which queue the appends on the event thread. The pair of text areas, held by
 * splitPane, can move into a separate popup frame and back. Closing the window runs a SwingWorker
 * that saves the settings and closes the game, any local server and the popup, then shows the
 * login window again.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Subclasses supply the left panel, the history page, the game and the statistics list. getPanel
 * and getGame are called from this constructor, so they run before any field initializers or
 * constructor body of the subclass.
 */
public abstract class Room extends JFrame {

	private JPanel contentPane;
	protected JTextArea ConnectText;
	protected JTextArea ErrorText;
	private JScrollPane ConnectScroll;
	private JScrollPane ErrorScroll;
	/**
	 * Mirrors roomSetting.scrollAuto; it is flipped by the debug menu and read by
	 * applyScrollPolicy.
	 */
	private boolean autoScrollEnabled;
	private JToggleButton autoReadyBtn;
	/**
	 * Stays null until near the end of the constructor, so toolbar actions and the close handler
	 * check it first.
	 */
	private Game game = null;
	protected Room_SettingFile roomSetting;
	/**
	 * Non-null only while the detached debug window exists; its closing handler sets it back to
	 * null.
	 */
	private JFrame popFrame = null;
	/**
	 * Holds both text areas and is moved between mainSplitPane and popFrame; its resize weight is
	 * the value saved as splitWeight on close.
	 */
	private JSplitPane splitPane;
	private JSplitPane mainSplitPane;
	private JPanel splitPanel;
	private InteractiveDialog interactive;
	
	protected SettingFile setting;
	
	public Room(Server server, SettingFile setting, Room_SettingFile roomSetting, LoginCallBack login, LocalServer localserver) {
		
		this.roomSetting = roomSetting;
		this.setting = setting;
		
		setTitle(I18n.t("room.window.title"));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JPanel panel = getPanel();
		// The width is fixed at 1200 and the height comes from the subclass panel's minimum
		// height.
		setSize(1200, panel.getMinimumSize().height);
		
		// game is still null at this point, since it is assigned only after the layout is built.
		interactive = new InteractiveDialog(this, game);

		autoScrollEnabled = roomSetting.scrollAuto == Room_SettingFile.ScrollAuto.AUTO;

		JPanel toolbar = buildToolbar();

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(0, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout());
		contentPane.add(toolbar, BorderLayout.NORTH);

		JPanel centerPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		// One grid cell with weight 1.0 in both directions, so splitPanel takes all space in the
		// center area.
		gbl.columnWidths = new int[] {1435, 0};
		gbl.rowHeights = new int[] {463, 0};
		gbl.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gbl.rowWeights = new double[] {1.0, Double.MIN_VALUE};
		centerPanel.setLayout(gbl);
		contentPane.add(centerPanel, BorderLayout.CENTER);
		
		splitPanel = new JPanel();
		GridBagConstraints gbc_splitPanel = new GridBagConstraints();
		gbc_splitPanel.fill = GridBagConstraints.BOTH;
		gbc_splitPanel.gridx = 0;
		gbc_splitPanel.gridy = 0;
		centerPanel.add(splitPanel, gbc_splitPanel);
		splitPanel.setLayout(new BoxLayout(splitPanel, BoxLayout.X_AXIS));
		
		splitPane = new JSplitPane();
		splitPane.setResizeWeight(roomSetting.splitWeight);
		splitPane.setAlignmentY(Component.CENTER_ALIGNMENT);
		splitPane.setAlignmentX(Component.CENTER_ALIGNMENT);
		ConnectText = new JTextArea();
		ConnectText.setFont(new Font("Monospaced", Font.PLAIN, roomSetting.debugFontSize));
		ConnectText.setBackground(roomSetting.debugBGColor);
		ConnectText.setForeground(roomSetting.debugFontColor);
		ConnectText.setEditable(false);
		// Called after each text area is created; the null checks inside it skip ErrorText on this
		// first call.
		applyScrollPolicy();
		
		ConnectScroll = new JScrollPane (ConnectText);
		splitPane.setLeftComponent(ConnectScroll);
		
		JLabel stdoutLabel = new JLabel(I18n.t("room.stdout.label"));
		stdoutLabel.setHorizontalAlignment(SwingConstants.CENTER);
		stdoutLabel.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		ConnectScroll.setColumnHeaderView(stdoutLabel);
	
		ErrorText = new JTextArea();
		ErrorText.setFont(new Font("Monospaced", Font.PLAIN, roomSetting.debugFontSize));
		ErrorText.setBackground(roomSetting.debugBGColor);
		ErrorText.setForeground(roomSetting.debugFontColor);
		ErrorText.setEditable(false);
		applyScrollPolicy();
		
		ErrorScroll = new JScrollPane (ErrorText);
		splitPane.setRightComponent(ErrorScroll);
		
		JLabel stderrLabel = new JLabel(I18n.t("room.stderr.label"));
		stderrLabel.setHorizontalAlignment(SwingConstants.CENTER);
		stderrLabel.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		ErrorScroll.setColumnHeaderView(stderrLabel);

		// A resize weight of 0 gives all extra width to the debug side, so the subclass panel
		// keeps the width that windowOpened sets.
		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel, splitPane);
		mainSplitPane.setDividerSize(6);
		mainSplitPane.setContinuousLayout(true);
		mainSplitPane.setResizeWeight(0);
		splitPanel.add(mainSplitPane);
	
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent we){
				// Sizes are only valid once the window is realized, so the divider is placed here,
				// at the panel's preferred width.
				mainSplitPane.setDividerLocation(panel.getPreferredSize().width);	
			}	
			
			public void windowClosing(WindowEvent we){
				
				InfoDialog infoDialog = new InfoDialog(Room.this, false);
				// The steps run off the event thread in a fixed order: save settings, close the
				// game, stop the local server, then close the popup.
				SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
					
					@Override
					protected Void doInBackground() throws Exception {
						infoDialog.setInfo(I18n.t("room.storing.setting"));
						
						roomSetting.splitWeight = splitPane.getResizeWeight();
						// A failure while saving is only logged, so the game and server are still
						// closed afterwards.
						try {
							setting.writeSettingFile();
							roomSetting.writeSettingFile();
							roomSetting.getInitSetting();
						
						} catch(Exception e) {
							Message.printError(ExceptionUtils.getStackTrace(e));
						}
						
						
						infoDialog.setInfo(I18n.t("room.closing.search"));
						
						if (game != null) {
							game.close(infoDialog);
						}
						
						if (localserver != null) {
							infoDialog.setInfo(I18n.t("room.closing.local.server"));
							localserver.closeLocalServer();
						}
						
						if (popFrame != null && popFrame.isVisible()) {
							// Dispatching WINDOW_CLOSING runs the popup's own handler, which puts
							// splitPane back into mainSplitPane before it disposes the popup.
							popFrame.dispatchEvent(new WindowEvent(popFrame, WindowEvent.WINDOW_CLOSING));
						}
						
						return null;
					}
				};
				
				// SwingWorker sends this event on the event thread once doInBackground has
				// finished, even if it threw, and then the login window comes back and this frame
				// is disposed.
				worker.addPropertyChangeListener((evt) -> {
				    if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
				    	login.enableConnectBtn();
				    	login.reLoadGameSetting();
				    	login.showWindow();
				    	infoDialog.setVisible(false);
				    	infoDialog.dispose();
				    	setVisible(false);
				    	we.getWindow().dispose();
				    	System.gc();
				    }
				});

				worker.execute();
				infoDialog.setVisible(true);
			}
		});
		
		
		// A second listener that only logs and repaints; the WindowAdapter above does the actual
		// shutdown.
		addWindowListener(new WindowListener() {
			
			@Override
			public void windowActivated(WindowEvent e) {
				repaint();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				Message.printInfo(">> Closed the Room Window");
			}

			@Override
			public void windowClosing(WindowEvent e) {
				Message.printInfo(">> Closing the Room Window");
			}

			@Override
			public void windowDeactivated(WindowEvent e) {}

			@Override
			public void windowDeiconified(WindowEvent e) {
				repaint();
			}

			@Override
			public void windowIconified(WindowEvent e) {}

			@Override
			public void windowOpened(WindowEvent e) {
				repaint();
			}
			
			
		});

		// The game is created only after every component exists and is then started right away.
		game = this.getGame(server, setting, roomSetting);
		game.setUncaughtExceptionHandler((t, e) -> {
            Message.printError("#ERROR: Thread%d", t.threadId());
            Message.printError(ExceptionUtils.getStackTrace(e));
            if (!Message.enable_debug){
                Message.outputMessage();
            }
			// When the room is minimized, a null parent shows the dialog on its own and does not
			// tie it to the iconified frame.
			JOptionPane.showMessageDialog(this.getState() == JFrame.ICONIFIED ? null : this, I18n.t("room.unknown.error.msg"), I18n.t("room.unknown.error.title"), JOptionPane.WARNING_MESSAGE);
        });
		game.start();
	}

	/**
	 * Builds a horizontal bar; toolbarSep adds a 2-px gap, while toolbarDivider adds a visible
	 * line with 6-px margins.
	 */
	private JPanel buildToolbar() {
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		bar.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, toolbarSeparatorColor()),
				new EmptyBorder(4, 6, 4, 6)));

		Font btnFont = new Font("Microsoft JhengHei", Font.PLAIN, 13);

		// Statistics
		JButton statsBtn = toolbarButton(I18n.t("room.menu.room.statistics"), btnFont);
		statsBtn.addActionListener(e -> {
			// The folder chooser starts at <program path>/Board/<gametype> and falls back to the
			// program path if that folder does not exist.
			File startDir = new File(String.format("%s%sBoard%s%s", ProgramPath.getProgramPath(), File.separator, File.separator, setting.gametype));
			if (!startDir.exists()) startDir = new File(ProgramPath.getProgramPath());
			File chosen = FolderPicker.choose(this, startDir, I18n.t("room.menu.room.statistics"));
			if (chosen != null) {
				String path = chosen.getAbsolutePath();
				// use the first Game_*.info file in the chosen folder, if there is one
				File[] infos = chosen.listFiles((dd, name) -> name.startsWith("Game_") && name.endsWith(".info"));
				// listFiles returns null when the path cannot be listed and has no fixed order, so
				// "first" can be any match; with no match the folder path itself is passed on.
				if (infos != null && infos.length > 0) path = infos[0].getAbsolutePath();
				GameRecordList list = getGameRecordList(path);
				list.setLocationRelativeTo(this.getState() == JFrame.ICONIFIED ? null : this);
				list.setVisible(true);
			}
		});
		bar.add(statsBtn);
		bar.add(toolbarSep());

		// Game history
		JButton historyBtn = toolbarButton(I18n.t("room.menu.game.record"), btnFont);
		historyBtn.addActionListener(e -> {
			File f = getHistoryHTML();
			// When openLocalHtml returns false, an error dialog is shown.
			if (!BoardWebSocketServer.openLocalHtml(f)) {
				JOptionPane.showMessageDialog(this, I18n.t("room.history.error"),
						I18n.t("room.history.error.title"), JOptionPane.ERROR_MESSAGE);
			}
		});
		bar.add(historyBtn);
		bar.add(toolbarDivider());

		// Open Board
		JButton boardBtn = toolbarButton(I18n.t("room.menu.open.board"), btnFont);
		boardBtn.addActionListener(e -> {
			InfoDialog infoDialog = new InfoDialog(this, false);
			// The board is opened on a separate thread so the event thread stays free to show
			// infoDialog at the end of this handler.
			new Thread(() -> {
				try {
					infoDialog.setInfo(I18n.t("room.board.opening"));
					if (game != null) game.openBoard(false);
				} catch (Warning ex) {
					Message.printError("#ERROR OPEN BOARD");
					Message.printError(ExceptionUtils.getStackTrace(ex));
					JOptionPane.showMessageDialog(this, I18n.t("room.open.board.error"),
							I18n.t("room.open.board.error.title"), JOptionPane.ERROR_MESSAGE);
				} finally {
					// Through the event thread, so it comes after the dialog is shown below.
					SwingUtilities.invokeLater(() -> {
						infoDialog.setVisible(false);
						infoDialog.dispose();
					});
					System.gc();
				}
			}).start();
			infoDialog.setVisible(true);
		});
		bar.add(boardBtn);
		bar.add(toolbarDivider());

		// Auto Start toggle
		autoReadyBtn = new JToggleButton(I18n.t("room.menu.auto.start"));
		autoReadyBtn.setFont(btnFont);
		autoReadyBtn.setFocusPainted(false);
		autoReadyBtn.setSelected(roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES);
		// The toggle writes straight into roomSetting, so the choice is saved with the other
		// settings when the room closes.
		autoReadyBtn.addActionListener(e -> roomSetting.contestAutoReady =
				autoReadyBtn.isSelected() ? Room_SettingFile.ContestAutoReady.YES : Room_SettingFile.ContestAutoReady.NO);
		bar.add(autoReadyBtn);
		bar.add(toolbarDivider());

		// Debug dropdown
		JButton debugBtn = toolbarButton(I18n.t("room.menu.debug") + "  \u25be", btnFont);
		JPopupMenu debugMenu = new JPopupMenu();
		// The label carries an extra marker only while auto-scroll is enabled, and the handler
		// below keeps it in step.
		JMenuItem autoScrollItem = new JMenuItem(autoScrollEnabled ? I18n.t("room.menu.auto.scroll") + " \u2713" : I18n.t("room.menu.auto.scroll"));
		autoScrollItem.setFont(btnFont);
		autoScrollItem.addActionListener(e -> {
			// Each click updates three things together: the local flag, the saved setting and the
			// caret policy of both text areas.
			autoScrollEnabled = !autoScrollEnabled;
			autoScrollItem.setText(autoScrollEnabled ? I18n.t("room.menu.auto.scroll") + " \u2713" : I18n.t("room.menu.auto.scroll"));
			roomSetting.scrollAuto = autoScrollEnabled ? Room_SettingFile.ScrollAuto.AUTO : Room_SettingFile.ScrollAuto.NO;
			applyScrollPolicy();
		});
		debugMenu.add(autoScrollItem);

		JMenuItem incFont = new JMenuItem(I18n.t("room.menu.increase.font"));
		incFont.setFont(btnFont);
		incFont.addActionListener(e -> {
			// Each click adds 2 points with no upper limit, for example 12 to 14, and both areas
			// are resized to the same value.
			roomSetting.debugFontSize += 2;
			ConnectText.setFont(ConnectText.getFont().deriveFont((float) roomSetting.debugFontSize));
			ErrorText.setFont(ErrorText.getFont().deriveFont((float) roomSetting.debugFontSize));
		});
		debugMenu.add(incFont);

		JMenuItem decFont = new JMenuItem(I18n.t("room.menu.decrease.font"));
		decFont.setFont(btnFont);
		decFont.addActionListener(e -> {
			// Not below 1, the smallest size the Room view offers.
			roomSetting.debugFontSize = Math.max(roomSetting.debugFontSize - 2, 1);
			ConnectText.setFont(ConnectText.getFont().deriveFont((float) roomSetting.debugFontSize));
			ErrorText.setFont(ErrorText.getFont().deriveFont((float) roomSetting.debugFontSize));
		});
		debugMenu.add(decFont);

		JMenuItem popDebug = new JMenuItem(I18n.t("room.menu.pop.debug"));
		popDebug.setFont(btnFont);
		popDebug.addActionListener(e -> openDebugPopWindow());
		debugMenu.add(popDebug);

		// Opens the menu directly under the button, at x 0 and y equal to the button's height.
		debugBtn.addActionListener(e -> debugMenu.show(debugBtn, 0, debugBtn.getHeight()));
		bar.add(debugBtn);
		bar.add(toolbarDivider());

		// Interactive log
		JButton logBtn = toolbarButton(I18n.t("room.menu.interactive.log"), btnFont);
		logBtn.addActionListener(e -> new Thread(() -> interactive.setVisible(true)).start());
		bar.add(logBtn);
		bar.add(toolbarSep());

		// About
		JButton aboutBtn = toolbarButton(I18n.t("room.menu.about"), btnFont);
		aboutBtn.addActionListener(e -> new Thread(() -> {
			if (game != null)
				JOptionPane.showMessageDialog(this, game.getSearchInfo(),
						"Search Information", JOptionPane.INFORMATION_MESSAGE, null);
		}).start());
		bar.add(aboutBtn);

		bar.add(Box.createHorizontalGlue());
		return bar;
	}

	/**
	 * If the popup already exists it only gets focus. Otherwise it is built, splitPane moves into
	 * it and the room is minimized, and its closing handler undoes each of these steps.
	 */
	private void openDebugPopWindow() {
		if (popFrame != null) {
			popFrame.requestFocus();
			return;
		}
		popFrame = new JFrame();

		JPanel pop_menubar_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
		JCheckBox onTheTop = new JCheckBox(I18n.t("room.debug.always.on.top"));
		onTheTop.addActionListener(e -> popFrame.setAlwaysOnTop(onTheTop.isSelected()));
		pop_menubar_panel.add(onTheTop);

		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int MaxWidth = gd.getDisplayMode().getWidth();
		int MaxHeight = gd.getDisplayMode().getHeight();
		// Saved bounds are reused only if they fit on the default screen. For example, on a
		// 1920x1080 screen, x=1000 with width 1000 ends at 2000 > 1920, so the popup takes
		// splitPanel's size and is centered instead.
		if (roomSetting.popWindowLocaleX >= 0 && roomSetting.popWindowLocaleY >= 0 &&
				roomSetting.popWindowWidth > 0 && roomSetting.popWindowHeight > 0 &&
				(roomSetting.popWindowLocaleX+roomSetting.popWindowWidth <= MaxWidth) &&
				(roomSetting.popWindowLocaleX+roomSetting.popWindowWidth > 0) &&
				(roomSetting.popWindowLocaleY+roomSetting.popWindowHeight <= MaxHeight) &&
				(roomSetting.popWindowLocaleY+roomSetting.popWindowHeight > 0)) {
			popFrame.setSize(roomSetting.popWindowWidth, roomSetting.popWindowHeight);
			popFrame.setLocation(roomSetting.popWindowLocaleX, roomSetting.popWindowLocaleY);
		} else {
			popFrame.setSize(splitPanel.getSize());
			popFrame.setLocationRelativeTo(this.getState() == JFrame.ICONIFIED ? null : this);
		}
		popFrame.setResizable(true);
		popFrame.getContentPane().add(pop_menubar_panel, BorderLayout.NORTH);
		// A Swing component has one parent, so adding splitPane here takes it out of
		// mainSplitPane.
		popFrame.getContentPane().add(splitPane, BorderLayout.CENTER);
		popFrame.setTitle(I18n.t("room.debug.title"));
		popFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		popFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// Puts the debug panes back on the right of the main split and relayouts them
				// before the frame is disposed.
				mainSplitPane.setRightComponent(splitPane);
				splitPanel.revalidate();
				popFrame.setVisible(false);
				popFrame.dispose();
				popFrame = null;
				// Restores the room, which was minimized when the popup opened.
				Room.this.setState(JFrame.NORMAL);
			}
		});

		// Every resize or move is copied into roomSetting, so the next popup opens at the last
		// bounds once the settings are saved on close.
		popFrame.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				roomSetting.popWindowWidth = evt.getComponent().getWidth();
				roomSetting.popWindowHeight = evt.getComponent().getHeight();
			}
			public void componentMoved(ComponentEvent evt) {
				roomSetting.popWindowLocaleX = evt.getComponent().getX();
				roomSetting.popWindowLocaleY = evt.getComponent().getY();
			}
		});

		popFrame.setVisible(true);
		mainSplitPane.remove(splitPane);
		splitPanel.revalidate();
		splitPanel.repaint();
		// Minimizes the room while the popup is shown; topWindows and the popup's close handler
		// bring it back.
		this.setState(JFrame.ICONIFIED);
	}

	/**
	 * A flat button whose content area is filled only while the mouse is over it. The hover color
	 * is read once here, and if the look and feel gives none the default background is used.
	 */
	private static JButton toolbarButton(String text, Font font) {
		JButton btn = new JButton(text);
		btn.setFont(font);
		btn.setFocusPainted(false);
		btn.setBorderPainted(false);
		btn.setContentAreaFilled(false);
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btn.setBorder(new EmptyBorder(4, 10, 4, 10));
		Color hoverBg = UIManager.getColor("Button.hoverBackground");
		btn.addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) {
				btn.setContentAreaFilled(true);
				if (hoverBg != null) btn.setBackground(hoverBg);
			}
			@Override public void mouseExited(MouseEvent e) {
				btn.setContentAreaFilled(false);
			}
		});
		return btn;
	}

	private static Component toolbarSep() {
		return Box.createHorizontalStrut(2);
	}

	/** A vertical 1-px divider, theme-aware via UIManager.Separator.foreground. */
	private static Component toolbarDivider() {
		// A fixed 1x24 panel whose line runs from y=2 to height-2; with the 6-px struts on both
		// sides the wrapper is 13 px wide.
		JPanel div = new JPanel() {
			@Override public Dimension getPreferredSize() { return new Dimension(1, 24); }
			@Override public Dimension getMaximumSize() { return new Dimension(1, 24); }
			@Override protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(toolbarSeparatorColor());
				g.drawLine(0, 2, 0, getHeight() - 2);
			}
		};
		div.setOpaque(false);
		JPanel wrapper = new JPanel();
		wrapper.setOpaque(false);
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
		wrapper.add(Box.createHorizontalStrut(6));
		wrapper.add(div);
		wrapper.add(Box.createHorizontalStrut(6));
		return wrapper;
	}

	private static Color toolbarSeparatorColor() {
		Color c = UIManager.getColor("Separator.foreground");
		// Falls back to a fixed dark gray when the look and feel defines no Separator.foreground.
		return c != null ? c : new Color(80, 80, 80);
	}

	private void applyScrollPolicy() {
		// ALWAYS_UPDATE moves the caret to the end on appends made from any thread, while
		// NEVER_UPDATE leaves it where it is, so the view stays put.
		int policy = autoScrollEnabled
				? DefaultCaret.ALWAYS_UPDATE
				: DefaultCaret.NEVER_UPDATE;
		if (ConnectText != null) {
			((DefaultCaret) ConnectText.getCaret()).setUpdatePolicy(policy);
		}
		if (ErrorText != null) {
			((DefaultCaret) ErrorText.getCaret()).setUpdatePolicy(policy);
		}
	}
	
	/**
	 * Can be called from any thread; the title change is queued on the event thread.
	 */
	public void changeTitle(String title) {
		SwingUtilities.invokeLater(() -> this.setTitle(title));
	}
	
	/**
	 * Closes the game only while it is still alive, and passes null where the close handler passes
	 * its progress dialog.
	 */
	public void stopGame() {
		if (game != null && game.isAlive()) {
			game.close(null);
		}
	}
	
	/**
	 * synchronized covers only the queuing; the append runs later on the event thread, in the
	 * order the calls were made. The auto-scroll check reads roomSetting when the queued task
	 * runs.
	 */
	public synchronized void setErrorInfo(String info) {
		SwingUtilities.invokeLater(() -> {
			ErrorText.append(info);
			ErrorText.append(System.getProperty("line.separator"));
			if (roomSetting.scrollAuto == Room_SettingFile.ScrollAuto.AUTO) {
				ErrorText.setCaretPosition(ErrorText.getDocument().getLength());
			}
		});
	}
	
	/**
	 * Works like setErrorInfo, but for the connection text area.
	 */
	public synchronized void setConnectInfo(String info) {
		SwingUtilities.invokeLater(() -> {
			ConnectText.append(info);
			ConnectText.append(System.getProperty("line.separator"));
			if (roomSetting.scrollAuto == Room_SettingFile.ScrollAuto.AUTO) {
				ConnectText.setCaretPosition(ConnectText.getDocument().getLength());
			}
		});
	}
	
	/**
	 * Reads the area directly, so text still waiting in invokeLater tasks is not included yet.
	 */
	public String getErrorInfo() {
		return ErrorText.getText();
	}
	
	public String getConnectInfo() {
		return ConnectText.getText();
	}
	
	/**
	 * Each message ends with a line separator, so a message without newlines adds one line. For
	 * example, two such messages give a count of 3, and an empty area gives 1.
	 */
	public int getErrorLineCount() {
		return ErrorText.getLineCount();
	}
	
	public int getConnectLineCount() {
		return ConnectText.getLineCount();
	}
	
	/**
	 * Queued like the appends, so it clears only text queued before this call.
	 */
	public void cleanDebugText() {
		SwingUtilities.invokeLater(() -> {
			ConnectText.setText("");
			ErrorText.setText("");
		});
	}
	
	/**
	 * Raises the room, and the popup too if one is open, on the event thread.
	 */
	public void topWindows() {
		SwingUtilities.invokeLater(() -> {
			this.toFront();
			this.repaint();
			if (popFrame != null) {
				popFrame.toFront();
			}
		});
	}
	
	/**
	 * Called first in the constructor; its minimum height sets the window height and its preferred
	 * width sets the divider.
	 */
	protected abstract JPanel getPanel();
	
	/**
	 * setSelected does not fire the action listener, so this changes the button only and leaves
	 * roomSetting.contestAutoReady as it was.
	 */
	public void setAutoReady(boolean enable) {
		if (autoReadyBtn != null) {
			autoReadyBtn.setSelected(enable);
		}
	}
	
	/**
	 * Returns null only while the constructor is still running.
	 */
	public Game getGame() {
		return game;
	}
	
	protected abstract File getHistoryHTML();
	protected abstract Game getGame(Server server, SettingFile setting, Room_SettingFile roomSetting);
	/**
	 * Takes either the folder the user chose or the path of the first Game_*.info file inside it.
	 */
	protected abstract GameRecordList getGameRecordList(String path);
	
	/**
	 * Passes the message to the InteractiveDialog created in the constructor.
	 */
	public void setInteractiveLog(String msg) {
		interactive.dealText(msg);
	}
	
	public void clearInteractiveLog() {
		interactive.clearText();
	}
	
}
