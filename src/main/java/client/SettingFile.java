/*
 * Holds the settings fields shared by every setting type and declares the operations each concrete
 * type implements. These are reading and writing its file, getting and setting initial values,
 * building console menu views from a room setting, and showing itself. Constructing any subclass
 * makes sure a Setting directory exists under the path returned by ProgramPath.getProgramPath().
 * It records that directory in fileDir for subclasses to locate their files.
 */
package client;

import io.bretty.console.view.AbstractView;

import java.io.File;
import java.util.List;

public abstract class SettingFile {
/*===================================================
**                    enum
**=================================================*/
    public enum STARTMODE {
        OPEN,
        ENTER,
    }
    public enum ROOMTYPE {
        GENERAL,
        CONTEST,
        OPENING,
    }
    public enum OPENINGMODE {
        SEQUENTIAL,
        RANDOM,
    }

/*===================================================
**               Public Variables
**=================================================*/
    public String gametype;
    public String fileName;
    public String account;
    public String password;
    public STARTMODE startMode;
    public String ip;
    public boolean localServer;
    public ROOMTYPE roomType;
    public String searchPath;
    public String arg;
    public int repeatTime;
    public OPENINGMODE openingMode;
    public int timePerOpening;

/*===================================================
**               Protected Variables
**=================================================*/
    protected String fileDir;

/*===================================================
**                  Constructor
**=================================================*/
    public SettingFile() {
        // Example: with a program path of /opt/app and separator /, fileDir becomes
        // /opt/app/Setting; the separator is always inserted, so a program path ending in one
        // gives a doubled separator.
        this.fileDir = String.format("%s%sSetting", ProgramPath.getProgramPath(), File.separator);

        File dir = new File(this.fileDir);
        if (!dir.exists()) {
            // mkdir creates only the last directory, not missing parents, and its boolean result
            // is not checked.
            dir.mkdir();
        }
    }

/*===================================================
**                   Write Files
**=================================================*/
    public abstract void writeSettingFile() throws Exception;

/*===================================================
**                   Read Files
**=================================================*/
    public abstract void readSettingFile() throws Exception;
    public abstract void getInitSetting() throws Exception;
    public abstract void setInitSetting() throws Exception;

    public abstract List<AbstractView> getMenuItems(Room_SettingFile roomSetting);
    public abstract List<AbstractView> getContestMenuItems(Room_SettingFile roomSetting);

/*===================================================
**                     Show
**=================================================*/
    public abstract void show();
}
