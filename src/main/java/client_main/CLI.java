/*
 * Runs a console launcher. The constructor loads the game library, the saved game type, that
 * game's setting file and the room settings, in that order, and registers a shutdown hook. run
 * builds a menu tree whose Start Game action asks the distribution server for a room through a
 * DistributePortSocket thread, then blocks on that object's monitor until the thread calls back
 * startGame or connectError. The callbacks leave their outcome in shared fields (success,
 * error_code, errorMessage, errorGameType, updateURL, server). The waiting action reads these to
 * update and retry, give up, or load and run the game class. When Message.enable_play is set, run
 * skips the menu, starts the game directly and then exits.
 */
package client_main;

import client.Action;
import client.DynMenuView;
import client.Game;
import client.LocalServer;
import client.Message;
import client.Packet;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;
import client.Warning;

import io.bretty.console.view.AbstractView;
import io.bretty.console.view.ActionView;
import io.bretty.console.view.MenuView;
import io.bretty.console.view.ViewConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Triple;

public class CLI implements ConnectCallback{
    private String VERSION;
    private Library lib;
    private DistributePortSocket dps;
    /**
     * Game type names returned by Library.loadLibrary. The first entry is the fallback game type
     * when the settings file names none, and each entry becomes an item of the Change Game Type
     * menu.
     */
    private ArrayList<String> games;
    private GameType_SettingFile gameTypeSetting;
    private SettingFile setting;
    private Room_SettingFile roomSetting;
    
    /**
     * Written by startGame or connectError on the socket thread and read by the Start Game action
     * after it wakes. error_code, errorMessage and errorGameType keep the last failure's values
     * until the next failure overwrites them.
     */
    private ERROR_CODE error_code;
    private String errorMessage;
    private String errorGameType;
    /**
     * Source handed to Update by updateLibrary and to SelfUpdater. connectError sets it from the
     * server's version reply, and each Game Update item sets it from the game list.
     */
    private String updateURL;
    private boolean success;
    
    private Server server;
    private Game game;
    private LocalServer localserver;
    
