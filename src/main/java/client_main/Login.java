package client_main;

import client.BoardWebSocketServer;
import client.GameRecordList;
import client.I18n;
import client.LoginCallBack;
import client.Message;
import client.ProgramPath;
import client.Room_SettingFile;
import client.Server;
import client.Warning;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The frame is itself the ConnectCallback, LoginCallBack and DLCallback, so callbacks from the
 * connect, library and download code arrive here; the list table's DLButtonEditor is given this
 * instance.
 */
public class Login extends JFrame implements ConnectCallback,LoginCallBack,DLCallback {
    /**
     * Accepts exactly four dot-separated decimal parts, each 0 to 255 with at most three digits
     * and optional leading zeros; a host name, a part of 256, a missing part or surrounding spaces
     * all fail, and updateGameList then stops before any network call.
     */
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
            "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

    /**
     * Each group keeps at most one of its radio buttons selected; the buttons are not added to any
     * panel here and serve only as the stored room options that Room_SettingFile reads and writes.
     */
    private final ButtonGroup BoardOpenType_GP = new ButtonGroup();
    private final ButtonGroup ScrollAuto_GP = new ButtonGroup();
    /**
     * Four members, one per delay choice in repeatDelaySeg, where the other groups have two or
     * three.
     */
    private final ButtonGroup RepeatGameDelay_Gp = new ButtonGroup();
    private final ButtonGroup TimeCountDown_Gp = new ButtonGroup();
    private final ButtonGroup CleanLastDebug_Gp = new ButtonGroup();
    private final ButtonGroup FinishGameCloseHTML_Gp = new ButtonGroup();
    private final ButtonGroup ContestAutoReady_Gp = new ButtonGroup();
    private final ButtonGroup BoardDisconnectAutoRestart_Gp = new ButtonGroup();
    private final ButtonGroup BoardFileOutput_Gp = new ButtonGroup();
    private final ButtonGroup CommandLogOutput_Gp = new ButtonGroup();
    private final ButtonGroup RoomStatisticOutput_Gp = new ButtonGroup();

    /**
     * One chooser is reused for every record-file pick, so its Alt+Left binding and last directory
     * persist between uses; the record button resets the filter and directory each time it opens.
     */
    private JFileChooser fileChooser = new JFileChooser();
    private JComboBox<String> GameType_ComboBox;
    private JComboBox<String> Theme_ComboBox;
    private JComboBox<String> Language_ComboBox;
    private JTabbedPane tabbedPane;
    private JButton Connect_Button;
    private JPanel CardLayout_Panel;
    private JLabel Game_Version;
    /**
     * Index reported to the controller as the previous page on the next selectNav call; it is -1
     * until the first call.
     */
    private int previousTab;
    /**
     * Loads game libraries at startup and later builds the per-game record window by class name.
     */
    private Library lib;
    /**
     * Holds either info_Label or list_scrollPane at a time, swapped by updateGameList.
     */
    private JPanel panel_listContent;
    private JTable listTable;
    /**
     * Last list-fetch thread; updateGameList checks isAlive on it so two fetches never run at
     * once.
     */
    private Thread getGameListThread;
    /**
     * Three columns: game, latest version and download; only the download column is editable,
     * which is what lets its button editor receive clicks.
     */
    private DefaultTableModel list_model;
    private JLabel IP_Label;
    /**
     * Server address typed by the user; read on every reload and checked against IP_PATTERN first.
     */
    private JTextField IP_Value_Field;
    private JScrollPane list_scrollPane;
    /**
     * Shows status text or the loading icon; updateGameList moves it into panel_listContent and
     * swaps it with list_scrollPane there.
     */
    private JLabel info_Label;

    // Sidebar-based navigation
    private JButton[] navButtons;
    /**
     * Holds one card per CARD_NAMES entry; selectNav shows the card whose name has the same index
     * as the clicked nav button.
     */
    private CardLayout rightCardLayout;
    private JPanel rightPanel;
    /**
     * Index of the highlighted nav button and the shown card, 0 to 4.
     */
    private int selectedNavIndex = 0;
    /**
     * Copies the radio-button state into the segmented buttons and toggle switches; built late in
     * the constructor because it captures those local widgets, and run again by reLoadGameSetting.
     */
    private Runnable syncRoomView;

    // Sidebar color constants
    private static final Color SIDEBAR_BG       = new Color(0x2B2D30);
    /**
     * Background of the selected nav button; the others use SIDEBAR_BG.
     */
    private static final Color SIDEBAR_HL       = new Color(0x4E5157);
    private static final Color SIDEBAR_FG       = Color.WHITE;
    private static final Color CONNECT_FG       = Color.WHITE;

    /**
     * Order must match navLabels, the hidden tab pane's tabs and every index passed to selectNav,
     * since one int picks all three; index 4 is the List page used when the library is empty.
     */
    private static final String[] CARD_NAMES = {"Game", "Room", "Other", "Setting", "List"};

    // Controller reference
    private LoginController controller;

    // --- Getters for controller access ---
    public JButton getConnectButton() { return Connect_Button; }
    /**
     * These getters hand the live widgets to LoginController, which reads and changes them
     * directly; getNavButtons returns the array itself, not a copy.
     */
    public JComboBox<String> getGameTypeComboBox() { return GameType_ComboBox; }
    public JComboBox<String> getThemeComboBox() { return Theme_ComboBox; }
    public JComboBox<String> getLanguageComboBox() { return Language_ComboBox; }
    public JPanel getCardLayoutPanel() { return CardLayout_Panel; }
    public JLabel getGameVersionLabel() { return Game_Version; }
    public JTabbedPane getTabbedPane() { return tabbedPane; }
    public JTextField getIPValueField() { return IP_Value_Field; }
    public Library getLibrary() { return lib; }
    public JButton[] getNavButtons() { return navButtons; }

    /**
     * Builds every page, wires listeners, loads saved settings and shows the frame; if the game
     * library fails to load it reports the error and returns before the controller and pages
     * exist, so nothing else is built and setVisible is never reached here.
     */
    Login(final String VERSION) {
        super();
        // VERSION is inserted into the localized title through its format pattern.
        this.setTitle(String.format(I18n.t("launcher.title"), VERSION));
        this.setMinimumSize(new Dimension(940, 600));
        // setMinimumSize has already enlarged the still-empty frame to 940 by 600, so this centers
        // a window of that size on the screen, a null component meaning no parent.
        this.setLocationRelativeTo(null);
        // Window listeners run before the exit, so the windowClosing handler added at the end
        // still gets to call onWindowClosing.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        // Created before the library loads so the game names can be added straight into it.
        this.GameType_ComboBox = new JComboBox<>();
        
        this.lib = new Library();
        try {
            // Items are added before the item listener exists, so the combo box's automatic
            // selection of the first item does not reach onGameTypeChanged; the explicit call near
            // the end of the constructor covers it.
            ArrayList<String> games = lib.loadLibrary(getClass().getClassLoader());
            for(String g : games)
                this.GameType_ComboBox.addItem(g);
        } catch (Exception e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
            JOptionPane.showMessageDialog(this, I18n.t("launcher.library.error"), I18n.t("launcher.library.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        LoginService service = new LoginService();
        // Created before any listener or selectNav call below, because every handler dereferences
        // controller.
        this.controller = new LoginController(this, service, lib, VERSION);
        
        // WHEN_IN_FOCUSED_WINDOW makes Alt+Left work anywhere in the chooser's dialog, not only
        // when the chooser component itself has focus, and it moves the view up one folder.
        InputMap im = this.fileChooser.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), "parentFolder");
        ActionMap am = this.fileChooser.getActionMap();
        am.put("parentFolder", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                fileChooser.changeToParentDirectory();
            }
        });

