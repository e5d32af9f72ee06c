/*
 * Replaces the running launcher jar with a newer one and restarts it. checkAndMaybeSelfUpdate asks
 * UpdateChecker for a newer version and passes its URL to performSelfUpdate. That method clears
 * leftovers, downloads Launcher.new.jar beside the current jar and opens it as a jar to check it.
 * It then writes an OS-specific script that waits for this process to end, backs up and swaps the
 * jar, restarts with the captured command line and deletes itself; the script is launched and the
 * JVM exits. A failed download or script launch deletes the new jar and returns, so normal startup
 * goes on.
 */
package client_main;

import client.I18n;
import client.Message;
import client.ProgramPath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;

import org.apache.commons.lang3.exception.ExceptionUtils;

final class SelfUpdater {

	private SelfUpdater() {}

	private static final String LAUNCHER_JAR = "Launcher.jar";
	private static final String NEW_JAR = "Launcher.new.jar";
	private static final String BAK_JAR = "Launcher.bak.jar";
	private static final String BAT_NAME = "Launcher_update.bat";
	private static final String SH_NAME = "Launcher_update.sh";

	private static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("win");
	}

	static void checkAndMaybeSelfUpdate(String currentVersion, String[] originalArgs, boolean cliMode) {
		if(Message.enable_play) return;
		Optional<UpdateChecker.LauncherUpdate> updOpt =
			UpdateChecker.checkLauncherUpdate(Config.getDefaultIP(), currentVersion);
		// Empty means either no newer version or a failed check, since checkLauncherUpdate catches
		// every Throwable and returns empty.
		if(updOpt.isEmpty()) return;
		UpdateChecker.LauncherUpdate upd = updOpt.get();
		performSelfUpdate(upd.url(), upd.version(), originalArgs, cliMode);
	}

	static void performSelfUpdate(String url, String version, String[] originalArgs, boolean cliMode) {
		if(Message.enable_play) return;
		final String programPath = ProgramPath.getProgramPath();
		// Delete failures are ignored, so absent leftovers cause no error.
		cleanupLeftovers(programPath);

		notifyUser(cliMode, I18n.t("selfupdate.downloading"), version);

		File newJar = new File(programPath, NEW_JAR);
		try {
			download(url, newJar);
			// Opening the file as a JarFile throws on a truncated or non-zip file, so a broken
			// download is deleted here instead of being swapped in.
			new JarFile(newJar).close();
		} catch(Exception e) {
			Message.printError("SelfUpdater: download/verify failed, continue normal startup");
			Message.printError(ExceptionUtils.getStackTrace(e));
			newJar.delete();
			return;
		}

		try {
			String restartCmd = buildRestartCommand(programPath, originalArgs);
			File script = writeUpdaterScript(programPath, restartCmd);
			// The script only acts once this PID is gone, so it must already be running before the
			// System.exit below.
			launchScriptDetached(script, programPath);
		} catch(Exception e) {
			Message.printError("SelfUpdater: launch updater script failed, continue normal startup");
			Message.printError(ExceptionUtils.getStackTrace(e));
			newJar.delete();
			return;
		}

		notifyUser(cliMode, I18n.t("selfupdate.restarting"), version);
		System.exit(0);
	}

	/**
	 * Copies the response body to destination in 8192-byte chunks, overwriting it. A connect
	 * slower than 10 s or a read stalling for 30 s throws, which performSelfUpdate treats as a
	 * failed download.
	 */
	private static void download(String url, File destination) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
			conn.setConnectTimeout(10_000);
			conn.setReadTimeout(30_000);
			try(BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
				FileOutputStream out = new FileOutputStream(destination)) {
				byte[] buf = new byte[8192];
				int n;
				while((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			}
		} finally {
			if(conn != null) conn.disconnect();
		}
	}

	/**
	 * Prefers the command line the OS reports for this process, so JVM options carry over. If that
	 * is absent or blank, it builds one from java.home, Launcher.jar in programPath and the
	 * original arguments, each double-quoted. For example, args {-x} on Linux give
	 * "/opt/jdk/bin/java" -jar "/app/Launcher.jar" "-x".
	 */
	private static String buildRestartCommand(String programPath, String[] originalArgs) {
		Optional<String> cmdLine = ProcessHandle.current().info().commandLine();
		if(cmdLine.isPresent() && !cmdLine.get().isBlank()) {
			return cmdLine.get();
		}
		String javaHome = System.getProperty("java.home");
		String javaBin = javaHome + File.separator + "bin" + File.separator + (isWindows() ? "java.exe" : "java");
		String jarPath = programPath + File.separator + LAUNCHER_JAR;
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(javaBin).append('"');
		sb.append(" -jar ");
		sb.append('"').append(jarPath).append('"');
		if(originalArgs != null) {
			for(String a : originalArgs) {
				sb.append(' ').append('"').append(a).append('"');
			}
		}
		return sb.toString();
	}

	private static File writeUpdaterScript(String programPath, String restartCmd) throws IOException {
		long pid = ProcessHandle.current().pid();
		File script = new File(programPath, isWindows() ? BAT_NAME : SH_NAME);
		String content = isWindows()
			? windowsScript(pid, programPath, restartCmd)
			: unixScript(pid, programPath, restartCmd);
		Files.write(script.toPath(), content.getBytes(StandardCharsets.UTF_8));
		if(!isWindows()) {
			script.setExecutable(true);
		}
		return script;
	}

	/**
	 * The batch polls tasklist for the PID up to 60 times, about a second apart via ping -n 2,
	 * then copies the jar to the backup and moves the new one in. A failed backup or a timeout
	 * deletes the new jar and restarts the old one; a failed move or start restores the backup and
	 * restarts. chcp 65001 matches the UTF-8 bytes written, and the last line deletes the script
	 * itself.
	 */
	private static String windowsScript(long pid, String dir, String restartCmd) {
		return "@echo off\r\n"
			+ "chcp 65001 >nul\r\n"
			+ "setlocal\r\n"
			+ "set \"PID=" + pid + "\"\r\n"
			+ "set \"DIR=" + dir + "\"\r\n"
			// The restart command line is valid in the folder the launcher was started from.
			+ "set \"START=" + System.getProperty("user.dir") + "\"\r\n"
			+ "set \"JAR=%DIR%\\" + LAUNCHER_JAR + "\"\r\n"
			+ "set \"NEW=%DIR%\\" + NEW_JAR + "\"\r\n"
			+ "set \"BAK=%DIR%\\" + BAK_JAR + "\"\r\n"
			+ "set /a tries=0\r\n"
			+ ":waitloop\r\n"
			+ "tasklist /FI \"PID eq %PID%\" 2>nul | find \"%PID%\" >nul\r\n"
			+ "if errorlevel 1 goto proceed\r\n"
			+ "set /a tries+=1\r\n"
			+ "if %tries% GEQ 60 goto giveup\r\n"
			+ "ping -n 2 127.0.0.1 >nul\r\n"
			+ "goto waitloop\r\n"
			+ ":proceed\r\n"
			+ "if exist \"%JAR%\" ( copy /Y \"%JAR%\" \"%BAK%\" >nul & if errorlevel 1 goto fail_backup )\r\n"
			+ "move /Y \"%NEW%\" \"%JAR%\" >nul\r\n"
			+ "if errorlevel 1 goto rollback\r\n"
			+ "start \"\" /D \"%START%\" " + restartCmd + "\r\n"
			+ "if errorlevel 1 goto rollback\r\n"
			+ "del /Q \"%BAK%\" >nul 2>nul\r\n"
			+ "goto cleanup_self\r\n"
			+ ":rollback\r\n"
			+ "if exist \"%BAK%\" move /Y \"%BAK%\" \"%JAR%\" >nul\r\n"
			+ "start \"\" /D \"%START%\" " + restartCmd + "\r\n"
			+ "goto cleanup_self\r\n"
			+ ":fail_backup\r\n"
			+ "if exist \"%NEW%\" del /Q \"%NEW%\" >nul 2>nul\r\n"
			+ "start \"\" /D \"%START%\" " + restartCmd + "\r\n"
			+ "goto cleanup_self\r\n"
			+ ":giveup\r\n"
			+ "if exist \"%NEW%\" del /Q \"%NEW%\" >nul 2>nul\r\n"
			+ "start \"\" /D \"%START%\" " + restartCmd + "\r\n"
			+ "goto cleanup_self\r\n"
			+ ":cleanup_self\r\n"
			+ "(goto) 2>nul & del /Q \"%~f0\"\r\n";
	}

	/**
	 * The shell version polls kill -0 every half second, at most 60 times, then proceeds even if
	 * the process still runs. A failed backup copy removes the new jar, restarts the old one and
	 * exits; a failed move restores the backup before restarting. The backup and the script are
	 * removed at the end.
	 */
	private static String unixScript(long pid, String dir, String restartCmd) {
		return "#!/bin/sh\n"
			+ "PID=" + pid + "\n"
			+ "DIR=\"" + dir + "\"\n"
			// The restart command line is valid in the folder the launcher was started from.
			+ "START=\"" + System.getProperty("user.dir") + "\"\n"
			+ "JAR=\"$DIR/" + LAUNCHER_JAR + "\"\n"
			+ "NEW=\"$DIR/" + NEW_JAR + "\"\n"
			+ "BAK=\"$DIR/" + BAK_JAR + "\"\n"
			+ "i=0\n"
			+ "while kill -0 \"$PID\" 2>/dev/null; do\n"
			+ "  i=$((i+1))\n"
			+ "  [ \"$i\" -ge 60 ] && break\n"
			+ "  sleep 0.5\n"
			+ "done\n"
			+ "if [ -f \"$JAR\" ]; then\n"
			+ "  cp -f \"$JAR\" \"$BAK\" || { rm -f \"$NEW\"; ( cd \"$START\" && " + restartCmd + " ) & rm -- \"$0\"; exit 0; }\n"
			+ "fi\n"
			+ "if mv -f \"$NEW\" \"$JAR\"; then\n"
			+ "  ( cd \"$START\" && " + restartCmd + " ) & NEWPID=$!\n"
			// The new launcher counts as started once it has run for 5 seconds or ended without an
			// error; one that fails sooner is replaced by the backup, which is started instead.
			+ "  i=0\n"
			+ "  while kill -0 \"$NEWPID\" 2>/dev/null && [ \"$i\" -lt 10 ]; do i=$((i+1)); sleep 0.5; done\n"
			+ "  if ! kill -0 \"$NEWPID\" 2>/dev/null && ! wait \"$NEWPID\"; then [ -f \"$BAK\" ] && mv -f \"$BAK\" \"$JAR\"; ( cd \"$START\" && " + restartCmd + " ) & fi\n"
			+ "else\n"
			+ "  [ -f \"$BAK\" ] && mv -f \"$BAK\" \"$JAR\"\n"
			+ "  ( cd \"$START\" && " + restartCmd + " ) &\n"
			+ "fi\n"
			+ "rm -f \"$BAK\"\n"
			+ "rm -- \"$0\"\n";
	}

	/**
	 * cmd /c start with an empty title runs the batch in its own window; elsewhere sh runs the
	 * script. The started process is not waited on, and its working directory is the program path.
	 */
	private static void launchScriptDetached(File script, String dir) throws IOException {
		List<String> cmd = new ArrayList<>();
		if(isWindows()) {
			cmd.add("cmd");
			cmd.add("/c");
			cmd.add("start");
			cmd.add("");
			cmd.add(script.getAbsolutePath());
		} else {
			cmd.add("sh");
			cmd.add(script.getAbsolutePath());
		}
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(new File(dir));
		pb.start();
	}

	private static void cleanupLeftovers(String programPath) {
		new File(programPath, NEW_JAR).delete();
		new File(programPath, BAK_JAR).delete();
		new File(programPath, BAT_NAME).delete();
		new File(programPath, SH_NAME).delete();
	}

	private static void notifyUser(boolean cliMode, String msg, String version) {
		// Appends a non-blank version in parentheses; for example, msg "Downloading" with version
		// "2.1" gives "Downloading (2.1)".
		String full = (version == null || version.isBlank()) ? msg : String.format("%s (%s)", msg, version);
		if(cliMode) {
			Message.printCLI(full);
		} else {
			Message.printInfo(full);
		}
	}
}
