/*
 * Resolves and caches the program's base directory. A value from setProgramPath wins; otherwise it
 * uses the folder holding the running jar, or the class-output folder itself, and falls back to
 * the working directory if the lookup throws.
 */
package client;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProgramPath
{
	private static String programPath = null;

	public static void setProgramPath(String path) {
		programPath = path;
	}

	public static String getProgramPath() {
		if (programPath != null)
			return programPath;
			
		try
		{
			URL location = ProgramPath.class.getProtectionDomain().getCodeSource().getLocation();
			File jarFile = new File(location.toURI());
			programPath = (jarFile.isFile()) ? jarFile.getParentFile().getAbsolutePath() : jarFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			Message.printError(ExceptionUtils.getStackTrace(e));
			programPath = new File(".").getAbsolutePath();
		}

		return programPath;
	}

	public static String changePathToAbsolute(String path) {
		// Any leading dot matches, including "../x"; for example "./data" under "/app" becomes
		// "/app/./data", unnormalized.
		if (path.startsWith("."))
			return Paths.get(getProgramPath(), path).toString();
		else
			return path;
	}
}
