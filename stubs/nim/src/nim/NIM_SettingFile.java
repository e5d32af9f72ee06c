/*
 * Stand-in game library (Nim): the game's settings, kept in Setting/Nim.config, mirrored to the
 * settings panel in the window and offered as menus in the console.
 */
package nim;

import client.DynActionView;
import client.Message;
import client.Room_SettingFile;
import client.SettingFile;

import io.bretty.console.view.AbstractView;
import io.bretty.console.view.MenuView;
import io.bretty.console.view.ViewConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class NIM_SettingFile extends SettingFile {
    NIM_UI ui;

    public NIM_SettingFile() {
        super();
        this.gametype = GameInfo.getGameName();
        this.fileName = fileDir + File.separator + "Nim.config";
    }

    @Override
    public void readSettingFile() throws IOException {
        Properties p = new Properties();
        if (new File(fileName).exists()) {
            try (FileReader reader = new FileReader(fileName)) {
                p.load(reader);
            }
        }
        account = p.getProperty("Account", "");
        password = p.getProperty("Password", "");
        ip = p.getProperty("IP", "127.0.0.1");
        localServer = Boolean.parseBoolean(p.getProperty("LocalServer", "false"));
        startMode = STARTMODE.valueOf(p.getProperty("StartMode", STARTMODE.OPEN.name()));
        roomType = ROOMTYPE.valueOf(p.getProperty("RoomType", ROOMTYPE.GENERAL.name()));
        searchPath = p.getProperty("SearchPath", "");
        arg = p.getProperty("Arg", "");
        repeatTime = Integer.parseInt(p.getProperty("RepeatTime", "3"));
        openingMode = OPENINGMODE.valueOf(p.getProperty("OpeningMode", OPENINGMODE.SEQUENTIAL.name()));
        timePerOpening = Integer.parseInt(p.getProperty("TimePerOpening", "1"));
    }

    @Override
    public void writeSettingFile() throws IOException {
        Properties p = new Properties();
        p.setProperty("Account", account);
        p.setProperty("Password", password);
        p.setProperty("IP", ip);
        p.setProperty("LocalServer", Boolean.toString(localServer));
        p.setProperty("StartMode", startMode.name());
        p.setProperty("RoomType", roomType.name());
        p.setProperty("SearchPath", searchPath);
        p.setProperty("Arg", arg);
        p.setProperty("RepeatTime", Integer.toString(repeatTime));
        p.setProperty("OpeningMode", openingMode.name());
        p.setProperty("TimePerOpening", Integer.toString(timePerOpening));
        try (FileWriter writer = new FileWriter(fileName)) {
            p.store(writer, "NIM SETTING");
        }
    }

    /** Reads the file and shows it on the panel. */
    @Override
    public void getInitSetting() throws Exception {
        readSettingFile();
        if (ui != null) ui.showSetting(this);
    }

    /** Takes the panel's values and saves them. */
    @Override
    public void setInitSetting() throws Exception {
        if (ui != null) ui.takeSetting(this);
        writeSettingFile();
    }

    @Override
    public List<AbstractView> getMenuItems(Room_SettingFile roomSetting) {
        ViewConfig config = new ViewConfig.Builder().setActionSuccessfulMessage("=== Successful ===").build();
        List<AbstractView> items = getContestMenuItems(roomSetting);
        items.add(0, textItem("Account", () -> account, v -> account = v, config));
        items.add(1, textItem("Password", () -> password, v -> password = v, config));
        items.add(2, textItem("Server IP", () -> ip, v -> ip = v, config));
        items.add(3, choiceItem("Local Server", new Object[] {true, false}, () -> localServer, v -> localServer = (Boolean) v, config));
        items.add(4, choiceItem("Start Mode", STARTMODE.values(), () -> startMode, v -> startMode = (STARTMODE) v, config));
        items.add(5, choiceItem("Room Type", ROOMTYPE.values(), () -> roomType, v -> roomType = (ROOMTYPE) v, config));
        items.add(textItem("Number of Games", () -> String.valueOf(repeatTime), v -> repeatTime = Integer.parseInt(v), config));
        items.add(choiceItem("Opening Mode", OPENINGMODE.values(), () -> openingMode, v -> openingMode = (OPENINGMODE) v, config));
        items.add(textItem("Games per Opening", () -> String.valueOf(timePerOpening), v -> timePerOpening = Integer.parseInt(v), config));
        return items;
    }

    @Override
    public List<AbstractView> getContestMenuItems(Room_SettingFile roomSetting) {
        ViewConfig config = new ViewConfig.Builder().setActionSuccessfulMessage("=== Successful ===").build();
        List<AbstractView> items = new ArrayList<>();
        items.add(textItem("Program Path", () -> searchPath, v -> searchPath = v, config));
        items.add(textItem("Program Arguments", () -> arg, v -> arg = v, config));
        return items;
    }

    private AbstractView textItem(String name, Supplier<Object> get, Consumer<String> set, ViewConfig config) {
        return new DynActionView("", String.format("%s [%s]", name, get.get()), config) {
            @Override
            public void action() {
                Message.printxCLI("%s: ", name);
                String line = readLine();
                try {
                    set.accept(line == null ? "" : line);
                    writeSettingFile();
                } catch (Exception e) {
                    actionFailed();
                    return;
                }
                setNameInParentMenu(String.format("%s [%s]", name, get.get()));
                actionSuccessful();
            }
        };
    }

    private AbstractView choiceItem(String name, Object[] values, Supplier<Object> get, Consumer<Object> set, ViewConfig config) {
        MenuView menu = new MenuView(String.format("*** %s ***", name), String.format("%s [%s]", name, get.get()), config) {
            @Override
            public void onBack() {
                setNameInParentMenu(String.format("%s [%s]", name, get.get()));
            }
        };
        for (Object value : values) {
            menu.addMenuItem(new DynActionView("", String.valueOf(value), config) {
                @Override
                public void action() {
                    set.accept(value);
                    try {
                        writeSettingFile();
                    } catch (IOException e) {
                        actionFailed();
                        return;
                    }
                    actionSuccessful();
                }
            });
        }
        return menu;
    }

    @Override
    public void show() {
        Message.printCLI("Account: %s", account);
        Message.printCLI("Server IP: %s", ip);
        Message.printCLI("Local Server: %s", localServer);
        Message.printCLI("Start Mode: %s", startMode);
        Message.printCLI("Room Type: %s", roomType);
        Message.printCLI("Program Path: %s", searchPath);
        Message.printCLI("Program Arguments: %s", arg);
        Message.printCLI("Number of Games: %d", repeatTime);
        Message.printCLI("Opening Mode: %s", openingMode);
        Message.printCLI("Games per Opening: %d", timePerOpening);
    }

    /** One line of standard input, read byte by byte so nothing past it is taken; null at its end. */
    static String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = System.in.read()) != -1 && b != '\n')
                if (b != '\r') line.write(b);
            if (b == -1 && line.size() == 0) return null;
        } catch (IOException e) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }
}
