/*
 * Handles the Windows side of self-updating. Constructing it starts a background thread that
 * deletes old updates_ and audiobox jars from the app folder, keeping only the one tagged with the
 * running version. performUpdates renames the downloaded jar to audiobox_<version>.jar and
 * rewrites the launcher's .lap file to point at it, then asks the application to restart. restart
 * runs the exe that sits next to the given path. A missing .lap file or a failed .lap rewrite
 * falls back to DefaultPlatform's update.
 */
package fm.audiobox.platforms;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsPlatform extends DefaultPlatform {
	
	private static Logger log = LoggerFactory.getLogger(WindowsPlatform.class);

	public static final String DOWNLOAD_PAGE = "http://downloads.example/downloads";
	
	public WindowsPlatform() {
		log.info("Platform detected: Windows");
		
		log.info("Remove older jar of audiobox");
		new Thread() {
			public void run() {
				log.debug("remove older version of audiobox.jar");

				// The running version as a number; the jar to keep is the one whose name ends in
				// "_" plus this number, so a version of 123 keeps audiobox_123.jar.
				final long version = IAbxApplication.versionStringToNumber(StaticAudioBox.getAbxConfig().getVersion());
				
				File folder = new File(IAbxApplication.getAppDir());
				if (folder.exists()) {
					// When the app dir points at a file, such as the jar itself, its parent folder
					// is the one scanned.
					if (folder.isFile())
						folder = folder.getParentFile();
					
					log.info("remove older jar in " + folder.getAbsolutePath());
					final File[] files = folder.listFiles(
							new FileFilter() {
								@Override
								public boolean accept(File pathname) {
									if (pathname.isDirectory())
										return false;
									else if( (pathname.getName().startsWith("updates_") || pathname.getName().startsWith("audiobox")) && pathname.getName().endsWith(".jar") )
										return true;
									else
										return false;
								}
							});
					
					// Deletion only happens with two or more matching jars; with zero or one match
					// nothing is removed.
					if (files != null && files.length > 1) {
						log.info("trovato + di un file jar vecchio");
	
						boolean result;
						for (File f : files)
							if (!f.getName().endsWith("_" + version + ".jar")) {
								result = f.delete();
								if (!result)
									log.warn("file: " + f.getName() + " has not been removed");
							}
					} else
						log.error("Files is null of only one file");
				}
			}
		}.start();
	}
	
	public void restart(String startSource) throws IOException {
		File appDir = new File(startSource);
		// The launcher exe is looked up in the same folder as startSource.
		String app = appDir.getParentFile().getAbsolutePath() + "\\AudioBox Desktop.exe";
		log.info("Restarting application via: " + app);
		ProcessBuilder pb = new ProcessBuilder(app);
		pb.start();
	}
	
	public int askForUpdates() {
		// Updates are always accepted, without prompting the user.
		return SWT.YES;
	}
	
	public void performUpdates(File currentJarFile, File newJarFile, long newVersion) {
		final File folder = currentJarFile.getParentFile();
		final File fileLap = new File(folder, "AudioBox Desktop.lap");
		// Without the .lap file the default update runs with the downloaded jar under its original
		// name.
		if (!fileLap.exists()) {
			log.error("File .lap doesn't exist in: " + fileLap.getAbsolutePath());
			super.performUpdates(currentJarFile, newJarFile, newVersion);
			return;
		}
		
		final String newFileName = "audiobox_" + newVersion + ".jar";
		final File newDestJarFile = new File(folder, newFileName);
		boolean result = newJarFile.renameTo(newDestJarFile);
		if (result) {
			String endLine = System.getProperty("line.separator");
			StringBuffer sb = new StringBuffer();
			// Both the class path and the jars dir hold only the bare file name, with no folder.
			sb.append("-Djava.class.path=" + newFileName + endLine);
			sb.append("janel.main.class=StartMain" + endLine);
			sb.append("janel.java.home.path=jre" + endLine);
			sb.append("janel.classpath.jars.dir=" + newFileName + endLine);
			
			try {
				// Past the rename the new jar is newDestJarFile: a failure from here on falls back
				// to the default update with it.
				result = fileLap.delete() && fileLap.createNewFile();
				if (!result) {
					log.error("cannot remove or create: " + fileLap.getName());
					super.performUpdates(currentJarFile, newDestJarFile, newVersion);
					return ;
				}
				result = writeFile(sb.toString(), fileLap);
				if (!result) {
					super.performUpdates(currentJarFile, newDestJarFile, newVersion);
					return ;
				}
				
				log.info("everything went ok! Ask for restarting");
				// syncExec runs the restart on the UI thread and blocks until it finishes; it is
				// skipped if the display is already disposed.
				if (!GUIApplication.getDisplay().isDisposed())
					GUIApplication.getDisplay().syncExec(new Runnable() {
						public void run() {
							IAbxApplication.getApplication().restart(true);
						}
					});
			} catch (IOException e) {
				log.error("cannot create new file lap" + e.getMessage());
				super.performUpdates(currentJarFile, newDestJarFile, newVersion);
			}
		} else {
			// No fallback happens here, so the downloaded jar keeps its original name.
			log.error("cannot rename: " + newJarFile.getName() + " to " + newFileName);
		}
	}
	
	private boolean writeFile(String data, File fileLap) {
		try (FileOutputStream fos = new FileOutputStream(fileLap)) {
			// getBytes uses the platform default charset.
			fos.write(data.getBytes());
			return true;
		} catch (FileNotFoundException e) {
			log.error("File not found! that'odd!!");
		} catch (IOException e) {
			log.error("IOError: " + e.getMessage());
		}
		return false;
	}
}
