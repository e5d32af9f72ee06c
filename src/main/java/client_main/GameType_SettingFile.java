/*
 * Stores the launcher's game type, theme and language as a properties file at
 * Setting/GameType.config under the program path. The optional combo boxes let a GUI load stored
 * values into its selectors with getInitSetting and save the selections back with setInitSetting.
 * The console launcher uses the no-argument constructor and reads and writes the public fields
 * directly.
 */
package client_main;

import client.Message;
import client.ProgramPath;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComboBox;

import org.apache.commons.lang3.exception.ExceptionUtils;

class GameType_SettingFile {
    private String fileName = String.format("%s%sSetting%sGameType.config", ProgramPath.getProgramPath(), File.separator, File.separator);
    public String gameType;
    public String theme;
    public String language;
    
    private JComboBox<String> GameType_ComboBox;
    private JComboBox<String> Theme_ComboBox;
    private JComboBox<String> Language_ComboBox;
    
    /**
     * With no language selector, language is neither loaded into nor taken from a combo box.
     */
    GameType_SettingFile (JComboBox<String> GameType_ComboBox, JComboBox<String> Theme_ComboBox) {
        this(GameType_ComboBox, Theme_ComboBox, null);
    }
    
    /**
     * The Setting directory is created when missing so that a later write can open the file.
     */
    GameType_SettingFile (JComboBox<String> GameType_ComboBox, JComboBox<String> Theme_ComboBox, JComboBox<String> Language_ComboBox) {
        File dir = new File(fileName).getParentFile();
        if (!dir.exists())
            dir.mkdir();
        this.GameType_ComboBox = GameType_ComboBox;
        this.Theme_ComboBox = Theme_ComboBox;
        this.Language_ComboBox = Language_ComboBox;
    }
    
    GameType_SettingFile () {
        File dir = new File(fileName).getParentFile();
        if (!dir.exists())
            dir.mkdir();
    }
    
    void getInitSetting () throws IOException {
        readSettingFile();
        if (gameType != null && GameType_ComboBox != null)
            GameType_ComboBox.setSelectedItem(gameType);
        if (theme != null && Theme_ComboBox != null)
            Theme_ComboBox.setSelectedItem(theme);
        if (language != null && Language_ComboBox != null)
            Language_ComboBox.setSelectedItem(language);
    }
    
    /**
     * A selector whose selection is null sets its field to null. Nothing is written while gameType
     * is null, because writeSettingFile stores GameType unconditionally.
     */
    void setInitSetting () throws IOException {
        if (GameType_ComboBox != null)
            gameType = (String) GameType_ComboBox.getSelectedItem();
        if (Theme_ComboBox != null)
            theme = (String) Theme_ComboBox.getSelectedItem();
        if (Language_ComboBox != null)
            language = (String) Language_ComboBox.getSelectedItem();
        if (gameType != null)
            writeSettingFile();
    }
    
    void writeSettingFile () throws IOException {
        Properties p = new Properties();
        // gameType must be non-null here, since Properties, as a Hashtable, throws
        // NullPointerException on a null value. Theme and language are simply left out when null.
        p.setProperty("GameType", gameType);
        if (theme != null)
            p.setProperty("Theme", theme);
        if (language != null)
            p.setProperty("Language", language);
        
        try {
            File settingDir = new File(fileName).getParentFile();
            // The directory is checked again in case it disappeared after construction.
            if (!settingDir.exists())
                settingDir.mkdir();
            
            try (FileWriter fw = new FileWriter(fileName)) {
                p.store(fw, "USE FOR GAMETYPE INITIAL SETTING");
            }
        } catch (IOException e) {
            Message.printError("#ERROR: WRITE GAMETYPE SETTING FILE");
            Message.printError("#FileName: %s", fileName);
            Message.printError(ExceptionUtils.getStackTrace(e));
            
            throw e;
        }
    }
    
    /**
     * A missing file sets gameType to null and leaves theme and language as they were. Keys absent
     * from the file read as null, and a read error is logged and rethrown.
     */
    void readSettingFile () throws IOException {
        File f = new File(fileName);
        if (f.exists()) {
            Properties p = new Properties();
            try (FileReader fr = new FileReader(fileName)) {
                p.load(fr);
            } catch (IOException e) {
                Message.printError("#ERROR: READ GAMETYPE SETTING FILE");
                Message.printError("#FileName: %s", fileName);
                Message.printError(ExceptionUtils.getStackTrace(e));
                
                throw e;
            }
            
            gameType = p.getProperty("GameType", null);
            theme = p.getProperty("Theme", null);
            language = p.getProperty("Language", null);
        } else
            gameType = null;
    }
    
    void show () {
        Message.printCLI("GameType: %s", gameType);
    }
    
}
