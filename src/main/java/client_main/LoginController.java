/*
 * Handles the launcher window's events, using Library to load game classes from jars and the
 * setting objects to save and load settings. Choosing a game loads its "<PKG>_UI" class and
 * GameInfo version, shows its panel and reads its setting file. The connect button validates and
 * saves settings on a background thread, asks LoginService for a local server and hands off to
 * DistributePortSocket; startGame then builds the game's "<PKG>_Room" window, and connectError
 * either reports the error, updates the game library or runs the self update. ui, setting, room,
 * localserver and gameVersion are shared between these handlers, so onGameTypeChanged must run
 * before a connect.
 */
package client_main;

import client.I18n;
import client.LocalServer;
import client.LoginCallBack;
import client.Message;
import client.ProgramPath;
import client.Room;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;
import client.UI;
import client.VersionLogViewer;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.CardLayout;
import java.awt.Frame;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Controller layer for the launcher (MVC).
 * Holds the launcher logic; the View (Login) delegates user actions here.
 */
public class LoginController {

    private final Login view;
    private final LoginService service;
    private final Library lib;
    /**
     * Launcher version, sent with the port request and passed on when the window is rebuilt.
     */
    private final String VERSION;

    // setting files
    private SettingFile setting;
    private Room_SettingFile roomSetting;
    /**
     * Holds the theme and language; it is injected through its setter and may be null.
     */
    private GameType_SettingFile gameTypeSetting;

    // loaded components
    private UI ui;
    private Room room;
    private LocalServer localserver;
    /**
     * Read from the selected game's GameInfo; used in the port request and in the update log file
     * name.
     */
    private String gameVersion;

    public LoginController(Login view, LoginService service, Library lib, String version) {
        this.view = view;
        this.service = service;
        this.lib = lib;
        this.VERSION = version;
    }

    // ===== accessors =====
    public SettingFile getSetting() { return setting; }
    public void setSetting(SettingFile settingFile) { this.setting = settingFile; }
    public Room_SettingFile getRoomSetting() { return roomSetting; }
    public void setRoomSetting(Room_SettingFile roomSetting) { this.roomSetting = roomSetting; }
    public GameType_SettingFile getGameTypeSetting() { return gameTypeSetting; }
    public void setGameTypeSetting(GameType_SettingFile gameTypeSetting) { this.gameTypeSetting = gameTypeSetting; }
    public UI getUI() { return ui; }
    public Room getRoom() { return room; }
    public LocalServer getLocalServer() { return localserver; }
    public String getGameVersion() { return gameVersion; }

    // ===== Button press =====

