/*
 * Static logger and console printer that either writes each message straight out or, when the
 * relevant mode flag is off, keeps it in a circular queue of the most recent 1000 strings,
 * dropping the oldest when full. Output, Error and Info methods add a centered label and a
 * millisecond timestamp and go to stderr under enable_debug. CLI methods use stdout or stderr
 * under enable_cli, and Play methods use stdout with a "$$$>" prefix under enable_play. Method
 * names containing x omit the trailing line separator. Every method synchronizes on the class, so
 * output from different calls is not interleaved.
 */
package client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class Message
{
	static public String Launcher_Version = "";
	static public String Game_Version = "";
	static public String Java_Version = "";

	/**
	 * This bounds queue entries, not lines or bytes; printDecCLI adds three entries per call and
	 * every other method adds one.
	 */
	static private int QUEUE_MAX_LIMIT = 1000;
	static public boolean enable_debug = false;
	static public boolean enable_cli = false;
	static public boolean enable_play = false;
	static public PrintStream errorStream = new NullPrintStream();
	static CircularFifoQueue<String> queue = new CircularFifoQueue<String>(QUEUE_MAX_LIMIT);

	static public synchronized void printxOutput(String s) {
		printxCustom("OUTPUT", s);
	}

    static public synchronized void printOutput(String s) {
		printCustom("OUTPUT", s);
	}

	static public synchronized void printxOutput(String format, Object... args) {
		printxCustom("OUTPUT", format, args);
	}

    static public synchronized void printOutput(String format, Object... args) {
		printCustom("OUTPUT", format, args);
	}
	
	static public synchronized void printxError(String s) {
		printxCustom("ERROR", s);
	}

    static public synchronized void printError(String s) {
		printCustom("ERROR", s);
	}

	static public synchronized void printxError(String format, Object... args) {
		printxCustom("ERROR", format, args);
	}

    static public synchronized void printError(String format, Object... args) {
		printCustom("ERROR", format, args);
	}

	static public synchronized void printxInfo(String s) {
		printxCustom("INFO", s);
	}

    static public synchronized void printInfo(String s) {
		printCustom("INFO", s);
	}

	static public synchronized void printxInfo(String format, Object... args) {
		printxCustom("INFO", format, args);
	}

    static public synchronized void printInfo(String format, Object... args) {
		printCustom("INFO", format, args);
	}

	static public synchronized void printxCustom(String label, String s) {
		Date dNow = new Date();
		// Labels are padded to nine characters, so "ERROR" becomes "  ERROR  ", "INFO" becomes "
		// INFO   " and "OUTPUT" becomes " OUTPUT  ".
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
        String output = String.format("[%s][%s] %s", StringUtils.center(label, 9), ft.format(dNow), s);

		// In debug mode a message goes only to stderr and is never queued, so outputMessage will
		// not include it.
		if (Message.enable_debug)
			System.err.print(output);
		else
			queue.add(output);
	}

	static public synchronized void printCustom(String label, String s) {
		Date dNow = new Date();
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
        String output = String.format("[%s][%s] %s%n", StringUtils.center(label, 9), ft.format(dNow), s);

		if (Message.enable_debug)
			System.err.print(output);
		else
			queue.add(output);
	}

	static public synchronized void printxCustom(String label, String format, Object... args){
		Date dNow = new Date();
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
        // The prefix and body are formatted separately, so args are applied only to the caller's
        // format string and never to the label or timestamp.
        String output = String.format("[%s][%s] ", StringUtils.center(label, 9), ft.format(dNow)) + String.format(format, args);

		if (Message.enable_debug)
			System.err.print(output);
		else
			queue.add(output);
	}

    static public synchronized void printCustom(String label, String format, Object... args) {
		Date dNow = new Date();
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
        // Appending %n to the format gives the platform line separator, matching the other non-x
        // variants.
        String output = String.format("[%s][%s] ", StringUtils.center(label, 9), ft.format(dNow)) + String.format(format + "%n", args);

		if (Message.enable_debug)
			System.err.print(output);
		else
			queue.add(output);
	}

	static public synchronized void printxCLI(String s) {
		if (Message.enable_cli)
			System.out.print(s);
		else
			queue.add(s);
	}

    static public synchronized void printCLI(String s) {
		if (Message.enable_cli)
			System.out.println(s);
		else
			queue.add(s + System.lineSeparator());
	}

	static public synchronized void printxCLI(String format, Object... args) {
		if (Message.enable_cli)
			System.out.printf(format, args);
		else
			queue.add(String.format(format, args));
	}

    static public synchronized void printCLI(String format, Object... args) {
		if (Message.enable_cli)
		{
			System.out.printf(format, args);
			System.out.printf("%n");
		}
		else
			queue.add(String.format(format, args) + System.lineSeparator());
	}

	static public synchronized void printDecCLI(String s)
	{
		if (Message.enable_cli)
		{
			// For example "Hi" becomes "* Hi *", six characters wide, with a row of six asterisks
			// above and below.
			String framed = String.format("* %s *", s);
			int width = framed.length();
	
			for (int i = 0; i < width; i++)
				System.out.print("*");
			System.out.println();
			
			System.out.println(framed);
	
			for (int i = 0; i < width; i++)
				System.out.print("*");
			System.out.println();
		}
		else
		{
			String framed = String.format("* %s *", s);
			int width = framed.length();

			// Three queue entries per call, one for each line that console mode would print.
			String line = "*".repeat(width) + System.lineSeparator();
			queue.add(line);
			queue.add(framed + System.lineSeparator());
			queue.add(line);
		}
	}

	static public synchronized void printDecCLI(String format, Object... args) {
		printDecCLI(String.format(format, args));
	}

	static public synchronized void printErrCLI(String s) {
		if (Message.enable_cli)
			System.err.println(s);
		else
			queue.add(s + System.lineSeparator());
	}

	static public synchronized void printxErrCLI(String s) {
		if (Message.enable_cli)
			System.err.print(s);
		else
			queue.add(s);
	}

    static public synchronized void printErrCLI(String format, Object... args) {
		if (Message.enable_cli)
		{
			System.err.printf(format, args);
			System.err.printf("%n");
		}
		else
			queue.add(String.format(format, args) + System.lineSeparator());
	}

	static public synchronized void printxErrCLI(String format, Object... args) {
		if (Message.enable_cli)
			System.err.printf(format, args);
		else
			queue.add(String.format(format, args));
	}

	static public synchronized void printxPlay(String s) {
		if (Message.enable_play)
			System.out.printf("$$$>%s", s);
		else
			queue.add(s);
	}

    static public synchronized void printPlay(String s) {
		if (Message.enable_play)
			System.out.printf("$$$>%s%n", s);
		else
			queue.add(s + System.lineSeparator());
	}

	static public synchronized void printxPlay(String format, Object... args) {
		if (Message.enable_play) {
			System.out.print("$$$>");
			System.out.printf(format, args);
		}
		else
			queue.add(String.format(format, args));
	}

    static public synchronized void printPlay(String format, Object... args) {
		if (Message.enable_play)
		{
			System.out.print("$$$>");
			System.out.printf(format, args);
			System.out.printf("%n");
		}
		else
			queue.add(String.format(format, args) + System.lineSeparator());
	}

	static synchronized void outputMessage()
	{
		Date dNow = new Date();
		// Hyphens replace slashes and colons so that the timestamp can be used as a file name.
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss-SSS");
		
		try
        {
			File dir = Paths.get(ProgramPath.getProgramPath(), "ERROR_LOG").toFile();
		
			// If the directory cannot be created, the PrintStream below throws
			// FileNotFoundException, which is caught and logged.
			if (!dir.exists())
				dir.mkdirs();

			PrintStream ps = new PrintStream(Paths.get(ProgramPath.getProgramPath(), "ERROR_LOG", ft.format(dNow) + ".txt").toFile());

			ps.println(String.format("Java VERSION: %s", Java_Version));
			ps.println(String.format("Launcher VERSION: %s", Launcher_Version));
			ps.println(String.format("Game VERSION: %s", Game_Version));

			// Entries are written from oldest to newest with print, because every queued string
			// already carries whatever line separator it needs.
			for (String s : queue)
				ps.print(s);

			ps.close();
        }
        catch (FileNotFoundException e)
        {
            // Under enable_debug this prints to stderr; otherwise it only adds to the queue.
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
	}
}