        // Hidden JTabbedPane for tab index bookkeeping
        this.tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        // The tab pane is never added to the frame; it keeps tab indexes and enabled flags that
        // the controller receives in onTabChanged.
        this.tabbedPane.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));

        // === LEFT SIDEBAR ===
        JPanel sidebarPanel = new JPanel();
        sidebarPanel.setLayout(new BoxLayout(sidebarPanel, BoxLayout.Y_AXIS));
        sidebarPanel.setBackground(SIDEBAR_BG);
        // The preferred width of 160 is what BorderLayout.WEST gives the sidebar; the height of 0
        // does not matter because the west region spans the frame height.
        sidebarPanel.setPreferredSize(new Dimension(160, 0));
        sidebarPanel.setMinimumSize(new Dimension(160, 0));

        // The last label is literal rather than localized and pairs with CARD_NAMES[4].
        String[] navLabels = {I18n.t("launcher.tab.game"), I18n.t("launcher.tab.room"), I18n.t("launcher.tab.other"), I18n.t("launcher.tab.setting"), "List"};
        this.navButtons = new JButton[navLabels.length];
        for (int i = 0; i < navLabels.length; i++) {
            // idx is a per-iteration copy, so each button's lambda selects its own index rather
            // than the final loop value.
            final int idx = i;
            final JButton btn = new JButton(navLabels[i]);
            btn.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 16));
            btn.setHorizontalAlignment(SwingConstants.LEFT);
            btn.setBorderPainted(false);
            // Content area is left unfilled while idle; selectNav fills it only for the selected
            // button, which together with SIDEBAR_HL shows the highlight.
            btn.setContentAreaFilled(false);
            btn.setFocusPainted(false);
            btn.setOpaque(true);
            btn.setForeground(SIDEBAR_FG);
            btn.setBackground(SIDEBAR_BG);
            btn.setBorder(new EmptyBorder(14, 24, 14, 20));
            // An unbounded width lets BoxLayout stretch each button to the sidebar's width while
            // the height stays at 54.
            btn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
            btn.setPreferredSize(new Dimension(160, 54));
            btn.addActionListener(e -> selectNav(idx));
            navButtons[i] = btn;
            sidebarPanel.add(btn);
        }

        // Connect button at bottom of sidebar (accent color)
        this.Connect_Button = new JButton(I18n.t("launcher.connect.button"));
        this.Connect_Button.setFont(new Font("Microsoft JhengHei", Font.BOLD, 16));
        Color accentColor = UIManager.getColor("Component.accentColor");
        // Fallback when the look and feel defines no accent colour; refreshAccentColor applies the
        // same rule later.
        if (accentColor == null) accentColor = new Color(0x4E9AF1);
        this.Connect_Button.setBackground(accentColor);
        this.Connect_Button.setForeground(CONNECT_FG);
        this.Connect_Button.setOpaque(true);
        this.Connect_Button.setBorderPainted(false);
        this.Connect_Button.setFocusPainted(false);
        this.Connect_Button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
        this.Connect_Button.setPreferredSize(new Dimension(160, 54));
        // The glue takes all spare height, pushing the Connect button to the bottom of the
        // sidebar.
        sidebarPanel.add(Box.createVerticalGlue());
        sidebarPanel.add(this.Connect_Button);
        // The whole connect flow is left to the controller; enableConnectBtn is the callback that
        // turns the button on again.
        this.Connect_Button.addActionListener(e -> controller.onConnectButtonClicked());

        // === RIGHT PANEL (card layout) ===
        this.rightCardLayout = new CardLayout();
        this.rightPanel = new JPanel(this.rightCardLayout);

        JPanel panel_game = new JPanel();
        // Six columns; the title and separator span them all in rows 0 and 1, the labels and combo
        // box sit in row 2, and the card panel spans all six in row 3.
        panel_game.setLayout(new MigLayout("insets 10", "[121px][8px][217px][200.00px][185px][198px]", "[30][30][grow]"));

        JLabel gameTitle = new JLabel(I18n.t("launcher.tab.game"));
        gameTitle.setFont(new Font("Microsoft JhengHei", Font.BOLD, 20));
        panel_game.add(gameTitle, "cell 0 0, span, alignx left, wrap");

        JSeparator gameSep = new JSeparator();
        panel_game.add(gameSep, "cell 0 1, span, growx, wrap");

        JLabel GameType_Label = new JLabel(I18n.t("launcher.gametype.label"));
        GameType_Label.setHorizontalAlignment(SwingConstants.CENTER);
        GameType_Label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_game.add(GameType_Label, "cell 0 2, alignx right, growy");
        panel_game.add(GameType_ComboBox, "cell 2 2, grow");
        GameType_ComboBox.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));

        // Starts empty; the controller fills it through getGameVersionLabel.
        this.Game_Version = new JLabel("");
        this.Game_Version.setHorizontalAlignment(SwingConstants.CENTER);
        this.Game_Version.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_game.add(this.Game_Version, "cell 3 2, grow");

        JLabel Client_Version = new JLabel(String.format(I18n.t("launcher.clientversion.label"), VERSION));
        Client_Version.setHorizontalAlignment(SwingConstants.CENTER);
        Client_Version.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_game.add(Client_Version, "cell 5 2, grow");

        // CardLayout_Panel fills the bottom row of the game panel
        CardLayout_Panel = new JPanel();
        CardLayout_Panel.setLayout(new CardLayout(0, 0));
        // cell 0 3 6 1 means column 0, row 3, six columns wide and one row high; the panel is
        // exposed through getCardLayoutPanel.
        panel_game.add(CardLayout_Panel, "cell 0 3 6 1, grow");

        GameType_ComboBox.addItemListener(event -> {
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // only the latter reaches the controller, so each change calls onGameTypeChanged once.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                String item = (String) event.getItem();
                controller.onGameTypeChanged(item);
            }
        });

        // The placeholder tab only keeps the hidden tab indexes aligned with CARD_NAMES; its
        // content is never displayed.
        this.tabbedPane.addTab(I18n.t("launcher.tab.game"), null, new JPanel(), I18n.t("launcher.tab.game"));
        this.rightPanel.add(panel_game, CARD_NAMES[0]);

        // Radio buttons are the stored form of the room options; the visible controls below write
        // into them, and the numbering follows the order of choices in each control.
        JRadioButton BoardOpenType_1 = new JRadioButton();
        JRadioButton BoardOpenType_2 = new JRadioButton();
        JRadioButton BoardOpenType_3 = new JRadioButton();
        BoardOpenType_GP.add(BoardOpenType_1);
        BoardOpenType_GP.add(BoardOpenType_2);
        BoardOpenType_GP.add(BoardOpenType_3);
        
        JRadioButton ScrollAuto_1 = new JRadioButton();
        JRadioButton ScrollAuto_2 = new JRadioButton();
        ScrollAuto_GP.add(ScrollAuto_1);
        ScrollAuto_GP.add(ScrollAuto_2);
        
        JRadioButton RepeatGameDelay_0 = new JRadioButton();
        JRadioButton RepeatGameDelay_1 = new JRadioButton();
        JRadioButton RepeatGameDelay_2 = new JRadioButton();
        JRadioButton RepeatGameDelay_3 = new JRadioButton();
        RepeatGameDelay_Gp.add(RepeatGameDelay_0);
        RepeatGameDelay_Gp.add(RepeatGameDelay_1);
        RepeatGameDelay_Gp.add(RepeatGameDelay_2);
        RepeatGameDelay_Gp.add(RepeatGameDelay_3);

        JRadioButton TimeCountDown_1 = new JRadioButton();
        JRadioButton TimeCountDown_2 = new JRadioButton();
        TimeCountDown_Gp.add(TimeCountDown_1);
        TimeCountDown_Gp.add(TimeCountDown_2);
        
        JRadioButton CleanLastDebug_1 = new JRadioButton();
        JRadioButton CleanLastDebug_2 = new JRadioButton();
        CleanLastDebug_Gp.add(CleanLastDebug_1);
        CleanLastDebug_Gp.add(CleanLastDebug_2);

        JRadioButton FinishGameCloseHTML_1 = new JRadioButton();
        JRadioButton FinishGameCloseHTML_2 = new JRadioButton();
        FinishGameCloseHTML_Gp.add(FinishGameCloseHTML_1);
        FinishGameCloseHTML_Gp.add(FinishGameCloseHTML_2);

        JRadioButton ContestAutoReady_1 = new JRadioButton();
        JRadioButton ContestAutoReady_2 = new JRadioButton();
        ContestAutoReady_Gp.add(ContestAutoReady_1);
        ContestAutoReady_Gp.add(ContestAutoReady_2);

        JRadioButton BoardDisconnectAutoRestart_1 = new JRadioButton();
        JRadioButton BoardDisconnectAutoRestart_2 = new JRadioButton();
        BoardDisconnectAutoRestart_Gp.add(BoardDisconnectAutoRestart_1);
        BoardDisconnectAutoRestart_Gp.add(BoardDisconnectAutoRestart_2);

        JRadioButton BoardFileOutput_1 = new JRadioButton();
        JRadioButton BoardFileOutput_2 = new JRadioButton();
        BoardFileOutput_Gp.add(BoardFileOutput_1);
        BoardFileOutput_Gp.add(BoardFileOutput_2);

        JRadioButton CommandLogOutput_1 = new JRadioButton();
        JRadioButton CommandLogOutput_2 = new JRadioButton();
        CommandLogOutput_Gp.add(CommandLogOutput_1);
        CommandLogOutput_Gp.add(CommandLogOutput_2);

        JRadioButton RoomStatisticOutput_1 = new JRadioButton();
        JRadioButton RoomStatisticOutput_2 = new JRadioButton();
        RoomStatisticOutput_Gp.add(RoomStatisticOutput_1);
        RoomStatisticOutput_Gp.add(RoomStatisticOutput_2);

        JPanel panel_room = new JPanel();
        // Two columns: right-aligned labels in a 200px column and controls in the growing one;
        // each row ends with wrap and a gap in pixels.
        panel_room.setLayout(new MigLayout("insets 10, fillx", "[200px,right][grow,left]", "[]"));

        JLabel roomTitle = new JLabel(I18n.t("launcher.tab.room"));
        roomTitle.setFont(new Font("Microsoft JhengHei", Font.BOLD, 20));
        panel_room.add(roomTitle, "span 2, alignx left, wrap");
        panel_room.add(new JSeparator(), "span 2, growx, wrap 8");

        // Section: Display
        JLabel sectionDisplay = new JLabel("Display");
        sectionDisplay.setFont(new Font("Microsoft JhengHei", Font.BOLD, 13));
        sectionDisplay.setForeground(new Color(0x7A8CA8));
        panel_room.add(sectionDisplay, "span 2, alignx left, wrap 2");
        panel_room.add(new JSeparator(), "span 2, growx, wrap 6");

        // Scroll auto
        JLabel lblScrollAuto = new JLabel(I18n.t("room.scroll.auto"));
        lblScrollAuto.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblScrollAuto, "");
        SegmentedButton scrollAutoSeg = new SegmentedButton(I18n.t("room.scroll.auto.yes"), I18n.t("room.scroll.auto.no"));
        panel_room.add(scrollAutoSeg, "wrap 4");
        // The call with true is what moves the group's selection, because in a ButtonGroup
        // setSelected(false) on the selected button is ignored; index 0 selects ScrollAuto_1 and
        // index 1 selects ScrollAuto_2.
        scrollAutoSeg.addChangeListener(e -> {
            ScrollAuto_1.setSelected(scrollAutoSeg.getSelectedIndex() == 0);
            ScrollAuto_2.setSelected(scrollAutoSeg.getSelectedIndex() == 1);
        });

        // Debug BG Color
        JLabel lblBGColor = new JLabel(I18n.t("room.debug.bg.color"));
        lblBGColor.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblBGColor, "");
        // A nested layout puts a fixed 40 by 24 swatch beside the choose button inside the single
        // control column.
        JPanel colorBGRow = new JPanel(new MigLayout("insets 0", "[40px][grow]", "[]"));
        colorBGRow.setOpaque(false);
        JPanel DebugBGColor_Display = new JPanel();
        DebugBGColor_Display.setPreferredSize(new Dimension(40, 24));
        DebugBGColor_Display.setBorder(BorderFactory.createLineBorder(new Color(0x888888)));
        colorBGRow.add(DebugBGColor_Display, "width 40px!, height 24px!");
        JButton DebugBGColor_Button = new JButton(I18n.t("room.color.choose"));
        DebugBGColor_Button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 14));
        colorBGRow.add(DebugBGColor_Button, "");
        panel_room.add(colorBGRow, "wrap 4");
        DebugBGColor_Button.addActionListener(e -> {
            // showDialog returns null on cancel, which leaves the swatch unchanged; the swatch
            // background is the stored colour that Room_SettingFile receives.
            Color newColor = JColorChooser.showDialog(null, "Choose BackGround color", Color.white);
            if ((newColor != null)) {
                DebugBGColor_Display.setBackground(newColor);
            }
        });

        // Debug Font Color
        JLabel lblFontColor = new JLabel(I18n.t("room.debug.font.color"));
        lblFontColor.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblFontColor, "");
        JPanel colorFontRow = new JPanel(new MigLayout("insets 0", "[40px][grow]", "[]"));
        colorFontRow.setOpaque(false);
        JPanel DebugFontColor_Display = new JPanel();
        DebugFontColor_Display.setPreferredSize(new Dimension(40, 24));
        DebugFontColor_Display.setBorder(BorderFactory.createLineBorder(new Color(0x888888)));
        colorFontRow.add(DebugFontColor_Display, "width 40px!, height 24px!");
        JButton DebugFontColor_Button = new JButton(I18n.t("room.color.choose"));
        DebugFontColor_Button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 14));
        colorFontRow.add(DebugFontColor_Button, "");
        panel_room.add(colorFontRow, "wrap 4");
        DebugFontColor_Button.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(null, "Choose Font color", Color.white);
            if ((newColor != null)) {
                DebugFontColor_Display.setBackground(newColor);
            }
        });

        // Debug Font Size
        JLabel lblFontSize = new JLabel(I18n.t("room.debug.font.size"));
        lblFontSize.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblFontSize, "");
        JPanel fontSizeRow = new JPanel(new MigLayout("insets 0", "[grow][40px][20px]", "[]"));
        fontSizeRow.setOpaque(false);
        JSlider DebugFontSize_Slider = new JSlider();
        // Range is 1 to 50 points; the number label and preview start at 16 until the slider moves
        // or saved settings are applied to them.
        DebugFontSize_Slider.setMinimum(1);
        DebugFontSize_Slider.setMaximum(50);
        fontSizeRow.add(DebugFontSize_Slider, "growx");
        JLabel DebugFontSize_Num = new JLabel("16");
        DebugFontSize_Num.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        fontSizeRow.add(DebugFontSize_Num, "width 40px!");
        JLabel ptLabel = new JLabel("pt");
        ptLabel.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 14));
        fontSizeRow.add(ptLabel, "");
        panel_room.add(fontSizeRow, "wrap 4");
        
        // Preview text whose size follows the slider, so the chosen size is visible before it is
        // saved.
        JLabel DebugFontSize_Display = new JLabel("ABCabc123");
        DebugFontSize_Display.setFont(new Font("Monospaced", Font.PLAIN, 16));
        DebugFontSize_Display.setVerticalAlignment(SwingConstants.TOP);
        DebugFontSize_Display.setHorizontalAlignment(SwingConstants.LEFT);
        // Empty label fills the label column so the preview lines up under the controls.
        panel_room.add(new JLabel(""), "");
        panel_room.add(DebugFontSize_Display, "wrap 8");
        
        DebugFontSize_Slider.addChangeListener(e -> {
            DebugFontSize_Num.setText(Integer.toString(DebugFontSize_Slider.getValue()));
            Font old_font = DebugFontSize_Display.getFont();
            // deriveFont keeps the preview's Monospaced family and style and changes only the
            // size; for example slider value 24 sets a 24-point font and the number label reads
            // 24.
            DebugFontSize_Display.setFont(old_font.deriveFont(old_font.getStyle(), DebugFontSize_Slider.getValue()));
        });

        // Section: Board
        JLabel sectionBoard = new JLabel("Board");
        sectionBoard.setFont(new Font("Microsoft JhengHei", Font.BOLD, 13));
        sectionBoard.setForeground(new Color(0x7A8CA8));
        panel_room.add(sectionBoard, "span 2, alignx left, wrap 2");
        panel_room.add(new JSeparator(), "span 2, growx, wrap 6");

        // Board open type - SegmentedButton
        JLabel lblBoardOpenType = new JLabel(I18n.t("room.board.open.type"));
        lblBoardOpenType.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblBoardOpenType, "");
        SegmentedButton boardOpenSeg = new SegmentedButton(I18n.t("room.board.open.type.browser"), I18n.t("room.board.open.type.remote"), I18n.t("room.board.open.type.none"));
        panel_room.add(boardOpenSeg, "wrap 4");
        // Index 0, 1 or 2 selects BoardOpenType_1, _2 or _3; the false calls for the other two
        // have no effect inside the group.
        boardOpenSeg.addChangeListener(e -> {
            BoardOpenType_1.setSelected(boardOpenSeg.getSelectedIndex() == 0);
            BoardOpenType_2.setSelected(boardOpenSeg.getSelectedIndex() == 1);
            BoardOpenType_3.setSelected(boardOpenSeg.getSelectedIndex() == 2);
        });

        // Board disconnect restart - ToggleSwitch
        JLabel lblBoardDisconnect = new JLabel(I18n.t("room.board.disconnect.restart"));
        lblBoardDisconnect.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblBoardDisconnect, "");
        ToggleSwitch boardDisconnectToggle = new ToggleSwitch();
        panel_room.add(boardDisconnectToggle, "wrap 4");
        // On selects the _1 radio and off selects _2, so the pair mirrors the switch; each
        // ToggleSwitch below follows the same pattern with its own pair.
        boardDisconnectToggle.addItemListener(e -> {
            boolean on = boardDisconnectToggle.isSelected();
            BoardDisconnectAutoRestart_1.setSelected(on);
            BoardDisconnectAutoRestart_2.setSelected(!on);
        });

        // Board file output - ToggleSwitch
        JLabel lblBoardFileOutput = new JLabel(I18n.t("room.board.file.output"));
        lblBoardFileOutput.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblBoardFileOutput, "");
        ToggleSwitch boardFileOutputToggle = new ToggleSwitch();
        panel_room.add(boardFileOutputToggle, "wrap 8");
        boardFileOutputToggle.addItemListener(e -> {
            boolean on = boardFileOutputToggle.isSelected();
            BoardFileOutput_1.setSelected(on);
            BoardFileOutput_2.setSelected(!on);
        });

        // Section: Game
        JLabel sectionGame = new JLabel("Game");
        sectionGame.setFont(new Font("Microsoft JhengHei", Font.BOLD, 13));
        sectionGame.setForeground(new Color(0x7A8CA8));
        panel_room.add(sectionGame, "span 2, alignx left, wrap 2");
        panel_room.add(new JSeparator(), "span 2, growx, wrap 6");

        // Finish - Close HTML popup - ToggleSwitch
        JLabel lblFinishCloseHTML = new JLabel(I18n.t("room.finish.close.html"));
        lblFinishCloseHTML.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblFinishCloseHTML, "");
        ToggleSwitch finishCloseHTMLToggle = new ToggleSwitch();
        panel_room.add(finishCloseHTMLToggle, "wrap 4");
        finishCloseHTMLToggle.addItemListener(e -> {
            boolean on = finishCloseHTMLToggle.isSelected();
            FinishGameCloseHTML_1.setSelected(on);
            FinishGameCloseHTML_2.setSelected(!on);
        });

        // Contest auto ready - ToggleSwitch
        JLabel lblContestAutoReady = new JLabel(I18n.t("room.contest.auto.ready"));
        lblContestAutoReady.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblContestAutoReady, "");
        ToggleSwitch contestAutoReadyToggle = new ToggleSwitch();
        panel_room.add(contestAutoReadyToggle, "wrap 4");
        contestAutoReadyToggle.addItemListener(e -> {
            boolean on = contestAutoReadyToggle.isSelected();
            ContestAutoReady_1.setSelected(on);
            ContestAutoReady_2.setSelected(!on);
        });

        // Command log output - ToggleSwitch
        JLabel lblCommandLogOutput = new JLabel(I18n.t("room.command.log.output"));
        lblCommandLogOutput.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblCommandLogOutput, "");
        ToggleSwitch commandLogOutputToggle = new ToggleSwitch();
        panel_room.add(commandLogOutputToggle, "wrap 4");
        commandLogOutputToggle.addItemListener(e -> {
            boolean on = commandLogOutputToggle.isSelected();
            CommandLogOutput_1.setSelected(on);
            CommandLogOutput_2.setSelected(!on);
        });

        // Room statistic output - ToggleSwitch
        JLabel lblRoomStatOutput = new JLabel(I18n.t("room.statistic.output"));
        lblRoomStatOutput.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblRoomStatOutput, "");
        ToggleSwitch roomStatOutputToggle = new ToggleSwitch();
        panel_room.add(roomStatOutputToggle, "wrap 4");
        roomStatOutputToggle.addItemListener(e -> {
            boolean on = roomStatOutputToggle.isSelected();
            RoomStatisticOutput_1.setSelected(on);
            RoomStatisticOutput_2.setSelected(!on);
        });

        // Repeat game delay - SegmentedButton
        JLabel lblRepeatDelay = new JLabel(I18n.t("room.repeat.delay"));
        lblRepeatDelay.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblRepeatDelay, "");
        SegmentedButton repeatDelaySeg = new SegmentedButton(I18n.t("room.delay.0s"), I18n.t("room.delay.3s"), I18n.t("room.delay.5s"), I18n.t("room.delay.10s"));
        panel_room.add(repeatDelaySeg, "wrap 4");
        repeatDelaySeg.addChangeListener(e -> {
            // Index 0 to 3 maps to RepeatGameDelay_0 to _3 in the order of the labels passed to
            // repeatDelaySeg.
            RepeatGameDelay_0.setSelected(repeatDelaySeg.getSelectedIndex() == 0);
            RepeatGameDelay_1.setSelected(repeatDelaySeg.getSelectedIndex() == 1);
            RepeatGameDelay_2.setSelected(repeatDelaySeg.getSelectedIndex() == 2);
            RepeatGameDelay_3.setSelected(repeatDelaySeg.getSelectedIndex() == 3);
        });

        // Time countdown - ToggleSwitch
        JLabel lblTimeCountDown = new JLabel(I18n.t("room.time.countdown"));
        lblTimeCountDown.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblTimeCountDown, "");
        ToggleSwitch timeCountDownToggle = new ToggleSwitch();
        panel_room.add(timeCountDownToggle, "wrap 4");
        timeCountDownToggle.addItemListener(e -> {
            boolean on = timeCountDownToggle.isSelected();
            TimeCountDown_1.setSelected(on);
            TimeCountDown_2.setSelected(!on);
        });

        // Clean last debug - ToggleSwitch
        JLabel lblCleanLastDebug = new JLabel(I18n.t("room.clean.last.debug"));
        lblCleanLastDebug.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 15));
        panel_room.add(lblCleanLastDebug, "");
        ToggleSwitch cleanLastDebugToggle = new ToggleSwitch();
        panel_room.add(cleanLastDebugToggle, "wrap 4");
        cleanLastDebugToggle.addItemListener(e -> {
            boolean on = cleanLastDebugToggle.isSelected();
            CleanLastDebug_1.setSelected(on);
            CleanLastDebug_2.setSelected(!on);
        });

        // The room page can be taller than the window, so it scrolls vertically; horizontal
        // scrolling is turned off.
        JScrollPane roomScrollPane = new JScrollPane(panel_room,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        roomScrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Placeholder tab 1 keeps the hidden tab order aligned with the Room card.
        this.tabbedPane.addTab(I18n.t("launcher.tab.room"), null, new JPanel(), I18n.t("launcher.tab.room"));
        this.rightPanel.add(roomScrollPane, CARD_NAMES[1]);

        JPanel panel_other = new JPanel();
        // Three equal growing columns hold the record, history and remote buttons in row 2.
        panel_other.setLayout(new MigLayout("insets 10", "[157px,grow][157px,grow][157px,grow]", "[30][30][40.00]"));

        JLabel otherTitle = new JLabel(I18n.t("launcher.tab.other"));
        otherTitle.setFont(new Font("Microsoft JhengHei", Font.BOLD, 20));
        panel_other.add(otherTitle, "cell 0 0, span, alignx left, wrap");
        
        JSeparator otherSep = new JSeparator();
        panel_other.add(otherSep, "cell 0 1, span, growx, wrap");

        JButton GameRecord_button = new JButton(I18n.t("launcher.room.statistics.button"));
        GameRecord_button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_other.add(GameRecord_button, "cell 0 2, alignx center, aligny center");

        JButton HistoryBoard_button = new JButton(I18n.t("launcher.history.board.button"));
        HistoryBoard_button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_other.add(HistoryBoard_button, "cell 1 2, alignx center, aligny center");

        JButton RemotePage_button = new JButton(I18n.t("launcher.remote.page.button"));
        RemotePage_button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_other.add(RemotePage_button, "cell 2 2, alignx center, aligny center");
        this.tabbedPane.addTab(I18n.t("launcher.tab.other"), null, new JPanel(), null);
        this.rightPanel.add(panel_other, CARD_NAMES[2]);

        // === Settings tab ===
        JPanel panel_setting = new JPanel();
        panel_setting.setLayout(new MigLayout("insets 10", "[200px][200px,grow]", "[30][30][40][40]"));

        JLabel settingTitle = new JLabel(I18n.t("launcher.tab.setting"));
        settingTitle.setFont(new Font("Microsoft JhengHei", Font.BOLD, 20));
        panel_setting.add(settingTitle, "cell 0 0, span, alignx left, wrap");

        JSeparator settingSep = new JSeparator();
        panel_setting.add(settingSep, "cell 0 1, span, growx, wrap");

        JLabel ThemeLabel = new JLabel(I18n.t("setting.theme.label"));
        ThemeLabel.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_setting.add(ThemeLabel, "cell 0 2, alignx right, growy");

        // Item strings are passed to onThemeChanged exactly as listed, and a saved theme name is
        // applied the same way later in the constructor.
        this.Theme_ComboBox = new JComboBox<>(new String[]{"FlatDark", "FlatLight", "FlatIntelliJ", "FlatDarcula"});
        Theme_ComboBox.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_setting.add(Theme_ComboBox, "cell 1 2, grow");

        // Each action on the box passes the selected name straight to the controller.
        Theme_ComboBox.addActionListener(e -> {
            controller.onThemeChanged((String) Theme_ComboBox.getSelectedItem());
        });

        JLabel LanguageLabel = new JLabel(I18n.t("setting.language.label"));
        LanguageLabel.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_setting.add(LanguageLabel, "cell 0 3, alignx right, growy");

        // Entries are the localized names of the three languages; syncLanguageComboBox selects
        // among them by comparing against these same I18n strings.
        this.Language_ComboBox = new JComboBox<>(new String[]{I18n.t("setting.language.zh_TW"), I18n.t("setting.language.en"), I18n.t("setting.language.ja")});
        Language_ComboBox.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        panel_setting.add(Language_ComboBox, "cell 1 3, grow");

        this.tabbedPane.addTab(I18n.t("launcher.tab.setting"), null, new JPanel(), I18n.t("launcher.tab.setting"));
        this.rightPanel.add(panel_setting, CARD_NAMES[3]);
        
        JPanel panel_list = new JPanel();
        // Only column 2 is editable; JTable hands clicks to a cell editor only for editable cells,
        // so the download button responds while the other columns stay read-only.
        list_model = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int col) {
                if (col == 2)
                    return true;
                else return false;
            }
        };
        String list_table_column[] = {"Game", "Latest Version",  "Download"};
        // A null data vector gives zero rows with these three columns.
        list_model.setDataVector(null, list_table_column);
        
        listTable = new JTable(list_model) {
            // Renderer and editor are created once per table and shared by every row.
            DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
            DLButtonRenderer btnRender = new DLButtonRenderer();
            // Login.this is the DLCallback the editor reports to, since this frame implements that
            // interface.
            DLButtonEditor btnEditor = new DLButtonEditor(Login.this);

            {
                renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
            }
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                // Column 2 draws a button; every other column draws centred text.
                if (column == 2) return btnRender;
                else return renderCenter;
            }
            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                // Other columns defer to JTable's default editor, which isCellEditable never lets
                // start.
                if (column == 2) return btnEditor;
                else return super.getCellEditor(row, column);
            }
        };
        this.listTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        this.listTable.setShowVerticalLines(false);
        this.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.listTable.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 16));
        this.listTable.setRowHeight(30);
        this.listTable.getTableHeader().setFont(new Font("Microsoft JhengHei", Font.BOLD, 17));
        
        // Scroll pane shown in the 'List' tab once the game list is loaded
        this.list_scrollPane = new JScrollPane(this.listTable);

        // Row 2 holds panel_listContent and grows; row 3 holds the IP label, the IP field and the
        // Reload button.
        panel_list.setLayout(new MigLayout("insets 10", "[40.00][195.00][475.00,grow][]", "[30][30][500px,grow][33px]"));

        JLabel listTitle = new JLabel("List");
        listTitle.setFont(new Font("Microsoft JhengHei", Font.BOLD, 20));
        panel_list.add(listTitle, "cell 0 0, span, alignx left, wrap");

        JSeparator listSep = new JSeparator();
        panel_list.add(listSep, "cell 0 1, span, growx, wrap");

        this.info_Label = new JLabel("", SwingConstants.CENTER);
        this.info_Label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 24));
        panel_list.add(this.info_Label, "cell 3 3, grow");

        this.IP_Label = new JLabel("   IP: ");
        panel_list.add(this.IP_Label, "cell 0 3, alignx right, growy");
        this.IP_Label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));

        // The initial address comes from Config.getDefaultIP; updateGameList reads this field
        // again on each reload.
        this.IP_Value_Field = new JTextField(Config.getDefaultIP());
        panel_list.add(this.IP_Value_Field, "cell 1 3, grow");
        this.IP_Value_Field.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));

        this.panel_listContent = new JPanel();
        panel_list.add(panel_listContent, "cell 0 2 4 1, grow");
        panel_listContent.setLayout(new MigLayout("", "[]", "[]"));
        
        JButton Reload_Button = new JButton("Reload");
        // Shares cell 3 3 with info_Label until the first reload moves the label into
        // panel_listContent.
        panel_list.add(Reload_Button, "cell 3 3, grow");
        Reload_Button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        // Each click starts a fetch unless one is still running.
        Reload_Button.addActionListener(e -> updateGameList());

        this.tabbedPane.addTab("List", null, new JPanel(), null);
        this.rightPanel.add(panel_list, CARD_NAMES[4]);

        // === ASSEMBLE MAIN LAYOUT ===
        getContentPane().setLayout(new BorderLayout());
        // Sidebar on the left at its preferred width, the card panel taking the rest of the
        // window.
        getContentPane().add(sidebarPanel, BorderLayout.WEST);
        getContentPane().add(this.rightPanel, BorderLayout.CENTER);

        // Room_SettingFile receives the hidden radio buttons and the colour, size and preview
        // widgets, so loading and saving room options goes through these components rather than
        // the visible switches.
        Room_SettingFile roomSetting = new Room_SettingFile(
            BoardOpenType_1, BoardOpenType_2, BoardOpenType_3,
            ScrollAuto_1, ScrollAuto_2,
            DebugBGColor_Display, DebugFontColor_Display,
            DebugFontSize_Display, DebugFontSize_Slider, DebugFontSize_Num,
            RepeatGameDelay_0, RepeatGameDelay_1, RepeatGameDelay_2, RepeatGameDelay_3,
            TimeCountDown_1, TimeCountDown_2,
            CleanLastDebug_1, CleanLastDebug_2,
            FinishGameCloseHTML_1, FinishGameCloseHTML_2,
            ContestAutoReady_1, ContestAutoReady_2,
            BoardDisconnectAutoRestart_1, BoardDisconnectAutoRestart_2,
            BoardFileOutput_1, BoardFileOutput_2,
            CommandLogOutput_1, CommandLogOutput_2,
            RoomStatisticOutput_1, RoomStatisticOutput_2
        );

        // The controller gets the room settings before the first selectNav call notifies it of a
        // page change.
        controller.setRoomSetting(roomSetting);
        // -1 marks that no page was shown yet, so the first onTabChanged call receives -1 as the
        // previous index.
        this.previousTab = -1;
        selectNav(0);
        
        try {
            // A load failure is reported but not fatal; the radio groups keep whatever state they
            // have and syncRoomView below displays it.
            roomSetting.getInitSetting();
        } catch (Exception e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
            JOptionPane.showMessageDialog(this, I18n.t("launcher.room.setting.file.error"), I18n.t("launcher.setting.file.error.title"), JOptionPane.ERROR_MESSAGE);
        }

        // Sync SegmentedButtons and ToggleSwitches with JRadioButton states after loading, and again
        // in reLoadGameSetting, after a room has saved and reloaded them
        this.syncRoomView = () -> {
            // When neither of the first two radios is selected, including a group with nothing
            // selected, the segment falls back to index 2; the delay segment likewise falls back
            // to 3 and scrollAutoSeg to 1.
            if (BoardOpenType_1.isSelected()) boardOpenSeg.setSelectedIndex(0);
            else if (BoardOpenType_2.isSelected()) boardOpenSeg.setSelectedIndex(1);
            else boardOpenSeg.setSelectedIndex(2);
            scrollAutoSeg.setSelectedIndex(ScrollAuto_1.isSelected() ? 0 : 1);
            if (RepeatGameDelay_0.isSelected()) repeatDelaySeg.setSelectedIndex(0);
            else if (RepeatGameDelay_1.isSelected()) repeatDelaySeg.setSelectedIndex(1);
            else if (RepeatGameDelay_2.isSelected()) repeatDelaySeg.setSelectedIndex(2);
            else repeatDelaySeg.setSelectedIndex(3);

            // Each switch shows on exactly when its _1 radio is selected; a pair with nothing
            // selected shows off.
            timeCountDownToggle.setSelected(TimeCountDown_1.isSelected());
            cleanLastDebugToggle.setSelected(CleanLastDebug_1.isSelected());
            finishCloseHTMLToggle.setSelected(FinishGameCloseHTML_1.isSelected());
            contestAutoReadyToggle.setSelected(ContestAutoReady_1.isSelected());
            boardDisconnectToggle.setSelected(BoardDisconnectAutoRestart_1.isSelected());
            boardFileOutputToggle.setSelected(BoardFileOutput_1.isSelected());
            commandLogOutputToggle.setSelected(CommandLogOutput_1.isSelected());
            roomStatOutputToggle.setSelected(RoomStatisticOutput_1.isSelected());
        };
        // First run comes after getInitSetting so the visible controls match the loaded options.
        this.syncRoomView.run();
        GameRecord_button.addActionListener(e -> {
            String gameType = (String) GameType_ComboBox.getSelectedItem();
            // Starts the chooser at the program path's Board folder for the selected game type
            // when that folder exists, otherwise at the program path itself.
            File f = new File(String.format("%s%sBoard%s%s", ProgramPath.getProgramPath(), File.separator, File.separator, gameType));
            if (!f.exists())
                fileChooser.setCurrentDirectory(new File(ProgramPath.getProgramPath()));
            else fileChooser.setCurrentDirectory(f);
            // Only .info files are offered; resetting first drops any filter left on the shared
            // chooser.
            FileNameExtensionFilter filter = new FileNameExtensionFilter("INFO FILES", "info");
            fileChooser.resetChoosableFileFilters();
            fileChooser.setFileFilter(filter);
            int selectValue = fileChooser.showDialog(this, I18n.t("launcher.select.file"));
            if (selectValue == JFileChooser.APPROVE_OPTION) {
                String path = fileChooser.getSelectedFile().getAbsolutePath();
                GameRecordList gameRecordList = null;
                try {
                    String g = (String) GameType_ComboBox.getSelectedItem();
                    // The class name is the library's project name for the game upper-cased plus
                    // _GameRecordList, so a returned xyz gives XYZ_GameRecordList; it is built
                    // with one String argument, the chosen file's absolute path.
                    String className = String.format("%s_%s", lib.changeGTtoPN(g).toUpperCase(), "GameRecordList");
                    gameRecordList = (GameRecordList) lib.loadClass(getClass().getClassLoader(), g, className, new Class[]{ String.class }, new Object[]{ path });
                } catch (Exception e1) {
                    // A class that is missing or fails to build shows a jar error naming the game
                    // type and opens no window.
                    Message.printError(ExceptionUtils.getStackTrace(e1));
                    JOptionPane.showMessageDialog(this, String.format(I18n.t("launcher.library.jar.error"), GameType_ComboBox.getSelectedItem()), I18n.t("launcher.library.jar.error.title"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // While the launcher is minimized, the record window is centered on screen instead.
                gameRecordList.setLocationRelativeTo((getState() == Frame.ICONIFIED) ? null : this);
                gameRecordList.setVisible(true);
            }
        });

        HistoryBoard_button.addActionListener(e -> {
            String gameType = (String) GameType_ComboBox.getSelectedItem();
            // Opens history.html in the program path's WebServer folder for the selected game
            // type; openWebpage returns false on failure, which shows an error dialog.
            File f = new File(String.format("%s%sWebServer%s%s%shistory.html", ProgramPath.getProgramPath(), File.separator, File.separator, gameType, File.separator));
            boolean isFailed = !BoardWebSocketServer.openWebpage(f.getAbsolutePath());
            if (isFailed)
                JOptionPane.showMessageDialog(this, I18n.t("launcher.history.open.error"), I18n.t("error.general"), JOptionPane.ERROR_MESSAGE);
        });

        RemotePage_button.addActionListener(e -> {
            String gameType = (String) GameType_ComboBox.getSelectedItem();
            // Same path scheme as the history page, ending in remote.html.
            File f = new File(String.format("%s%sWebServer%s%s%sremote.html", ProgramPath.getProgramPath(), File.separator, File.separator, gameType, File.separator));
            boolean isFailed = !BoardWebSocketServer.openWebpage(f.getAbsolutePath());
            if (isFailed)
                JOptionPane.showMessageDialog(this, I18n.t("launcher.remote.open.error"), I18n.t("error.general"), JOptionPane.ERROR_MESSAGE);
        });

        try {
            // Loads the saved game type, theme and language into the three combo boxes; the
            // setting object is then kept by the controller.
            GameType_SettingFile gameTypeSetting = new GameType_SettingFile(GameType_ComboBox, Theme_ComboBox, Language_ComboBox);
            gameTypeSetting.getInitSetting();
            controller.setGameTypeSetting(gameTypeSetting);
            // A theme is applied only when one was saved; with none, onThemeChanged is not called
            // here.
            if (gameTypeSetting.theme != null) {
                controller.onThemeChanged(gameTypeSetting.theme);
            }
            // Sync language combo box with loaded I18n locale
            syncLanguageComboBox();
        } catch (Exception e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
            JOptionPane.showMessageDialog(this, I18n.t("launcher.gametype.setting.file.error"), I18n.t("launcher.setting.file.error.title"), JOptionPane.ERROR_MESSAGE);
        }

        // Attached only after settings load and syncLanguageComboBox, so setting the initial
        // selection never calls onLanguageChanged; later user choices do.
        Language_ComboBox.addActionListener(e -> {
            String selected = (String) Language_ComboBox.getSelectedItem();
            controller.onLanguageChanged(selected);
        });
        
        // The item listener missed the first item's automatic selection, so the initial game type
        // is passed to the controller explicitly.
        if (GameType_ComboBox.getItemCount() > 0) {
            String g = (String) GameType_ComboBox.getSelectedItem();
            controller.onGameTypeChanged(g);
        } else {
            JOptionPane.showMessageDialog(this, I18n.t("launcher.empty.library"), I18n.t("launcher.empty.library.title"), JOptionPane.INFORMATION_MESSAGE);
            // Switch to the "List" tab (index 4) and disable all other tabs
            selectNav(4);
            // Both the sidebar buttons and the hidden tabs are disabled so the controller sees the
            // same enabled state the user does; only List stays usable.
            for (int i = 0; i < this.navButtons.length; i++) {
                if (i != this.selectedNavIndex) {
                    this.navButtons[i].setEnabled(false);
                }
            }
            for (int i = 0; i < this.tabbedPane.getTabCount(); i++) {
                if (i != 4) {
                    this.tabbedPane.setEnabledAt(i, false);
                }
            }
        }
        // Records the page now shown as the previous one for the next selectNav call.
        this.previousTab = this.selectedNavIndex;

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                controller.onWindowClosing();
            }
        });
        // Shown only after every page, setting and listener is in place.
        setVisible(true);
    }

    // =============================
    // SIDEBAR NAVIGATION
    // =============================

    private void selectNav(int newIdx) {
        // Shows page newIdx and notifies the controller; newIdx must be 0 to 4 because it indexes
        // CARD_NAMES and the tab pane, and the tab pane throws for any other value.
        int prevIdx = this.selectedNavIndex;

        // Update button highlight states
        for (int i = 0; i < this.navButtons.length; i++) {
            // Exactly one button gets the highlight colour and a filled content area; the rest
            // return to the sidebar colour unfilled.
            if (i == newIdx) {
                this.navButtons[i].setBackground(SIDEBAR_HL);
                this.navButtons[i].setContentAreaFilled(true);
            } else {
                this.navButtons[i].setBackground(SIDEBAR_BG);
                this.navButtons[i].setContentAreaFilled(false);
            }
        }

        this.selectedNavIndex = newIdx;

        // Switch card layout panel
        this.rightCardLayout.show(this.rightPanel, CARD_NAMES[newIdx]);

        // Keep hidden tabbedPane in sync for previousTab logic
        this.tabbedPane.setSelectedIndex(newIdx);

        // Notify the controller of the tab change
        if (this.controller != null) {
            // The controller receives the previous index, the new index and the tab pane itself;
            // controller is null only if this runs before the constructor creates it.
            this.controller.onTabChanged(this.previousTab, newIdx, this.tabbedPane);
        }
        // Stored after the notification so the next call reports this page as the previous one.
        this.previousTab = newIdx;
    }


    // =============================
    // INTERFACE IMPLEMENTATIONS
    // (delegate to controller)
    // =============================

    @Override
    public void startGame(Server server) {
        // Connection callbacks are forwarded unchanged to the controller.
        controller.startGame(server);
    }

    @Override
    public void connectError(ERROR_CODE code, String errorMessage, String updateURL, String gameType) {
        controller.connectError(code, errorMessage, updateURL, gameType);
    }

    /**
     * Refreshes the connect button background color from the current UIManager accent color.
     */
    public void refreshAccentColor() {
        // Same lookup and fallback as in the constructor; repaint shows the new colour at once.
        Color accent = UIManager.getColor("Component.accentColor");
        if (accent == null) accent = new Color(0x4E9AF1);
        this.Connect_Button.setBackground(accent);
        this.Connect_Button.repaint();
    }

    @Override
    public void updateLibrary(String gameType, String updateURL) {
        // The library update request is handed to the controller with both arguments unchanged.
        controller.handleUpdateLibrary(gameType, updateURL);
    }

    @Override
    public void enableConnectBtn() {
        this.Connect_Button.setEnabled(true);
    }

    @Override
    public void showWindow() {
        // toFront after setVisible raises an already visible launcher above other windows.
        this.setVisible(true);
        this.toFront();
    }

    @Override
    public void reLoadGameSetting() {
        // The controller's reload runs first so syncRoomView copies the refreshed radio state into
        // the visible switches; swapping the two would show the old values.
        controller.reLoadGameSetting();
        syncRoomView.run();
    }

    /** Syncs the Language combo box to reflect the current I18n locale. */
    private void syncLanguageComboBox() {
        if (this.Language_ComboBox == null) return;
        Locale locale = I18n.getLocale();
        String display;
        // Locale equality is exact, so only locales equal to Locale.ENGLISH or Locale.JAPANESE
        // pick those entries; a locale with a country part such as en-US, like any other locale,
        // lands on the zh_TW entry.
        if (locale.equals(Locale.ENGLISH)) display = I18n.t("setting.language.en");
        else if (locale.equals(Locale.JAPANESE)) display = I18n.t("setting.language.ja");
        else display = I18n.t("setting.language.zh_TW");
        // Listeners are detached around setSelectedItem so this programmatic selection does not
        // call onLanguageChanged, then reattached in their original order.
        ActionListener[] listeners = this.Language_ComboBox.getActionListeners();
        for (ActionListener l : listeners) this.Language_ComboBox.removeActionListener(l);
        this.Language_ComboBox.setSelectedItem(display);
        for (ActionListener l : listeners) this.Language_ComboBox.addActionListener(l);
    }

    private ImageIcon createImageIcon(String path) {
        // A leading slash resolves the path from the classpath root; a missing resource logs to
        // stderr and yields null, which setIcon treats as no icon.
        URL imgURL = Login.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * Fetches the server's game list on a background thread. panel_listContent shows either info_Label
     * (messages and the loading icon) or the table. Only one fetch runs at a time, and a call
     * while one is alive is ignored. An IP that fails IP_PATTERN stops here before any network
     * access.
     */
    void updateGameList() {
        // Reload clicks are ignored while a fetch is alive; once the thread has finished, a new
        // one may start.
        if (this.getGameListThread != null && this.getGameListThread.isAlive()) return;
        // The table is removed so the status label can take its place while validating or loading.
        if (this.panel_listContent.isAncestorOf(this.list_scrollPane))
            this.panel_listContent.remove(this.list_scrollPane);
        // Container.add removes a component from its current parent, so the first call moves
        // info_Label out of panel_list's bottom row and into panel_listContent.
        if (!this.panel_listContent.isAncestorOf(this.info_Label))
            this.panel_listContent.add(this.info_Label, "push, align center");
        // Checked on the event thread before the loading icon appears, so an invalid address shows
        // only the text message.
        if (!IP_PATTERN.matcher(this.IP_Value_Field.getText()).matches()) {
            this.info_Label.setIcon(null);
            this.info_Label.setText("The value of IP field is illegal");
            this.panel_listContent.repaint();
            return;
        }
        this.info_Label.setText("");
        // The icon resource is looked up again on each call.
        this.info_Label.setIcon(createImageIcon("/loading.gif"));
        this.panel_listContent.repaint();
        // A fresh service per fetch; only the network call runs on the new thread.
        LoginService svc = new LoginService();
        this.getGameListThread = new Thread(() -> {
            try {
                List<String> gameList = svc.getGameList(IP_Value_Field.getText());
                // Table and panel changes are posted back to the event thread, since Swing
                // components must not be changed from the fetch thread.
                SwingUtilities.invokeLater(() -> {
                    // Clearing first means a reload replaces the previous rows instead of
                    // appending to them.
                    list_model.setRowCount(0);
                    for (String r : gameList) {
                        // Each row is comma-separated: field 0 is the game, field 1 the latest
                        // version and field 2 goes into the download cell; a row whose first field
                        // is CG is skipped.
                        String fields[] = r.split(",");
                        if ("CG".equals(fields[0])) continue;
                        // The download cell holds the game and field 2 joined by a comma, so a row
                        // A,1.2,u becomes the cells A, 1.2 and A,u, which is the value the button
                        // editor gets for that cell.
                        list_model.addRow(new Object[] {
                            fields[0],
                            fields[1],
                            String.format("%s,%s", fields[0], fields[2])
                        });
                    }
                    // The label is swapped for the table; revalidate lays out the new child.
                    panel_listContent.remove(info_Label);
                    panel_listContent.add(list_scrollPane, "push, grow");
                    panel_listContent.revalidate();
                });
            }
            catch (Warning|Exception ex) {
                // Any failure, including Warning, which the multi-catch shows is not an Exception
                // subtype, replaces the loading icon with an error text on the event thread.
                SwingUtilities.invokeLater(() -> {
                    info_Label.setIcon(null);
                    info_Label.setText("CONNECT TO SERVER ERROR");
                    panel_listContent.repaint();
                });
            }
        });
        // start returns at once; the window changes only through the tasks posted from the thread.
        this.getGameListThread.start();
    }
    
}
