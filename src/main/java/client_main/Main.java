/*
 * Starts the launcher in stages. It clears temporary files and reads command-line options into the
 * static flags on Message, then picks CLI or Swing mode. In GUI mode it applies language and look
 * and feel from the game settings file. It then checks the Java version, runs the self-update
 * check and finally hands control to either CLI or a Login window. Each stage catches and logs its
 * own exceptions, so a failure leaves the defaults in place and startup goes on. Later stages read
 * the flags set by earlier ones, and the look and feel is installed before the Login window is
 * built.
 */
package client_main;

import client.I18n;
import client.Message;
import client.ProgramPath;
import client.Version;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.exception.ExceptionUtils;

import picocli.CommandLine;

public class Main
{
    /**
     * Read once when the class loads, then used as the launcher version for Message, the
     * self-updater, the CLI and the Login window.
     */
    private static String VERSION = loadVersion();
    /**
     * Stays null unless the play option carries an id; it is then passed to CLI.run.
     */
    private static Integer specific_roomID = null;

    private static String loadVersion()
    {
        try(InputStream in = Main.class.getResourceAsStream("/client-version.properties"))
        {
            if(in != null)
            {
                Properties props = new Properties();
                props.load(in);
                String v = props.getProperty("version");
                // Blank values and values still holding a ${ placeholder are rejected, which gives
                // "dev".
                if(v != null && !v.isBlank() && !v.contains("${"))
                {
                    return v;
                }
            }
        }
        catch(Exception ignored)
        {
            // Fall back when the version resource is missing or unfiltered.
        }
        return "dev";
    }