    public void onConnectButtonClicked() {
        // The checks, setting saves and local server start run off the event thread; each view
        // change goes back through invokeLater.
        new Thread(() -> {
            SwingUtilities.invokeLater(() -> {
                view.getConnectButton().setEnabled(false);
                view.repaint();
            });

            // Check for errors
            String check_result = ui.checkAllDone(roomSetting);
            // When only a setting object is null, check_result can be empty and the dialog shows
            // no text.
            if (check_result.length() > 0 || setting == null || roomSetting == null) {
                SwingUtilities.invokeLater(() -> {
                    view.getConnectButton().setEnabled(true);
                    JOptionPane.showMessageDialog(view, check_result, I18n.t("error.general"), JOptionPane.ERROR_MESSAGE);
                });
                return;
            }

            // Setting
            SwingUtilities.invokeLater(() -> view.getConnectButton().setText(I18n.t("launcher.connect.button.connecting")));
            // A failed save is only logged, and the connect goes on with the values in memory.
            try {
                setting.setInitSetting();
                roomSetting.setInitSetting();
                gameTypeSetting.setInitSetting();
            } catch(Exception e){
                Message.printError(ExceptionUtils.getStackTrace(e));
            }

            // Local Server
            String gameType = (String)view.getGameTypeComboBox().getSelectedItem();
            LoginService.CheckLocalServerResult result = service.checkLocalServer(setting, gameType);

            // On failure no server is stored, and the button is restored so the user can retry.
            if (!result.success) {
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(view, I18n.t("launcher.local.server.error"), I18n.t("launcher.local.server.error.title"), JOptionPane.ERROR_MESSAGE);
                    view.getConnectButton().setEnabled(true);
                    view.getConnectButton().setText(I18n.t("launcher.connect.button"));
                });
                return;
            }
            // Kept so connectError and onWindowClosing can close it later.
            localserver = result.localServer;

            // Check the Server and Version and Distribute the Port
            DistributePortSocket distribute = new DistributePortSocket(VERSION
                , gameType, gameVersion, setting.localServer ? "127.0.0.1" : setting.ip
                , view);
            distribute.start();
        }).start();
    }

    // ===== Game title combo changed =====

    public void onGameTypeChanged(String gameType) {
        // The panel is emptied first, so a failed load below leaves it empty.
        view.getCardLayoutPanel().removeAll();

        try {

            // Example: package "naichi" gives "NAICHI_UI"; an unknown game type gives a null
            // package, and the resulting exception lands in the catch below.
            String className = String.format("%s_%s", lib.changeGTtoPN(gameType).toUpperCase(),"UI");
            // The view's class loader becomes the parent of the game loader when one is created,
            // and null types select the public no-argument constructor.
            ui = (UI)lib.loadClass(view.getClass().getClassLoader(), gameType, className, null, null);

            // get GameType version from the GameInfo Class method of each game.jar file
            className  = "GameInfo";
            String methodName = "getGameVersion";
            // getGameVersion is called with a null target, so it must be static.
            gameVersion = (String)lib.invokeClassMethod(view.getClass().getClassLoader()
                , gameType, className, null, methodName, null, null);

            // update the GameVersion Label value
            view.getGameVersionLabel().setText(String.format(I18n.t("launcher.gameversion.label"), gameVersion));
            // The version also goes into Message's shared field.
            Message.Game_Version = gameVersion;

        } catch(Exception e){
            Message.printError(ExceptionUtils.getStackTrace(e));
            JOptionPane.showMessageDialog(view, String.format(I18n.t("launcher.library.jar.error"), gameType)
                , I18n.t("launcher.library.jar.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // make the tab sequence of the new game Component
        view.setFocusTraversalPolicy(new FocusTraversalOnArray(
                ui.getTabOrder(view.getConnectButton())));

        view.getCardLayoutPanel().add(ui.getUIPanel());
        view.pack();
        view.repaint();

        // get the setting file for the selected Game Type
        setting = ui.getSetting();

        CardLayout cardLayout = (CardLayout)view.getCardLayoutPanel().getLayout();
        cardLayout.show(view.getCardLayoutPanel(), gameType);

        try {
            // The file is read and then the UI applies it; a failure shows a dialog, but the panel
            // stays shown.
            setting.getInitSetting();

            // game library の追加処理
            ui.afterInitSettings();

        } catch(Exception e){
            Message.printError(ExceptionUtils.getStackTrace(e));
            JOptionPane.showMessageDialog(view, I18n.t("launcher.setting.file.error"), I18n.t("launcher.setting.file.error.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    // ===== Theme changed =====

    public void onThemeChanged(String theme) {
        // Kept for the next save, such as the one a language change makes.
        if (gameTypeSetting != null) gameTypeSetting.theme = theme;
        // Any name not listed, e.g. "FlatDark" or an unknown one, falls to the default
        // FlatDarkLaf.
        try {
            FlatLaf laf;
            switch(theme){
                case "FlatLight":
                    laf = new FlatLightLaf();
                    break;
                case "FlatIntelliJ":
                    laf = new FlatIntelliJLaf();
                    break;
                case "FlatDarcula":
                    laf = new FlatDarculaLaf();
                    break;
                default: // "FlatDark"
                    laf = new FlatDarkLaf();
                    break;
            }
            UIManager.setLookAndFeel(laf);
            // Existing components keep their old look unless the tree is updated; pack then
            // resizes the window for the new metrics.
            SwingUtilities.updateComponentTreeUI(view);
            view.refreshAccentColor();
            view.pack();
        } catch (Exception e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
    }

    // ===== Language changed =====

    public void onLanguageChanged(String languageDisplay) {
        // Persist the choice (if a game is already selected) so it survives the restart.
        try {
            // The file is written at once, since the launcher window is rebuilt right after; with
            // no game selected nothing is saved.
            if (gameTypeSetting != null && gameTypeSetting.gameType != null) {
                gameTypeSetting.language = languageTag(languageDisplay);
                gameTypeSetting.writeSettingFile();
            }
        } catch (Exception e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
        // Apply at runtime by rebuilding the whole launcher UI in the new language.
        Locale locale = displayToLocale(languageDisplay);
        I18n.setLocale(locale);
        // Loaders are closed before the old window is disposed and a new Login is built in the new
        // locale.
        SwingUtilities.invokeLater(() -> {
            // Close game library class loaders before the launcher is rebuilt.
            lib.closeAll();
            view.setVisible(false);
            view.dispose();
            new Login(VERSION);
        });
    }

    // ===== Tab changed =====

    public void onTabChanged(int previousTab, int newTab, JTabbedPane tab) {
        // A previousTab of -1 means there was no previous tab, so no settings are saved.
        try {
            // Get out the Setting File Set before leaving
            // (with no game loaded there is none, as at a start without a library)
            if (previousTab >= 0 && tab.getTitleAt(previousTab).equals(I18n.t("launcher.tab.room"))){
                roomSetting.setInitSetting();
            } else if(previousTab >= 0 && setting != null && tab.getTitleAt(previousTab).equals(I18n.t("launcher.tab.game"))){
                setting.setInitSetting();
                gameTypeSetting.setInitSetting();
            }

            // Set host IP field when entering List tab
            if(tab.getTitleAt(tab.getSelectedIndex()).equals("List")){
                // Uses the saved IP, or Config's default when no setting exists or its IP is
                // empty.
                view.getIPValueField().setText(setting==null||setting.ip.equals("")?Config.getDefaultIP():setting.ip);
                view.updateGameList();
            }
        } catch (Exception e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
    }

    // ===== Start Game =====

    public void startGame(Server server) {
        // Runs on the event thread; the Room constructor must take exactly Server, SettingFile,
        // Room_SettingFile, LoginCallBack and LocalServer, with the view as the callback.
        SwingUtilities.invokeLater(() -> {
            view.getConnectButton().setText(I18n.t("launcher.connect.button"));
            try {
                String gameType = (String)view.getGameTypeComboBox().getSelectedItem();
                // Example: package "cg" gives "CG_Room".
                String className = String.format("%s_%s", lib.changeGTtoPN(gameType).toUpperCase(),"Room");
                room = (Room)lib.loadClass(view.getClass().getClassLoader(), gameType, className, new Class[]{Server.class,SettingFile.class,Room_SettingFile.class, LoginCallBack.class, LocalServer.class}, new Object[] {server, setting, roomSetting, view, localserver});
            } catch(Exception e){
                // The stack trace was already logged by Library.loadClass, so only a dialog is
                // shown here.
                JOptionPane.showMessageDialog(view, String.format(I18n.t("launcher.library.jar.error"), view.getGameTypeComboBox().getSelectedItem())
                    , I18n.t("launcher.library.jar.error.title"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // A null argument centres the room on the screen when the launcher is minimised.
            room.setLocationRelativeTo(view.getState()==Frame.ICONIFIED ? null : view);

            // The launcher is only hidden here, not disposed.
            view.setVisible(false);
            room.setVisible(true);
        });
    }

    // ===== Connect Error =====

    public void connectError(ConnectCallback.ERROR_CODE code, String errorMessage, String updateURL, String gameType) {
        // The local server is closed on the calling thread, before the view updates are queued.
        if(localserver != null){
            localserver.closeLocalServer();
            localserver = null;
        }

        SwingUtilities.invokeLater(() -> {
            view.getConnectButton().setText(I18n.t("launcher.connect.button"));
            view.getConnectButton().setEnabled(true);

            // Only a version error leads to an update: a game other than "CG" gets a library
            // update, while "CG" runs the self update; any other code just shows the server's
            // message.
            if(code == ConnectCallback.ERROR_CODE.VERSION_ERROR) {
                if(!"CG".equals(gameType)){
                    // In local-server OPEN mode the server runs on this machine, so no download is
                    // offered.
                    if(setting.localServer && setting.startMode==SettingFile.STARTMODE.OPEN){
                        JOptionPane.showMessageDialog(view, I18n.t("version.local.server.error")
                            , I18n.t("version.local.server.error.title"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        handleUpdateLibrary(gameType, updateURL);
                    }
                } else {
                    // CG itself is out of date: run the self update.
                    SelfUpdater.performSelfUpdate(updateURL, null, null, false);
                    // This dialog appears whenever performSelfUpdate returns to this point.
                    JOptionPane.showMessageDialog(view, I18n.t("selfupdate.failed")
                        , I18n.t("selfupdate.title"), JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(view, errorMessage, I18n.t("error.general"), JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    // ===== Handle Update Library =====

    public void handleUpdateLibrary(String gameType, String updateURL) {
        // The combo is emptied before the loaders close, so no entry refers to a closed library.
        view.getGameTypeComboBox().removeAllItems();

        // ★ update実行前にクラスローダをすべて閉じる
	    lib.closeAll();

        // update work
        UpdateWindow updateWindow = new UpdateWindow(updateURL);
        updateWindow.setLocationRelativeTo(view.getState()==Frame.ICONIFIED ? null : view);
        updateWindow.setAlwaysOnTop(true);

        // start the update job
        updateWindow.task.execute();
        updateWindow.setVisible(true);

        // wait for the update to finish
        boolean updated = true;
        try {
            updateWindow.task.get();
        } catch (ExecutionException | InterruptedException e) {
            Message.printError("ERROR: Update Work ERROR");
            Message.printError(ExceptionUtils.getStackTrace(e));
            
            // ExecutionExceptionからもとの例外を取り出す
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            
            JOptionPane.showMessageDialog(view, I18n.t("version.update.game")+"\n" + cause.getMessage()
                , I18n.t("version.update.game.title"), JOptionPane.ERROR_MESSAGE);
            // The libraries still in Library/ are loaded again below.
            updated = false;
        }

        // Reload the game library
        try{
            // The reload also runs after a failed update, so the jars still present become usable
            // again.
            ArrayList<String> gameList = lib.loadLibrary(view.getClass().getClassLoader());
            for(String g : gameList){
                view.getGameTypeComboBox().addItem(g);
            }
        } catch(Exception e){
            Message.printError("ERROR: Reload Game Library ERROR");
            JOptionPane.showMessageDialog(view, I18n.t("version.reload.game")
                , I18n.t("version.reload.game.title"), JOptionPane.ERROR_MESSAGE);
            // On a reload failure the combo stays empty.
            return;
        }

        // Select the updated game: the combo's listener loads it, unless it is the first entry, which
        // the refill has loaded already
        view.getGameTypeComboBox().setSelectedItem(gameType);
        // After a failed update the tabs stay as they are and no success message or log is shown.
        if (!updated) return;

        // 全タブとサイドバーのボタンを有効化
        JTabbedPane tabbedPane = view.getTabbedPane();
        for(int i = 0; i < tabbedPane.getTabCount(); i++){
            tabbedPane.setEnabledAt(i, true);
            view.getNavButtons()[i].setEnabled(true);
        }

        // Show the Result message
        JOptionPane.showMessageDialog(view, String.format(I18n.t("version.finish.update"), gameType)
            , I18n.t("version.finish.update.title"), JOptionPane.INFORMATION_MESSAGE);

        // 最新のアップデートログをドキュメント表示ウィンドウで表示する。
        VersionLogViewer logViewer = new VersionLogViewer(
            Paths.get(ProgramPath.getProgramPath(), String.format("%s_%s.md", gameType, gameVersion.replace('.', '_'))).toString(),
            view);
        logViewer.show();
    }

    // ===== Window closing =====

    public void onWindowClosing() {
        // The room is stopped and the local server closed before the loaders close, since the
        // room's classes come from those loaders.
        Message.printInfo(">> Closing the Login Window");

        if(room != null){
            room.stopGame();
            room.setVisible(false);
            room.dispose();
        }
        if(localserver != null){
            localserver.closeLocalServer();
        }
        try {
            // Write the settings to their files
            if (setting != null)         setting.setInitSetting();
            if (roomSetting != null)     roomSetting.setInitSetting();
            if (gameTypeSetting != null) gameTypeSetting.setInitSetting();
        } catch (Exception ignore) { }

        // close the class loaders
        lib.closeAll();

        view.setVisible(false);
        view.dispose();
        System.gc();
    }

    // ===== Reload game setting =====

    public void reLoadGameSetting() {
        // Does nothing until a game has set up a setting; it re-reads the file and lets the UI
        // apply it.
        try {
            if (setting != null) {
                setting.getInitSetting();
                if (ui != null) {
                    ui.afterInitSettings();
                }
            }
        } catch(Exception e){
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
    }

    /** Maps the (possibly translated) display name selected in the language combo to a Locale. */
    private static Locale displayToLocale(String display) {
        // Both English and Japanese names are accepted for each language; "繁體中文" and any other
        // name give Traditional Chinese.
        switch (display) {
            case "English":
            case "英語":
                return Locale.ENGLISH;
            case "日本語":
            case "Japanese":
                return Locale.JAPANESE;
            case "繁體中文":
            default:
                return Locale.TRADITIONAL_CHINESE;
        }
    }

    /** Maps the combo display name to the supported-language tag persisted in the setting file. */
    private static String languageTag(String display) {
        // The stored tag is always one of three native names, e.g. "Japanese" becomes "日本語", and
        // any unknown name becomes "繁體中文".
        switch (display) {
            case "English":
            case "英語":
                return "English";
            case "日本語":
            case "Japanese":
                return "日本語";
            case "繁體中文":
            default:
                return "繁體中文";
        }
    }
}
