/*
 * Applies a zip update: run downloads the archive to a temporary zip, unpacks it into a temporary
 * directory and copies the result into the program directory, in that order. Each step resets the
 * optional progress bar to its minimum and advances it to its maximum, with Swing updates queued
 * on the event thread. Unzip and copy failures log details, delete the temporary files and
 * rethrow; a download failure deletes only the zip. deleteAllTempFiles removes leftovers of any
 * run by name prefix.
 */
package client_main;

import client.Message;
import client.ProgramPath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Downloads a zip update, unpacks it and copies it into the program directory
 */
public class Update {
	private JLabel infoLabel;
	private JProgressBar progressBar;
	private String url;
	/**
	 * Default range 0..100, replaced by the bar's own range when a bar is given; the download math
	 * scales by progressMaxValue.
	 */
	private int progressMaxValue = 100;
	private int progressMinValue = 0;

	/**
	 *  Temp Files
	 *  Download downloads and unzip files in a temporary location
	 *  After the upgrade is complete, all temporary files will be deleted.
	 */
	private static final String tmpFileName = "GamePlatform_update";
	private static final String tmpFolderName = "GamePlatform_temp";
	private Path tmpFolder;
	private File tmpFile;

	Update(String url, JLabel jlabel, JProgressBar jprogressBar) {
		this.infoLabel = jlabel;
		this.progressBar = jprogressBar;
		this.url = url;
		if(jprogressBar != null) {
			this.progressMaxValue = jprogressBar.getMaximum();
			this.progressMinValue = jprogressBar.getMinimum();
		}
	}

	void run() throws Exception{
		/*
		  Creat temp directory and files
		 */
		this.tmpFolder = Files.createTempDirectory(tmpFolderName);
		// Both names get random suffixes, which is why deleteAllTempFiles matches them by prefix.
		this.tmpFile = File.createTempFile(tmpFileName, ".zip");

		Message.printInfo("tmpFile Path: %s", tmpFile.getAbsolutePath());
		Message.printInfo("tmpFolder Path: %s", tmpFolder.toString());
		download(url, tmpFile);
		unZip(tmpFile, tmpFolder);
		copyFiles(tmpFolder);
	}

	private void unZip(File source, Path destination) throws IOException{
		try {
			updateLabel("Unzip Files...");
			updateProgress(progressMinValue);
			Message.printCLI("Unzip Files...");
			Message.printInfo("Unzip Files...");
			ZipFile zipFile = new ZipFile(source);
			zipFile.extractAll(destination.toString());
			// non-Windows: make the extracted files accessible and executable
			if (!System.getProperty("os.name").toLowerCase().startsWith("win")) {
				try (Stream<Path> fileStream = Files.walk(destination)) {
					fileStream.forEach(p -> {
						File f = p.toFile();
						f.setExecutable(true);
						f.setReadable(true);
						f.setWritable(true);
					});
				}
			}
		} catch (IOException e) {
			Message.printError("ERROR: UnZip ERROR");
			Message.printError("Source: %s Destination: %s", source, destination);
			Message.printError(ExceptionUtils.getStackTrace(e));
			deleteTempFiles();
			throw e;
		}
		// Reached only after a successful extract, once the zip is no longer needed.
		source.delete();
		updateProgress(progressMaxValue);

	}

