/* Stand-in for the cloud client library's response helpers (not served by any registry). */
package fm.audiobox.configurations;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Response {

	/** Reads the whole stream, one char per byte, and closes it. */
	public static String streamToString(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}
