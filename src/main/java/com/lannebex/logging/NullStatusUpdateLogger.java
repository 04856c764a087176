/*
 * Implements every StatusUpdateLogger method with an empty body, so it can be passed wherever a
 * logger is required while discarding all debug, warning, error, fatal and status messages.
 */
package com.lannebex.logging;

public class NullStatusUpdateLogger implements StatusUpdateLogger {
    @Override
    public void debug(String debugMessage) {
    }

    @Override
    public void error(String errorMessage, Exception e,
                      boolean recoverableError) {
    }

    @Override
    public void statusUpdate(int updateMessageType, String extraInfo) {
    }

    @Override
    public void fatal(String errorMessage, Exception e, boolean recoverableError) {
    }

    @Override
    public void warn(String errorMessage, Exception e, boolean recoverableError) {
    }
}