	private void download(String url, File destination) throws IOException {
		HttpURLConnection conn = null;
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		try {
			updateLabel("Download Files...");
			updateProgress(progressMinValue);
			Message.printCLI("Download Files...");
			Message.printInfo("Download Files...");
			conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
			conn.setConnectTimeout(10_000);
			conn.setReadTimeout(30_000);
			// This is -1 when the server sends no length, in which case the bar stays at zero for
			// the whole download.
			long fileSize = conn.getContentLengthLong();
			Message.printInfo("FileSize: %d", fileSize);
			in = new BufferedInputStream(conn.getInputStream());
			fout = new FileOutputStream(destination);

			final byte[] data = new byte[8192];
			int count;
			long accumulate = 0; // number of writes so far
			int lastPercentage = -1; // don't re-set it if the value is the same as last time
			while ((count = in.read(data, 0, data.length)) != -1) {
				fout.write(data, 0, count);
				accumulate += count;
				/*
					percentage = accumulate / fileSize * 100
					use progressMaxValue to adjust total value of progress bar
				*/
				int percentage = fileSize > 0 ? (int)((accumulate * progressMaxValue)/fileSize) : 0;
				if (percentage != lastPercentage) {
					updateProgress(Math.min(percentage, progressMaxValue));
					lastPercentage = percentage;
				}
			}
			destination.setExecutable(true);
			destination.setReadable(true);
			destination.setWritable(true);
		} catch (IOException e) {
			Message.printError("ERROR: Download File ERROR");
			Message.printError("FileURL: %s, FileDst: %s",url, destination);
			Message.printError(ExceptionUtils.getStackTrace(e));
			destination.delete();
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Top-level entries of the unpacked tree map to the same names in the program directory. Under
	 * WebServer, each subfolder is deleted at the destination and copied fresh, so files dropped
	 * from a game disappear, and plain files there are overwritten. Other directories are merged,
	 * keeping destination files the update lacks, and top-level files are overwritten.
	 */
	private void copyFiles(Path path) throws IOException{
		try {
			updateLabel("Copy the Files...");
			updateProgress(progressMinValue);
			Message.printCLI("Copy the Files...");
			Message.printInfo("Copy the Files...");

			final File srcRoot = path.toFile();
			final File destRoot = new File(ProgramPath.getProgramPath());

			final File[] topLevel = srcRoot.listFiles();
			final File[] roots = (topLevel != null) ? topLevel : new File[0];
			// At least 1, so an empty archive does not divide by zero; progress then jumps to the
			// maximum at the end.
			final int total = Math.max(roots.length, 1);

			int done = 0;
			for(final File top : roots) {
				final File destTop = new File(destRoot, top.getName());

				if(top.isDirectory() && "WebServer".equalsIgnoreCase(top.getName())) {
					final File[] gameDirs = top.listFiles();
					if(gameDirs != null) {
						for(final File gameDir : gameDirs) {
							if(gameDir.isDirectory()) {
								final File destGameDir = new File(destTop, gameDir.getName());
								Message.printInfo("Replace game dir (clean): %s", destGameDir);
								if(destGameDir.exists()) {
									FileUtils.deleteDirectory(destGameDir);
								}
								FileUtils.copyDirectory(gameDir, destGameDir);
							} else {
								// 直接位于 WebServer 下的普通文件
								FileUtils.copyFile(gameDir, new File(destTop, gameDir.getName()));
							}
						}
					}
				} else if(top.isDirectory()) {
					Message.printInfo("Merge dir: %s", destTop);
					FileUtils.copyDirectory(top, destTop);
				} else {
					Message.printInfo("Replace file: %s", destTop);
					FileUtils.copyFile(top, destTop);
				}

				done++;
				updateProgress((progressMaxValue * done) / total);
			}

		} catch (Exception e) {
			Message.printError("ERROR: Copy File ERROR");
			Message.printError("Path: %s", path);
			Message.printError(ExceptionUtils.getStackTrace(e));
			deleteTempFiles();
			// Wraps any exception, runtime ones from the copy included, so callers see a single
			// IOException type.
			throw new IOException("Copy File ERROR: " + e.getMessage(), e);
		}
		deleteTempFiles();
		updateProgress(progressMaxValue);
	}

	/**
	 * Static, so leftovers of earlier runs can be cleared without an instance. It removes every
	 * zip and folder in java.io.tmpdir with these prefixes, not only this run's.
	 */
	static void deleteAllTempFiles() throws IOException {
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		File[] tempFiles = tempDir.exists() ? tempDir.listFiles() : null;
		if(tempFiles != null) {
			for(File f : tempFiles) {
				if(f.getName().startsWith(tmpFileName) && f.getName().endsWith(".zip")) {
					f.delete();
				}
				if(f.isDirectory() && f.getName().startsWith(tmpFolderName)) {
					FileUtils.cleanDirectory(f);
					FileUtils.deleteDirectory(f);
				}
			}
		}
	}

	/**
	 * The null and existence checks let this run after partial setup or a second time without
	 * error.
	 */
	void deleteTempFiles() throws IOException {
		if(tmpFolder != null && tmpFolder.toFile().exists()) {
			FileUtils.cleanDirectory(tmpFolder.toFile());
			FileUtils.deleteDirectory(tmpFolder.toFile());
		}
		if(tmpFile != null && tmpFile.exists()) {
			//noinspection ResultOfMethodCallIgnored
			tmpFile.delete();
		}
	}

	/**
	 * invokeLater lets the worker thread update the bar without touching Swing off the event
	 * thread.
	 */
	private void updateProgress(int value) {
		if(progressBar != null) {
			SwingUtilities.invokeLater(() -> progressBar.setValue(value));
		}
	}

	private void updateLabel(String s) {
		if(infoLabel != null) {
			SwingUtilities.invokeLater(() -> infoLabel.setText(s));
		}
	}
}
