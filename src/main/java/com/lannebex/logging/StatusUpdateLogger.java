/*
 * Declares the logging contract: debug text, three error severities that each carry an exception
 * and a recoverable flag, and numbered status updates with extra text.
 */
package com.lannebex.logging;

public interface StatusUpdateLogger {
    public void debug(String debugMessage);

    public void warn(String errorMessage, Exception e,
                     boolean recoverableError);

    public void error(String errorMessage, Exception e,
                      boolean recoverableError);

    public void fatal(String errorMessage, Exception e,
                      boolean recoverableError);

    public void statusUpdate(int updateMessageType, String extraInfo);
}