    public static void main(String[] args)
    {
        try
        {
            // Runs before anything else, and a failure here is only logged.
            Update.deleteAllTempFiles();
        }
        catch(Exception e)
        {
            Message.printError("ERROR: Delete Temp Files ERROR");
            Message.printError(ExceptionUtils.getStackTrace(e));
        }

        try
        {
            // 解析命令列參數
            Parameter param = new Parameter();
            // If parseArgs throws, the flag assignments below are skipped and every flag keeps its
            // default.
            new CommandLine(param).parseArgs(args);

            if(param.mode != null && param.mode.cli)
                Message.enable_cli = true;

            if(param.output != null && param.output.debug)
            {
                Message.enable_debug = true;
                Message.errorStream = System.err;
            }

            // File output also turns on debug output. It sends both System.err and
            // Message.errorStream to a file in the program directory, named from the current time
            // in yyyy-MM-dd HH-mm-ss-SSS form.
            if(param.output != null && param.output.file)
            {
                Message.enable_debug = true;
                Date dNow = new Date( );
                SimpleDateFormat ft =
                        new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss-SSS");
                PrintStream ps = new PrintStream(new File(Paths.get(ProgramPath.getProgramPath(), ft.format(dNow)+".txt").toString()));
                System.setErr(ps);
                Message.errorStream = new PrintStream(ps);
            }

            // Play mode forces CLI mode whatever the mode options say.
            if(param.mode != null && param.mode.play != null && param.mode.play.play)
            {
                Message.enable_cli = true;
                Message.enable_play = true;

                if(param.mode.play.id != null)
                    specific_roomID = param.mode.play.id;
            }
        }
        catch(CommandLine.MutuallyExclusiveArgsException ex)
        {
            Message.printError("ERROR: Parameter Error - mutually exclusive arguments");
        }
        catch(Exception e)
        {
            Message.printError("ERROR: set parameters ERROR");
            Message.printError(ExceptionUtils.getStackTrace(e));
        }

        // Without a display the launcher falls back to CLI even when GUI was requested, so the
        // Swing steps below are skipped.
        if(!Message.enable_cli && GraphicsEnvironment.isHeadless()){
            Message.enable_cli = true;
            Message.printCLI("[Detect --- GUI unsupported, using CLI instead]");
        }

        if(!Message.enable_cli)
        {
            // language setting
            try
            {
                GameType_SettingFile gts = new GameType_SettingFile();
                // Read failures are swallowed here, and the check below decides from the fields as
                // they are.
                try{ gts.readSettingFile(); } catch(Exception ignored){ }
                                // Only English and 日本語 map to their own locales. Any other stored
                                // name gives Traditional Chinese, and a null name leaves the
                                // locale unchanged.
                                if(gts.language != null)
                                {
                    Locale locale;
                    switch(gts.language){
                        case "English": locale = Locale.ENGLISH; break;
                        case "日本語": locale = Locale.JAPANESE; break;
                        default: locale = Locale.TRADITIONAL_CHINESE; break;
                    }
                    I18n.setLocale(locale);
                }
            }
            catch(Exception ignored){}

            //change style
            try
            {
                // The settings file is read a second time for the theme, independently of the
                // language step.
                GameType_SettingFile gts = new GameType_SettingFile();
                try{ gts.readSettingFile(); } catch (Exception ignored){ }

                try{
                    FlatLaf laf;
                    // A null theme and any unknown name both select FlatDark. If installing the
                    // chosen look and feel throws, FlatDarkLaf.setup is used instead.
                    switch(Objects.requireNonNullElse(gts.theme, "FlatDark"))
                    {
                        case "FlatLight":
                            laf = new FlatLightLaf();
                            break;
                        case "FlatIntelliJ":
                            laf = new FlatIntelliJLaf();
                            break;
                        case "FlatDarcula":
                            laf = new FlatDarculaLaf();
                            break;
                        case "FlatDark":
                        default:
                            laf = new FlatDarkLaf();
                    }
                    UIManager.setLookAndFeel(laf);
                }
                catch(Exception e){ FlatDarkLaf.setup(); }

                UIManager.put("FileChooser.readOnly", true);
            }
            catch(Exception e)
            {
                Message.printError("ERROR: UIManager Change style ERROR");
                Message.printError(ExceptionUtils.getStackTrace(e));
            }
        }

        Message.Launcher_Version = VERSION;

        //check java version
        try
        {
            Version minVersion = new Version("1.8");
            Version runVersion = getVersion();
            Message.Java_Version = runVersion.get();

            Message.printInfo("Java Version: %s", runVersion.get());
            // The comparison uses java.specification.version, while the messages below show
            // java.version.
            if(minVersion.compareTo(runVersion) > 0)
            {
                Message.printError("ERROR: Java Version ERROR");
                if(!Message.enable_cli)
                {
                    int option = JOptionPane.showConfirmDialog(
                        new JFrame(),
                        String.format("Your Java Version: %s%sExpected version: %s%s%sDo you want to close Application?", System.getProperty("java.version"), System.getProperty("line.separator"), "1.8.x or higher", System.getProperty("line.separator"), System.getProperty("line.separator")),
                        "Version Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        switch (option)
                        {
                            // Choosing Yes ends main before the self-update check and before any
                            // window opens; any other answer continues startup. In CLI mode the
                            // mismatch is only printed.
                            case JOptionPane.YES_OPTION: return;
                            default:
                        }
                }
                else
                    Message.printCLI("ERROR: Your Java Version - [%s], Expected Java Version - [1.8.x]", System.getProperty("java.version"));
            }
        }
        catch(Exception e)
        {
            Message.printError("ERROR: Get Java Version ERROR");
            Message.printError(ExceptionUtils.getStackTrace(e));
        }

        // Check launcher auto-update on startup.
        try
        {
            // Throwable is caught, so any failure here, including errors, lets normal startup
            // continue.
            SelfUpdater.checkAndMaybeSelfUpdate(VERSION, args, Message.enable_cli);
        }
        catch(Throwable t)
        {
            Message.printError("Self-update check failed, continue normal startup");
            Message.printError(ExceptionUtils.getStackTrace(t));
        }
        
        if(Message.enable_cli)
        {
            try
            {
                CLI cli = new CLI(VERSION);
                // specific_roomID is null unless play mode supplied an id.
                cli.run(specific_roomID);
            }
            catch(Exception e)
            {
                Message.printCLI("Initial Launcher ERROR.");
            }
        }
        else
        {
            // The Login window is built on the Swing event thread, after the look and feel above
            // is in place.
            SwingUtilities.invokeLater(() ->
            {
                Login login = new Login(VERSION);
                login.setVisible(true);
                login.setLocationRelativeTo(null);
            });
        }
    }

    private static Version getVersion() throws Exception
    {
        // Reads the running JVM's specification version, such as 1.8 or 17.
        return new Version(System.getProperty("java.specification.version"));
    }
}
