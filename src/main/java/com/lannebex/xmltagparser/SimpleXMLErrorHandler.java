package com.lannebex.xmltagparser;

import com.lannebex.logging.StatusUpdateLogger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX error handler that forwards warnings, errors and fatal errors to a
 * StatusUpdateLogger.
 */
class SimpleXMLErrorHandler implements ErrorHandler {
    /**
     * Must be non-null: every callback dereferences it without a check.
     */
    private StatusUpdateLogger logger = null;

    public SimpleXMLErrorHandler(StatusUpdateLogger logger) {
        this.logger = logger;
    }

    /**
     * Log the warning as recoverable.
     */
    public void warning(SAXParseException exception) {
        logger.warn(getErrorMessage(exception), exception, true);
    }

    /**
     * Log the error, along with its line number, as recoverable.
     */
    public void error(SAXParseException exception) {
        logger.error(getErrorMessage(exception), exception, true);
    }

    /**
     * Log the error as not recoverable, and re-throw the caught exception.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        // Logged as not recoverable because the rethrow below ends the parse.
        logger.fatal(getErrorMessage(exception), exception, false);
        // Rethrowing makes the SAX parser stop; the other two callbacks return and parsing
        // continues.
        throw exception;
    }

    /**
     * Compose the error message.
     */
    private String getErrorMessage(SAXParseException exception) {
        return "XML parsing problem, line " + exception.getLineNumber() + ": " + exception
                .getMessage();
    }
}
