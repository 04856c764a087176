/* Stand-in for the cloud client library's MD5 task (not served by any registry): hex MD5 of a file's content. */
package fm.audiobox.sync.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	private final String name;
	private final File file;

	public MD5(String name, File file) {
		this.name = name;
		this.file = file;
	}

	/** lower-case hex digest of the file's content, null when it cannot be read */
	public String digest() {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) md5.update(buffer, 0, read);
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			org.slf4j.LoggerFactory.getLogger(MD5.class).error(name + ": " + e.getMessage());
			return null;
		}
	}
}
