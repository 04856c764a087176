/*
 * Stand-in for the cloud client library's upload handler (not served by any registry): the upload
 * hands every buffer of the file to write(), and stops when it returns false.
 */
package fm.audiobox.core.parsers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class UploadHandler {

	private final File file;

	public UploadHandler(File file) {
		this.file = file;
	}

	public File getFile() { return file; }

	public synchronized boolean write(OutputStream os, byte[] buffer, int amount) throws IOException {
		os.write(buffer, 0, amount);
		return true;
	}
}