    /**
     * The order is required: loadGameType needs games from loadLibrary to pick a default, and
     * loadGameSetting needs both lib and gameTypeSetting.gameType to find the game's setting
     * class. Any failure propagates, so construction throws instead of returning a partly loaded
     * launcher.
     */
    CLI (String VERSION) throws Exception {
        this.VERSION = VERSION;
        loadLibrary();
        loadGameType();
        loadGameSetting();
        loadRoomSetting();

        // The hook runs whenever the JVM shuts down, including the System.exit in play mode, so
        // settings changed through the menus are saved. A write error is only logged, so the
        // closing messages still print.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                                                        if (game != null)
                                                        game.close(null);
                                                        if (localserver != null)
                                                        localserver.closeLocalServer();
                                                        try {
                                                        setting.writeSettingFile();
                                                        roomSetting.writeSettingFile();
                                                        } catch (Exception e) {
                                                        Message.printError(ExceptionUtils.getStackTrace(e));
                                                        }
                                                        Message.printCLI("");
                                                        Message.printCLI("");
                                                        Message.printDecCLI("Shutting down...");
                                                        }));
    }
    
    /**
     * specific_roomID is passed unchanged as the last constructor argument of the game class. Any
     * exception escaping menu setup or display is logged, not rethrown.
     */
    void run (Integer specific_roomID) {
        try {
            ViewConfig viewConfig = new ViewConfig.Builder().setActionSuccessfulMessage("=== Successful ===").build();
            MenuView rootMenu = new MenuView(String.format("*** Launcher V%s ***", VERSION), "Main Menu", viewConfig);
            
            rootMenu.addMenuItem(new ActionView("*** Settings ***", "Show Settings", viewConfig) {
                                 @Override
                                 public void executeCustomAction() {
                                 gameTypeSetting.show();
                                 setting.show();
                                 }
                                 });
            rootMenu.addMenuItem(new ActionView("*** Room Settings ***", "Show Room Settings", viewConfig) {
                                 @Override
                                 public void executeCustomAction() {
                                 roomSetting.show();
                                 }
                                 });
            
            MenuView gameTypeMenu = new MenuView("*** Game Type ***", "Change Game Type", viewConfig);
            rootMenu.addMenuItem(gameTypeMenu);
            // One item per loaded game type. Choosing it updates the in-memory game type and
            // rewrites GameType.config; the already loaded game setting object is not reloaded
            // here.
            for (String g: games) {
                gameTypeMenu.addMenuItem(new ActionView(String.format("*** %s ***", g), g, viewConfig) {
                                         @Override
                                         public void executeCustomAction() {
                                         try {
                                         gameTypeSetting.gameType = g;
                                         gameTypeSetting.writeSettingFile();
                                         } catch (Exception e) {
                                         actionFailed();
                                         return;
                                         }
                                         actionSuccessful();
                                         }
                                         });
            }
            
            // dynamic clears menuItems before adding, so repeated calls rebuild the list instead
            // of stacking duplicate entries. The items come from the current game setting object
            // and are built with roomSetting.
            rootMenu.addMenuItem(new DynMenuView("*** Game Setting ***", "Change Game Setting", viewConfig) {
                                 @Override
                                 public void dynamic() {
                                 menuItems.clear();
                                 for (AbstractView v : setting.getMenuItems(roomSetting)) {
                                 addMenuItem(v);
                                 }
                                 }
                                 });
            
            // Rebuilt the same way from the room setting's current items.
            rootMenu.addMenuItem(new DynMenuView("*** Room Setting ***", "Change Room Setting", viewConfig) {
                                 @Override
                                 public void dynamic() {
                                 menuItems.clear();
                                 for (AbstractView v : roomSetting.getMenuItems()) {
                                 addMenuItem(v);
                                 }
                                 }
                                 });
            
            // The loop lets a successful library update rerun the whole connect sequence,
            // including the game version lookup, against the new library. Every failure path
            // prints a reason, calls actionFailed and goBack, and returns.
            ActionView startGame_ActionView =new ActionView("*** Start Game ***", "Start Game", viewConfig) {
                @Override
                public void executeCustomAction() {
                    for (;;) {
                        String game_version = null;
                        try {
                            // The version comes from invoking getGameVersion on the game type's
                            // GameInfo class through Library, so it always reflects the library
                            // currently loaded.
                            game_version = (String) lib.invokeClassMethod(CLI.this.getClass().getClassLoader(), gameTypeSetting.gameType, "GameInfo", null, "getGameVersion", null, null);
                        } catch (Exception e) {
                            Message.printCLI("ERROR: Game Library ERROR");
                            actionFailed();
                            goBack();
                            return;
                        }
                        
                        if (setting.localServer && setting.startMode == SettingFile.STARTMODE.OPEN && localserver == null) {
                            Message.printCLI("Start Calling Local Server");
                            Message.printInfo("Start Calling Local Server");
                            try {
                                localserver = new LocalServer();
                                localserver.startLocalServer();
                                try {
                                    TimeUnit.MILLISECONDS.sleep(1000);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                            } catch (Exception e) {
                                // Started again at the next Start Game.
                                localserver = null;
                                Message.printCLI("ERROR: Start Local Server Error");
                                actionFailed();
                                goBack();
                                return;
                            }
                            Message.printCLI("Finish Calling Local Server");
                            Message.printInfo("Finish Calling Local Server");
                        }
                        
                        // A new socket thread is made for each attempt. With localServer on, the
                        // loopback address replaces setting.ip.
                        dps = new DistributePortSocket(VERSION, gameTypeSetting.gameType, game_version, setting.localServer ? "127.0.0.1" : setting.ip, CLI.this);
                        // start is called while holding the dps monitor, and the callbacks notify
                        // on the same monitor. The thread's notify therefore cannot run until wait
                        // has released the monitor, so it cannot fire before the wait and be lost.
                        synchronized (dps) {
                            dps.start();
                            try {
                                dps.wait();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        
                        // Only a VERSION_ERROR leads to an update. Success and every other error
                        // code leave the loop and are handled below; for example ACTION_ERROR
                        // exits with success false, so its message is printed.
                        if (success || error_code != ERROR_CODE.VERSION_ERROR)
                            break;
                        
                        // When the game type named in the version reply is anything other than CG,
                        // the game library is updated from updateURL and the loop retries. For CG
                        // the client itself is updated instead.
                        if (!"CG".equals(errorGameType)) {
                            try {
                                updateLibrary();
                                continue;
                            } catch (Exception e) {
                                Message.printCLI("ERROR: Update Game Library ERROR");
                                Message.printDecCLI("Please download the latest Client");
                                Message.printError(ExceptionUtils.getStackTrace(e));
                                actionFailed();
                                goBack();
                                return;
                            }
                        }
                        
                        // If this call returns, the launcher reports failure and asks for a manual
                        // download.
                        SelfUpdater.performSelfUpdate(updateURL, null, null, true);
                        Message.printCLI(String.format("ERROR: %s", errorMessage));
                        Message.printDecCLI("Self-update failed, please download the latest Client manually");
                        actionFailed();
                        goBack();
                        return;
                    }
                    
                    if (!success) {
                        Message.printCLI(String.format("ERROR: %s", errorMessage));
                        actionFailed();
                        goBack();
                        return;
                    }
                    
                    if (success) {
                        game = null;
                        try {
                            // The class name is the game type mapped by changeGTtoPN, upper-cased
                            // and suffixed with _Game, the same scheme loadGameSetting uses for
                            // _SettingFile. The argument array is positional, so its order must
                            // match the game class constructor. The connection stored by startGame
                            // is handed over here.
                            game = (Game) lib.loadClass(CLI.this.getClass().getClassLoader(), gameTypeSetting.gameType, String.format("%s_Game", lib.changeGTtoPN(gameTypeSetting.gameType).toUpperCase()),
                                                        new Object[]{server, setting, null, roomSetting, true, Message.enable_play, specific_roomID});
                        } catch (Exception e) {
                            Message.printCLI("ERROR: Game Class Error");
                            Message.printError(ExceptionUtils.getStackTrace(e));
                            actionFailed();
                            goBack();
                            return;
                        }
                        
                        game.run();
                        // In play mode run exits right after this, so no success message is shown.
                        if (!Message.enable_play)
                            actionSuccessful();
                    }
                }
            };
            rootMenu.addMenuItem(startGame_ActionView);
            
            MenuView gameUpdateMenu = new MenuView("*** Game Update ***", "Update Game Library", viewConfig);
            rootMenu.addMenuItem(gameUpdateMenu);
            gameUpdateMenu.addMenuItem(new ActionView("*** Reload ***", "Reload", viewConfig) {
                                       @Override
                                       public void executeCustomAction() {
                                       try {
                                       // The items are copied before removal so that changing the
                                       // menu does not affect the loop. The Reload item is
                                       // re-added first so it stays at the top.
                                       ArrayList<AbstractView> oldItems = new ArrayList<>(gameUpdateMenu.getMenuItems());
                                       for (AbstractView view : oldItems) {
                                       gameUpdateMenu.removeMenuItem(view);
                                       }
                                       gameUpdateMenu.addMenuItem(this);
                                       // Each entry is (name, version, URL). Entries named CG get
                                       // no item; each other entry becomes an item that sets
                                       // updateURL and updates the library from it.
                                       for (Triple<String, String, String> g : getGameList(setting.ip)) {
                                       if ("CG".equals(g.getLeft()))
                                       continue;
                                       gameUpdateMenu.addMenuItem(new ActionView(String.format("*** %s ***", g.getLeft()), String.format("%s (%s)", g.getLeft(), g.getMiddle()), viewConfig) {
                                                                  @Override
                                                                  public void executeCustomAction() {
                                                                  try {
                                                                  updateURL = g.getRight();
                                                                  updateLibrary();
                                                                  } catch (Exception e) {
                                                                  actionFailed();
                                                                  return;
                                                                  }
                                                                  actionSuccessful();
                                                                  }
                                                                  });
                                       }
                                       } catch (Exception | Warning e) {
                                       actionFailed();
                                       Message.printError(ExceptionUtils.getStackTrace(e));
                                       return;
                                       }
                                       actionSuccessful();
                                       }
                                       });
            
            // Play mode runs the Start Game action once without showing a menu. The process then
            // exits, which also triggers the shutdown hook.
            if (Message.enable_play) {
                startGame_ActionView.executeCustomAction();
                Thread.currentThread().interrupt();
                System.exit(0);
            } else
                rootMenu.display();
        } catch (Exception e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
    }
    
    /**
     * Runs on the DistributePortSocket thread. The fields are set before notify, so the waiting
     * Start Game action sees them once it reacquires the dps monitor.
     */
    public void startGame(Server server) {
        success = true;
        this.server = server;
        
        synchronized (dps) {
            dps.notify();
        }
    }
    
    /**
     * Runs on the socket thread like startGame. gameType is the name from the server's version
     * reply, and it decides between a library update and a self-update.
     */
    public void connectError(ERROR_CODE code, String errorMessage, String updateURL, String gameType) {
        success = false;
        this.error_code = code;
        this.errorMessage = errorMessage;
        this.errorGameType = gameType;
        this.updateURL = updateURL;
        
        synchronized (dps) {
            dps.notify();
        }
    }
    
    /**
     * Also called by updateLibrary after an update, replacing both lib and games.
     */
    private void loadLibrary () throws Exception {
        try {
            lib = new Library();
            games = lib.loadLibrary(getClass().getClassLoader());
        } catch (Exception e) {
            Message.printCLI("Loading Library --- ERROR");
            throw e;
        }
        Message.printCLI("Loading Library --- OK");
    }
    
    private void loadGameType () throws Exception {
        try {
            gameTypeSetting = new GameType_SettingFile();
            gameTypeSetting.readSettingFile();
            if (gameTypeSetting.gameType == null)
                gameTypeSetting.gameType = games.get(0);
        } catch (Exception e) {
            Message.printCLI("Loading GameType Setting File --- ERROR");
            throw e;
        }
        Message.printCLI("Loading GameType Setting File --- OK");
    }
    
    private void loadGameSetting () throws Exception {
        try {
            setting = (SettingFile) lib.loadClass(getClass().getClassLoader(), gameTypeSetting.gameType, String.format("%s_SettingFile", lib.changeGTtoPN(gameTypeSetting.gameType).toUpperCase()), null, null);
            setting.readSettingFile();
        } catch (Exception e) {
            Message.printCLI("Loading Game Setting File --- ERROR");
            throw e;
        }
        Message.printCLI("Loading Game Setting File --- OK");
    }
    
    private void loadRoomSetting () throws Exception {
        try {
            roomSetting = new Room_SettingFile();
            roomSetting.readSettingFile();
        } catch (Exception e) {
            Message.printCLI("Loading Room Setting File --- ERROR");
            throw e;
        }
        Message.printCLI("Loading Room Setting File --- OK");
    }
    
    /**
     * closeAll runs before the update starts. An exception from update.run still reaches the
     * caller after the finally block has reloaded, so callers report failure even though the
     * library was reloaded.
     */
    private void updateLibrary () throws Exception {
        lib.closeAll();
        
        Message.printCLI("Start Updating Game Library");
        Update update = new Update(updateURL, null, null);
        // The libraries still in Library/ are loaded again even when the update fails.
        try {
            update.run();
        } finally {
            Message.printCLI("Reload Game Library");
            // loadLibrary must come before loadGameSetting because the setting class is found
            // through the new lib. gameTypeSetting and roomSetting are kept as they are.
            loadLibrary();
            loadGameSetting();
        }
        
        Message.printCLI("Finish Updating Game Library");
    }
    
    /**
     * Requests the game list from ip on port 4500, waiting with a timeout of 3500. The reply is a
     * flat comma-separated list read in groups of three: for example a,1.0,u1,b,2.0,u2 gives
     * (a,1.0,u1) and (b,2.0,u2). A trailing incomplete group is logged and dropped.
     */
    private List<Triple<String, String, String>> getGameList (String ip) throws Warning {
        Server server = null;
        try {
            server = new Server(ip, 4500);
            Packet p = new Packet();
            ArrayList<Triple<String, String, String>> data = new ArrayList<Triple<String, String, String>>();
            
            p.setAction(Action.GetComputerGameProperty);
            server.send(p);
            server.recv(p, 3500);
            
            String[] parts = p.getData().split(",");
            if (parts.length % 3 != 0) {
                Message.printError("getGameList: data length (%d) is not a multiple of 3", parts.length);
            }
            for (int i=0; i+2<parts.length; i+=3) {
                data.add(Triple.of(parts[i], parts[i+1], parts[i+2]));
            }
            
            return data;
        } finally {
            // The connection is closed whether parsing succeeds or throws.
            if (server != null) {
                server.close();
            }
        }
    }
}
