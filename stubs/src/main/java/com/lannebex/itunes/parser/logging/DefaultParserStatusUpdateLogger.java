/*
 * Stand-in for the iTunes parser library's default logger (the library is not served by any
 * registry): problems are printed to standard error through printError.
 */
package com.lannebex.itunes.parser.logging;

import com.lannebex.logging.StatusUpdateLogger;

public class DefaultParserStatusUpdateLogger implements StatusUpdateLogger {

	public void debug(String debugMessage) {}

	public void warn(String errorMessage, Exception e, boolean recoverableError) {
		printError("WARN", errorMessage, e, recoverableError);
	}

	public void error(String errorMessage, Exception e, boolean recoverableError) {
		printError("ERROR", errorMessage, e, recoverableError);
	}

	public void fatal(String errorMessage, Exception e, boolean recoverableError) {
		printError("FATAL", errorMessage, e, recoverableError);
	}

	public void statusUpdate(int updateMessageType, String extraInfo) {}

	protected void printError(String errorType, String errorMessage, Exception e, boolean recoverableError) {
		System.err.println("[" + errorType + "] " + errorMessage + (e != null ? ": " + e : ""));
	}
}
