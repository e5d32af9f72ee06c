/*
 * Keeps the room settings in memory, loads them from a Java properties file named Room.config in a
 * Setting folder under the program path, saves them back, and shows them either on Swing widgets
 * or in console menus. In GUI mode the constructor stores the widgets; getInitSetting then reads
 * the file and sets the widgets, and setInitSetting copies the widgets back into the fields and
 * writes the file. In CLI mode the no-argument constructor is used, readSettingFile limits the
 * board open type to REMOTE or CLOSE, and show and getMenuItems display the fields and change them
 * one at a time, rewriting the whole file after each change. The public fields are the state
 * shared by all these paths, and readSettingFile assigns every one of them, so it must run before
 * any writer or display method.
 */
package client;

import io.bretty.console.view.AbstractView;
import io.bretty.console.view.MenuView;
import io.bretty.console.view.ViewConfig;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class Room_SettingFile {
    /**
     * Full path of Room.config, built by both constructors from the program path; every read and
     * write goes through this one path.
     */
    private String fileName = "";
    /**
     * True only after the no-argument constructor. readSettingFile uses it to restrict the board
     * open type, and in this mode every widget field stays null, so getInitSetting and
     * setInitSetting need the GUI constructor.
     */
    private boolean isCLI;
    // data
    public BoardOpenType boardOpenType;
    public ScrollAuto scrollAuto;
    /**
     * Colors are written to the file as the signed int from getRGB, which includes an opaque alpha
     * byte; for example 0x1e1e1e is stored as -14803426, and new Color(int) reads it back ignoring
     * that top byte.
     */
    public Color debugBGColor;
    public Color debugFontColor;
    public int debugFontSize;
    /**
     * Only 0, 3, 5 and 10 have buttons or menu entries, but readSettingFile accepts any integer
     * from the file, and such a value is kept as is.
     */
    public int repeatGameDelay;
    public TimeCountDown timeCountDown;
    public CleanLastDebug cleanLastDebug;
    public FinishGameCloseHTML finishGameCloseHTML;
    public ContestAutoReady contestAutoReady;
    /**
     * These four ints default to -1 when the key is absent. Like splitWeight, they are read and
     * written here, but no widget or menu item changes them, so they pass from file to file
     * unchanged.
     */
    public int popWindowLocaleX;
    public int popWindowLocaleY;
    public int popWindowWidth;
    public int popWindowHeight;
    public double splitWeight;
    public BoardDisconnectAutoRestart boardDisconnectAutoRestart;
    public BoardFileOutput boardFileOutput;
    public CommandLogOutput commandLogOutput;
    public RoomStatisticOutput roomStatisticOutput;
    // enum type
    public enum BoardOpenType {BROWSER, REMOTE, CLOSE}

    /**
     * Each enum is stored in the file by its constant name, and valueOf on read is case sensitive,
     * so an entry such as yes instead of YES counts as invalid and sends readSettingFile to its
     * defaults.
     */
    public enum ScrollAuto {AUTO, NO}

    public enum TimeCountDown {YES, NO}

    public enum CleanLastDebug {YES, NO}

    public enum FinishGameCloseHTML {YES, NO}

    public enum ContestAutoReady {YES, NO}

    public enum BoardDisconnectAutoRestart {YES, NO}

    public enum BoardFileOutput {YES, NO}

    public enum CommandLogOutput {YES, NO}

    public enum RoomStatisticOutput {YES, NO}

    // show object
    private JRadioButton BoardOpenType_1;
    /**
     * The widgets are passed in, not created here. The suffix marks the option: _1 is the first
     * choice (BROWSER, AUTO or YES), _2 the second and _3 the third; the RepeatGameDelay buttons
     * _0 to _3 stand for delays 0, 3, 5 and 10.
     */
    private JRadioButton BoardOpenType_2;
    private JRadioButton BoardOpenType_3;
    private JRadioButton ScrollAuto_1;
    private JRadioButton ScrollAuto_2;
    /**
     * Colors are held as the background of these panels. The font size is held three ways: as the
     * label's font size, as the slider value and as the number label's text. setInitSetting reads
     * the size back from the number label's text only.
     */
    private JPanel DebugBGColor_Display;
    private JPanel DebugFontColor_Display;
    private JLabel DebugFontSize_Display;
    private JSlider DebugFontSize_Slider;
    private JLabel DebugFontSize_Num;
    private JRadioButton RepeatGameDelay_0;
    private JRadioButton RepeatGameDelay_1;
    private JRadioButton RepeatGameDelay_2;
    private JRadioButton RepeatGameDelay_3;
    private JRadioButton TimeCountDown_1;
    private JRadioButton TimeCountDown_2;
    private JRadioButton CleanLastDebug_1;
    private JRadioButton CleanLastDebug_2;
    private JRadioButton FinishGameCloseHTML_1;
    private JRadioButton FinishGameCloseHTML_2;
    private JRadioButton ContestAutoReady_1;
    private JRadioButton ContestAutoReady_2;
    private JRadioButton BoardDisconnectAutoRestart_1;
    private JRadioButton BoardDisconnectAutoRestart_2;
    private JRadioButton BoardFileOutput_1;
    private JRadioButton BoardFileOutput_2;
    private JRadioButton CommandLogOutput_1;
    private JRadioButton CommandLogOutput_2;
    private JRadioButton RoomStatisticOutput_1;
    private JRadioButton RoomStatisticOutput_2;

    // construct for GUI
    public Room_SettingFile(JRadioButton BoardOpenType_1, JRadioButton BoardOpenType_2, JRadioButton BoardOpenType_3
            , JRadioButton ScrollAuto_1, JRadioButton ScrollAuto_2
            , JPanel DebugBGColor_Display, JPanel DebugFontColor_Display
            , JLabel DebugFontSize_Display, JSlider DebugFontSize_Slider, JLabel DebugFontSize_Num
            , JRadioButton RepeatGameDelay_0, JRadioButton RepeatGameDelay_1, JRadioButton RepeatGameDelay_2
            , JRadioButton RepeatGameDelay_3, JRadioButton TimeCountDown_1, JRadioButton TimeCountDown_2
            , JRadioButton CleanLastDebug_1, JRadioButton CleanLastDebug_2
            , JRadioButton FinishGameCloseHTML_1, JRadioButton FinishGameCloseHTML_2
            , JRadioButton ContestAutoReady_1, JRadioButton ContestAutoReady_2
            , JRadioButton BoardDisconnectAutoRestart_1, JRadioButton BoardDisconnectAutoRestart_2
            , JRadioButton BoardFileOutput_1, JRadioButton BoardFileOutput_2
            , JRadioButton CommandLogOutput_1, JRadioButton CommandLogOutput_2
            , JRadioButton RoomStatisticOutput_1, JRadioButton RoomStatisticOutput_2) {
        // locate the room setting file and make sure its folder exists
        this.fileName = String.format("%s%sSetting%sRoom.config", ProgramPath.getProgramPath()
                , File.separator, File.separator);
        // mkdir creates only the Setting folder itself and not any missing parents, and its result
        // is not checked; if the folder cannot be made, the failure shows up later as an
        // IOException from writeSettingFile.
        File dir = new File(fileName).getParentFile();
        if (!dir.exists()) dir.mkdir();
        // GUI mode puts no limit on the board open type, because all three choices have buttons.
        this.isCLI = false;
        // Widgets are stored without null checks; the first null one would fail only when
        // getInitSetting or setInitSetting touches it.
        this.BoardOpenType_1 = BoardOpenType_1;
        this.BoardOpenType_2 = BoardOpenType_2;
        this.BoardOpenType_3 = BoardOpenType_3;
        this.ScrollAuto_1 = ScrollAuto_1;
        this.ScrollAuto_2 = ScrollAuto_2;
        this.DebugBGColor_Display = DebugBGColor_Display;
        this.DebugFontColor_Display = DebugFontColor_Display;
        this.DebugFontSize_Display = DebugFontSize_Display;
        this.DebugFontSize_Slider = DebugFontSize_Slider;
        this.DebugFontSize_Num = DebugFontSize_Num;
        this.RepeatGameDelay_0 = RepeatGameDelay_0;
        this.RepeatGameDelay_1 = RepeatGameDelay_1;
        this.RepeatGameDelay_2 = RepeatGameDelay_2;
        this.RepeatGameDelay_3 = RepeatGameDelay_3;
        this.TimeCountDown_1 = TimeCountDown_1;
        this.TimeCountDown_2 = TimeCountDown_2;
        this.CleanLastDebug_1 = CleanLastDebug_1;
        this.CleanLastDebug_2 = CleanLastDebug_2;
        this.FinishGameCloseHTML_1 = FinishGameCloseHTML_1;
        this.FinishGameCloseHTML_2 = FinishGameCloseHTML_2;
        this.ContestAutoReady_1 = ContestAutoReady_1;
        this.ContestAutoReady_2 = ContestAutoReady_2;
        this.BoardDisconnectAutoRestart_1 = BoardDisconnectAutoRestart_1;
        this.BoardDisconnectAutoRestart_2 = BoardDisconnectAutoRestart_2;
        this.BoardFileOutput_1 = BoardFileOutput_1;
        this.BoardFileOutput_2 = BoardFileOutput_2;
        this.CommandLogOutput_1 = CommandLogOutput_1;
        this.CommandLogOutput_2 = CommandLogOutput_2;
        this.RoomStatisticOutput_1 = RoomStatisticOutput_1;
        this.RoomStatisticOutput_2 = RoomStatisticOutput_2;
    }

    // construct for CLI
    public Room_SettingFile() throws IOException {
        // locate the room setting file and make sure its folder exists
        this.fileName = String.format("%s%sSetting%sRoom.config", ProgramPath.getProgramPath()
                , File.separator, File.separator);
        File dir = new File(fileName).getParentFile();
        if (!dir.exists()) dir.mkdir();
        // CLI mode leaves every widget field null and every data field unset until readSettingFile
        // runs.
        this.isCLI = true;
    }

    // read settings from file, falling back to defaults when missing or invalid
    public void readSettingFile() throws IOException {
        // There are three outcomes. If there is no file, every field gets its default. If every
        // key parses, the file values are used and absent keys take their defaults. If any single
        // key fails to parse, every field is reset to the defaults, including fields already read.
        File f = new File(fileName);
        if (f.exists()) {
            Properties p = new Properties();
            try {
                // The reader is closed by try-with-resources before any parsing starts. An I/O
                // error is printed with the path and stack trace and then rethrown, and in that
                // case no field is assigned.
                try (FileReader reader = new FileReader(fileName)) {
                    p.load(reader);
                }
            } catch (IOException e) {
                Message.printError("#ERROR: READ ROOM SETTING FILE");
                Message.printError("#FileName: %s", fileName);
                Message.printError(ExceptionUtils.getStackTrace(e));
                throw e;
            }
            try {
                // Each getProperty default repeats the value used in the two fallback blocks
                // below, so an absent key and a broken file give the same result. Changing a
                // default means changing it in all three places.
                this.boardOpenType = BoardOpenType.valueOf(p.getProperty("BoardOpenType", BoardOpenType.BROWSER.name()));
                this.scrollAuto = ScrollAuto.valueOf(p.getProperty("ScrollAuto", ScrollAuto.AUTO.name()));
                // The color default is built as getRGB text so that one parse path covers both
                // cases. For example, the default string is -14803426, which parses to an int
                // whose low 24 bits are 0x1e1e1e.
                this.debugBGColor = new Color(Integer.parseInt(p.getProperty("DebugBGColor"
                        , Integer.toString(new Color(0x1e1e1e).getRGB()))));
                this.debugFontColor = new Color(Integer.parseInt(p.getProperty("DebugFontColor"
                        , Integer.toString(new Color(0xd4d4d4).getRGB()))));
                // Sizes and delays are not range-checked. Any integer string is accepted, while
                // text such as 16.5 throws NumberFormatException into the catch below.
                this.debugFontSize = Integer.parseInt(p.getProperty("DebugFontSize", "16"));
                this.repeatGameDelay = Integer.parseInt(p.getProperty("RepeatGameDelay", "5"));
                this.timeCountDown = TimeCountDown.valueOf(p.getProperty("TimeCountDown", TimeCountDown.YES.name()));
                this.cleanLastDebug = CleanLastDebug.valueOf(p.getProperty("CleanLastDebug", CleanLastDebug.NO.name()));
                this.popWindowLocaleX = Integer.parseInt(p.getProperty("PopWindowLocaleX", "-1"));
                this.popWindowLocaleY = Integer.parseInt(p.getProperty("PopWindowLocaleY", "-1"));
                this.popWindowWidth = Integer.parseInt(p.getProperty("PopWindowWidth", "-1"));
                this.popWindowHeight = Integer.parseInt(p.getProperty("PopWindowHeight", "-1"));
                // SplitWeight accepts any text Double.parseDouble understands, such as 0.5 or
                // 1e-1.
                this.splitWeight = Double.parseDouble(p.getProperty("SplitWeight", "0.65"));
                this.finishGameCloseHTML = FinishGameCloseHTML.valueOf(p.getProperty("FinishGameCloseHTML", FinishGameCloseHTML.NO.name()));
                this.contestAutoReady = ContestAutoReady.valueOf(p.getProperty("ContestAutoReady", ContestAutoReady.YES.name()));
                this.boardDisconnectAutoRestart = BoardDisconnectAutoRestart.valueOf(p.getProperty("BoardDisconnectAutoRestart", BoardDisconnectAutoRestart.NO.name()));
                this.boardFileOutput = BoardFileOutput.valueOf(p.getProperty("BoardFileOutput", BoardFileOutput.YES.name()));
                this.commandLogOutput = CommandLogOutput.valueOf(p.getProperty("CommandLogOutput", CommandLogOutput.YES.name()));
                this.roomStatisticOutput = RoomStatisticOutput.valueOf(p.getProperty("RoomStatisticOutput", RoomStatisticOutput.YES.name()));
            } catch (Exception e) {
                // This catch receives IllegalArgumentException from valueOf for an unknown
                // constant name, and NumberFormatException, a subclass of it, from the number
                // parsers. All fields are reset, so one bad entry discards every good one.
                this.boardOpenType = BoardOpenType.BROWSER;
                this.scrollAuto = ScrollAuto.AUTO;
                this.debugBGColor = new Color(0x1e1e1e);
                this.debugFontColor = new Color(0xd4d4d4);
                this.debugFontSize = 16;
                this.repeatGameDelay = 5;
                this.timeCountDown = TimeCountDown.YES;
                this.cleanLastDebug = CleanLastDebug.NO;
                this.popWindowLocaleX = -1;
                this.popWindowLocaleY = -1;
                this.popWindowWidth = -1;
                this.popWindowHeight = -1;
                this.splitWeight = 0.65;
                this.finishGameCloseHTML = FinishGameCloseHTML.NO;
                this.contestAutoReady = ContestAutoReady.YES;
                this.boardDisconnectAutoRestart = BoardDisconnectAutoRestart.NO;
                this.boardFileOutput = BoardFileOutput.YES;
                this.commandLogOutput = CommandLogOutput.YES;
                this.roomStatisticOutput = RoomStatisticOutput.YES;
            }
        } else {
            // With no file, the same defaults apply as above. The file is not created here; it
            // first appears on a later write.
            this.boardOpenType = BoardOpenType.BROWSER;
            this.scrollAuto = ScrollAuto.AUTO;
            this.debugBGColor = new Color(0x1e1e1e);
            this.debugFontColor = new Color(0xd4d4d4);
            this.debugFontSize = 16;
            this.repeatGameDelay = 5;
            this.timeCountDown = TimeCountDown.YES;
            this.cleanLastDebug = CleanLastDebug.NO;
            this.popWindowLocaleX = -1;
            this.popWindowLocaleY = -1;
            this.popWindowWidth = -1;
            this.popWindowHeight = -1;
            this.splitWeight = 0.65;
            this.finishGameCloseHTML = FinishGameCloseHTML.NO;
            this.contestAutoReady = ContestAutoReady.YES;
            this.boardDisconnectAutoRestart = BoardDisconnectAutoRestart.NO;
            this.boardFileOutput = BoardFileOutput.YES;
            this.commandLogOutput = CommandLogOutput.YES;
            this.roomStatisticOutput = RoomStatisticOutput.YES;
        }
        // CLI mode accepts only REMOTE or CLOSE, because the console menu offers no BROWSER
        // entry. Any other value, read from the file or the BROWSER default of a missing or
        // broken file, is turned into CLOSE here.
        if (this.isCLI && this.boardOpenType != BoardOpenType.REMOTE && this.boardOpenType != BoardOpenType.CLOSE)
            this.boardOpenType = BoardOpenType.CLOSE;
    }

    // write new setting to file
    public void writeSettingFile() throws IOException {
        // Every enum and color field is dereferenced here, so readSettingFile must have assigned
        // them first; otherwise a NullPointerException is thrown before anything is written.
        Properties p = new Properties();
        // The keys must match the names read in readSettingFile one for one; a key spelled
        // differently here would be read back as its default.
        p.setProperty("BoardOpenType", this.boardOpenType.name());
        p.setProperty("ScrollAuto", this.scrollAuto.name());
        p.setProperty("DebugBGColor", Integer.toString(this.debugBGColor.getRGB()));
        p.setProperty("DebugFontColor", Integer.toString(this.debugFontColor.getRGB()));
        p.setProperty("DebugFontSize", Integer.toString(this.debugFontSize));
        p.setProperty("RepeatGameDelay", Integer.toString(this.repeatGameDelay));
        p.setProperty("TimeCountDown", this.timeCountDown.name());
        p.setProperty("CleanLastDebug", this.cleanLastDebug.name());
        p.setProperty("PopWindowLocaleX", Integer.toString(this.popWindowLocaleX));
        p.setProperty("PopWindowLocaleY", Integer.toString(this.popWindowLocaleY));
        p.setProperty("PopWindowWidth", Integer.toString(this.popWindowWidth));
        p.setProperty("PopWindowHeight", Integer.toString(this.popWindowHeight));
        p.setProperty("SplitWeight", Double.toString(this.splitWeight));
        p.setProperty("FinishGameCloseHTML", this.finishGameCloseHTML.name());
        p.setProperty("ContestAutoReady", this.contestAutoReady.name());
        p.setProperty("BoardDisconnectAutoRestart", this.boardDisconnectAutoRestart.name());
        p.setProperty("BoardFileOutput", this.boardFileOutput.name());
        p.setProperty("CommandLogOutput", this.commandLogOutput.name());
        p.setProperty("RoomStatisticOutput", this.roomStatisticOutput.name());
        try {
            // FileWriter truncates the old file, so the full set is rewritten each time.
            // Properties.store writes the header comment and a timestamp comment line before the
            // entries, and the entries come in hash order rather than sorted.
            try (FileWriter writer = new FileWriter(this.fileName)) {
                p.store(writer, "USE FOR ROOM INITIAL SETTING");
            }
        } catch (IOException e) {
            // Failures are printed with the path and rethrown. Callers of setInitSetting therefore
            // receive the exception, while the menu actions below catch it themselves.
            Message.printError("#ERROR: WRITE ROOM SETTING FILE");
            Message.printError("#FileName: %s", fileName);
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw e;
        }
    }

    // show screen object from setting file
    public void getInitSetting() throws IOException {
        // The file is read first, so any unsaved changes to the fields are replaced by the stored
        // values, or by the defaults when the file is absent or broken.
        readSettingFile();
        switch (this.boardOpenType) {
            case BROWSER:
                BoardOpenType_1.setSelected(true);
                BoardOpenType_2.setSelected(false);
                BoardOpenType_3.setSelected(false);
                break;
            case REMOTE:
                BoardOpenType_1.setSelected(false);
                BoardOpenType_2.setSelected(true);
                BoardOpenType_3.setSelected(false);
                break;
            case CLOSE:
                BoardOpenType_1.setSelected(false);
                BoardOpenType_2.setSelected(false);
                BoardOpenType_3.setSelected(true);
                break;
            // The default branches of the enum switches are never reached, because readSettingFile
            // always assigns one of each enum's constants.
            default:
                break;
        }
        switch (this.scrollAuto) {
            case AUTO:
                ScrollAuto_1.setSelected(true);
                ScrollAuto_2.setSelected(false);
                break;
            case NO:
                ScrollAuto_1.setSelected(false);
                ScrollAuto_2.setSelected(true);
                break;
            default:
                break;
        }
        DebugBGColor_Display.setBackground(this.debugBGColor);
        DebugFontColor_Display.setBackground(this.debugFontColor);
        // The cast to float selects deriveFont(float size) rather than deriveFont(int style), so a
        // value of 16 gives the label's current font at 16 points and keeps its family and style.
        DebugFontSize_Display.setFont(DebugFontSize_Display.getFont().deriveFont((float) this.debugFontSize));
        DebugFontSize_Slider.setValue(this.debugFontSize);
        DebugFontSize_Num.setText(Integer.toString(this.debugFontSize));
        // Only 0, 3, 5 and 10 map to buttons. Any other delay from the file leaves the group as it
        // was, and a later setInitSetting reads back whichever button is selected, or 10 if none
        // of the first three is.
        switch (this.repeatGameDelay) {
            case 0:
                RepeatGameDelay_0.setSelected(true);
                RepeatGameDelay_1.setSelected(false);
                RepeatGameDelay_2.setSelected(false);
                RepeatGameDelay_3.setSelected(false);
                break;
            case 3:
                RepeatGameDelay_0.setSelected(false);
                RepeatGameDelay_1.setSelected(true);
                RepeatGameDelay_2.setSelected(false);
                RepeatGameDelay_3.setSelected(false);
                break;
            case 5:
                RepeatGameDelay_0.setSelected(false);
                RepeatGameDelay_1.setSelected(false);
                RepeatGameDelay_2.setSelected(true);
                RepeatGameDelay_3.setSelected(false);
                break;
            case 10:
                RepeatGameDelay_0.setSelected(false);
                RepeatGameDelay_1.setSelected(false);
                RepeatGameDelay_2.setSelected(false);
                RepeatGameDelay_3.setSelected(true);
                break;
            default:
                break;
        }
        switch (this.timeCountDown) {
            case YES:
                TimeCountDown_1.setSelected(true);
                TimeCountDown_2.setSelected(false);
                break;
            case NO:
                TimeCountDown_1.setSelected(false);
                TimeCountDown_2.setSelected(true);
                break;
            default:
                break;
        }
        switch (this.cleanLastDebug) {
            case YES:
                CleanLastDebug_1.setSelected(true);
                CleanLastDebug_2.setSelected(false);
                break;
            case NO:
                CleanLastDebug_1.setSelected(false);
                CleanLastDebug_2.setSelected(true);
                break;
            default:
                break;
        }
        switch (this.finishGameCloseHTML) {
            case YES:
                FinishGameCloseHTML_1.setSelected(true);
                FinishGameCloseHTML_2.setSelected(false);
                break;
            case NO:
                FinishGameCloseHTML_1.setSelected(false);
                FinishGameCloseHTML_2.setSelected(true);
                break;
            default:
                break;
        }
        switch (this.contestAutoReady) {
            case YES:
                ContestAutoReady_1.setSelected(true);
                ContestAutoReady_2.setSelected(false);
                break;
            case NO:
                ContestAutoReady_1.setSelected(false);
                ContestAutoReady_2.setSelected(true);
                break;
            default:
                break;
        }
        switch (this.boardDisconnectAutoRestart) {
            case YES:
                BoardDisconnectAutoRestart_1.setSelected(true);
                BoardDisconnectAutoRestart_2.setSelected(false);
                break;
            case NO:
                BoardDisconnectAutoRestart_1.setSelected(false);
                BoardDisconnectAutoRestart_2.setSelected(true);
                break;
            default:
                break;
        }
        switch (this.boardFileOutput) {
            case YES:
                BoardFileOutput_1.setSelected(true);
                BoardFileOutput_2.setSelected(false);
                break;
            case NO:
                BoardFileOutput_1.setSelected(false);
                BoardFileOutput_2.setSelected(true);
                break;
            default:
                break;
        }
        switch (this.commandLogOutput) {
            case YES:
                CommandLogOutput_1.setSelected(true);
                CommandLogOutput_2.setSelected(false);
                break;
            case NO:
                CommandLogOutput_1.setSelected(false);
                CommandLogOutput_2.setSelected(true);
                break;
            default:
                break;
        }
        switch (this.roomStatisticOutput) {
            case YES:
                RoomStatisticOutput_1.setSelected(true);
                RoomStatisticOutput_2.setSelected(false);
                break;
            case NO:
                RoomStatisticOutput_1.setSelected(false);
                RoomStatisticOutput_2.setSelected(true);
                break;
            default:
                break;
        }
    }

    // take the settings from the screen objects and save them to file
    public void setInitSetting() throws IOException {
        // If none of the three buttons is selected, the field keeps its current value. In the
        // two-button groups below, by contrast, anything other than the first button being
        // selected gives the second value.
        if (BoardOpenType_1.isSelected()) {
            this.boardOpenType = BoardOpenType.BROWSER;
        } else if (BoardOpenType_2.isSelected()) {
            this.boardOpenType = BoardOpenType.REMOTE;
        } else if (BoardOpenType_3.isSelected()) {
            this.boardOpenType = BoardOpenType.CLOSE;
        }
        if (ScrollAuto_1.isSelected()) {
            this.scrollAuto = ScrollAuto.AUTO;
        } else {
            this.scrollAuto = ScrollAuto.NO;
        }
        // The colors are taken as they are now from the panel backgrounds, so any change made to
        // those panels after getInitSetting is what gets saved.
        this.debugBGColor = DebugBGColor_Display.getBackground();
        this.debugFontColor = DebugFontColor_Display.getBackground();
        // The size is parsed from the number label's text, not from the slider, so that text must
        // be a plain integer such as 16; otherwise NumberFormatException is thrown and the file is
        // not written.
        this.debugFontSize = Integer.parseInt(DebugFontSize_Num.getText());
        if (RepeatGameDelay_0.isSelected()) {
            this.repeatGameDelay = 0;
        } else if (RepeatGameDelay_1.isSelected()) {
            this.repeatGameDelay = 3;
        } else if (RepeatGameDelay_2.isSelected()) {
            this.repeatGameDelay = 5;
        } else {
            this.repeatGameDelay = 10;
        }
        if (TimeCountDown_1.isSelected()) {
            this.timeCountDown = TimeCountDown.YES;
        } else {
            this.timeCountDown = TimeCountDown.NO;
        }
        if (CleanLastDebug_1.isSelected()) {
            this.cleanLastDebug = CleanLastDebug.YES;
        } else {
            this.cleanLastDebug = CleanLastDebug.NO;
        }
        if (FinishGameCloseHTML_1.isSelected()) {
            this.finishGameCloseHTML = FinishGameCloseHTML.YES;
        } else {
            this.finishGameCloseHTML = FinishGameCloseHTML.NO;
        }
        if (ContestAutoReady_1.isSelected()) {
            this.contestAutoReady = ContestAutoReady.YES;
        } else {
            this.contestAutoReady = ContestAutoReady.NO;
        }
        if (BoardDisconnectAutoRestart_1.isSelected()) {
            this.boardDisconnectAutoRestart = BoardDisconnectAutoRestart.YES;
        } else {
            this.boardDisconnectAutoRestart = BoardDisconnectAutoRestart.NO;
        }
        if (BoardFileOutput_1.isSelected()) {
            this.boardFileOutput = BoardFileOutput.YES;
        } else {
            this.boardFileOutput = BoardFileOutput.NO;
        }
        if (CommandLogOutput_1.isSelected()) {
            this.commandLogOutput = CommandLogOutput.YES;
        } else {
            this.commandLogOutput = CommandLogOutput.NO;
        }
        if (RoomStatisticOutput_1.isSelected()) {
            this.roomStatisticOutput = RoomStatisticOutput.YES;
        } else {
            this.roomStatisticOutput = RoomStatisticOutput.NO;
        }
        // The file is written only after all widgets have been read. The window values and
        // splitWeight are saved exactly as readSettingFile last loaded them.
        writeSettingFile();
    }

    // for CLI
    public void show() {
        // Prints six settings, each enum by its constant name and the delay as a plain number; the
        // fields must already be loaded, or the name calls throw NullPointerException.
        Message.printCLI("Board Open Type: %s", this.boardOpenType.name());
        Message.printCLI("Repeat Game Delay: %d", this.repeatGameDelay);
        Message.printCLI("Contest Auto Start: %s", this.contestAutoReady.name());
        Message.printCLI("Board File Output: %s", this.boardFileOutput.name());
        Message.printCLI("Command Log Output: %s", this.commandLogOutput.name());
        Message.printCLI("Room Statistic Output: %s", this.roomStatisticOutput.name());
    }

    /**
     * Builds seven submenus, one per setting the console can change, each titled with the value
     * current at build time. Each choice sets one field and rewrites the whole file at once.
     * readSettingFile must run first, because the titles read the fields while the menus are
     * built.
     */
    public List<AbstractView> getMenuItems() {
        List<AbstractView> items = new ArrayList<>();
        // One config object is shared by every view, so every action reports the same success
        // message.
        ViewConfig viewConfig = new ViewConfig.Builder().setActionSuccessfulMessage("=== Successful ===").build();
        // Titles show the value with only its first letter in capitals: REMOTE is lowercased to
        // remote, then capitalize turns it into Remote.
        MenuView board_open_type_view = new MenuView("*** Board Open Type ***", String.format("Board Open Type [%s]", StringUtils.capitalize(this.boardOpenType.name().toLowerCase())), viewConfig) {
            @Override
            public void onBack() {
                // When this view returns to its parent, the entry name is rebuilt from the field
                // as it is now, so the parent menu shows the choice just made instead of the value
                // the title had at build time.
                setNameInParentMenu(String.format("Board Open Type [%s]", StringUtils.capitalize(boardOpenType.name().toLowerCase())));
            }
        };
        items.add(board_open_type_view);
        // Only REMOTE and CLOSE are offered, matching the CLI limit in readSettingFile, so BROWSER
        // cannot be chosen from the console.
        board_open_type_view.addMenuItem(new DynActionView("", StringUtils.capitalize(BoardOpenType.REMOTE.name().toLowerCase()), viewConfig) {
            @Override
            public void action() {
                boardOpenType = BoardOpenType.REMOTE;
                // A write error is printed here and not rethrown. The new value stays in memory
                // either way, and actionSuccessful is still called afterwards.
                try {
                    writeSettingFile();
                } catch (IOException e) {
                    Message.printError(ExceptionUtils.getStackTrace(e));
                }
                actionSuccessful();
            }
        });
        // This item is labelled with the literal text Close rather than built from the enum name,
        // though it yields the same text as the REMOTE item's method would.
        board_open_type_view.addMenuItem(new DynActionView("", "Close", viewConfig) {
            @Override
            public void action() {
                boardOpenType = BoardOpenType.CLOSE;
                try {
                    writeSettingFile();
                } catch (IOException e) {
                    Message.printError(ExceptionUtils.getStackTrace(e));
                }
                actionSuccessful();
            }
        });
        MenuView repeat_game_delay_view = new MenuView("*** Repeat Game Delay ***", String.format("Repeat Game Delay [%s]", String.valueOf(repeatGameDelay)), viewConfig) {
            @Override
            public void onBack() {
                setNameInParentMenu(String.format("Repeat Game Delay [%s]", String.valueOf(repeatGameDelay)));
            }
        };
        items.add(repeat_game_delay_view);
        // These are the same four delays as the GUI buttons. Each anonymous item captures its own
        // loop value; for example, the third item sets repeatGameDelay to 5.
        int[] delay_list = new int[]{0, 3, 5, 10};
        for (int delay : delay_list) {
            repeat_game_delay_view.addMenuItem(new DynActionView("", String.valueOf(delay), viewConfig) {
                @Override
                public void action() {
                    repeatGameDelay = delay;
                    try {
                        writeSettingFile();
                    } catch (IOException e) {
                        Message.printError(ExceptionUtils.getStackTrace(e));
                    }
                    actionSuccessful();
                }
            });
        }
        MenuView contest_auto_ready_view = new MenuView("*** Contest Auto Start ***", String.format("Contest Auto Start [%s]", StringUtils.capitalize(contestAutoReady.name().toLowerCase())), viewConfig) {
            @Override
            public void onBack() {
                setNameInParentMenu(String.format("Contest Auto Start [%s]", StringUtils.capitalize(contestAutoReady.name().toLowerCase())));
            }
        };
        items.add(contest_auto_ready_view);
        // Items follow the enum's declaration order, so YES is listed before NO, and any constant
        // added to the enum gets a menu item with no other change here.
        for (ContestAutoReady type : ContestAutoReady.values()) {
            contest_auto_ready_view.addMenuItem(new DynActionView("", StringUtils.capitalize(type.name().toLowerCase()), viewConfig) {
                @Override
                public void action() {
                    contestAutoReady = type;
                    try {
                        writeSettingFile();
                    } catch (IOException e) {
                        Message.printError(ExceptionUtils.getStackTrace(e));
                    }
                    actionSuccessful();
                }
            });
        }
        MenuView board_disconnect_auto_restart_view = new MenuView("*** Board Disconnect Auto Restart ***", String.format("Board Disconnect Auto Restart [%s]", StringUtils.capitalize(boardDisconnectAutoRestart.name().toLowerCase())), viewConfig) {
            @Override
            public void onBack() {
                setNameInParentMenu(String.format("Board Disconnect Auto Restart [%s]", StringUtils.capitalize(boardDisconnectAutoRestart.name().toLowerCase())));
            }
        };
        items.add(board_disconnect_auto_restart_view);
        // Built the same way as the contest menu: one item per constant, each writing the file at
        // once and printing rather than rethrowing a write error.
        for (BoardDisconnectAutoRestart type : BoardDisconnectAutoRestart.values()) {
            board_disconnect_auto_restart_view.addMenuItem(new DynActionView("", StringUtils.capitalize(type.name().toLowerCase()), viewConfig) {
                @Override
                public void action() {
                    boardDisconnectAutoRestart = type;
                    try {
                        writeSettingFile();
                    } catch (IOException e) {
                        Message.printError(ExceptionUtils.getStackTrace(e));
                    }
                    actionSuccessful();
                }
            });
        }
        MenuView board_file_output_view = new MenuView("*** Board File Output ***", String.format("Board File Output [%s]", StringUtils.capitalize(boardFileOutput.name().toLowerCase())), viewConfig) {
            @Override
            public void onBack() {
                setNameInParentMenu(String.format("Board File Output [%s]", StringUtils.capitalize(boardFileOutput.name().toLowerCase())));
            }
        };
        items.add(board_file_output_view);
        // Same pattern again. Because every action rewrites all keys, choosing here also saves any
        // other field changed earlier in this session.
        for (BoardFileOutput type : BoardFileOutput.values()) {
            board_file_output_view.addMenuItem(new DynActionView("", StringUtils.capitalize(type.name().toLowerCase()), viewConfig) {
                @Override
                public void action() {
                    boardFileOutput = type;
                    try {
                        writeSettingFile();
                    } catch (IOException e) {
                        Message.printError(ExceptionUtils.getStackTrace(e));
                    }
                    actionSuccessful();
                }
            });
        }
        MenuView command_log_output_view = new MenuView("*** Command Log Output ***", String.format("Command Log Output [%s]", StringUtils.capitalize(commandLogOutput.name().toLowerCase())), viewConfig) {
            @Override
            public void onBack() {
                setNameInParentMenu(String.format("Command Log Output [%s]", StringUtils.capitalize(commandLogOutput.name().toLowerCase())));
            }
        };
        items.add(command_log_output_view);
        for (CommandLogOutput type : CommandLogOutput.values()) {
            command_log_output_view.addMenuItem(new DynActionView("", StringUtils.capitalize(type.name().toLowerCase()), viewConfig) {
                @Override
                public void action() {
                    commandLogOutput = type;
                    try {
                        writeSettingFile();
                    } catch (IOException e) {
                        Message.printError(ExceptionUtils.getStackTrace(e));
                    }
                    actionSuccessful();
                }
            });
        }
        MenuView room_statistic_output_view = new MenuView("*** Room Statistic Output ***", String.format("Room Statistic Output [%s]", StringUtils.capitalize(roomStatisticOutput.name().toLowerCase())), viewConfig) {
            @Override
            public void onBack() {
                setNameInParentMenu(String.format("Room Statistic Output [%s]", StringUtils.capitalize(roomStatisticOutput.name().toLowerCase())));
            }
        };
        items.add(room_statistic_output_view);
        // This is the last submenu, built by the same per-constant loop; its value feeds the last
        // line printed by show.
        for (RoomStatisticOutput type : RoomStatisticOutput.values()) {
            room_statistic_output_view.addMenuItem(new DynActionView("", StringUtils.capitalize(type.name().toLowerCase()), viewConfig) {
                @Override
                public void action() {
                    roomStatisticOutput = type;
                    try {
                        writeSettingFile();
                    } catch (IOException e) {
                        Message.printError(ExceptionUtils.getStackTrace(e));
                    }
                    actionSuccessful();
                }
            });
        }
        // The list comes back in display order: board open type, repeat delay, contest auto start,
        // disconnect restart, board file, command log and room statistic.
        return items;
    }
}
