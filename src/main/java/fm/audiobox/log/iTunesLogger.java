/*
 * Routes status and error reports from the parser library's status-update interface into SLF4J.
 * Warnings, errors and fatal errors keep their exception, the base class's error printing is
 * replaced, and numeric status updates become info lines.
 */
package fm.audiobox.log;

import com.lannebex.itunes.parser.logging.DefaultParserStatusUpdateLogger;
import com.lannebex.logging.StatusUpdateLogger;

import fm.audiobox.services.jobs.itunes.iTunesSimpleParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class iTunesLogger extends DefaultParserStatusUpdateLogger implements StatusUpdateLogger {

    /**
     * Named after the parser class rather than this one, so the output is filed under that
     * parser's logger.
     */
    private static final Logger log = LoggerFactory.getLogger( iTunesSimpleParser.class );

    @Override
    public void debug( String debugMessage ) {
        log.debug( debugMessage );
    }

    public void warn(String errorMessage, Exception e, boolean recoverableError) {
        log.warn( errorMessage, e );
    }

    public void error(String errorMessage, Exception e, boolean recoverableError) {
        log.error( errorMessage, e );
    }

    /**
     * Fatal reports go to error level because SLF4J has no fatal level; none of the three methods
     * uses the recoverable flag.
     */
    public void fatal(String errorMessage, Exception e, boolean recoverableError) {
        log.error( errorMessage, e );
    }

    /**
     * The type number is printed as is: type 3 with "done" gives "Message: 3 - done".
     */
    public void statusUpdate(int updateMessageType, String extraInfo) {
        log.info( "Message: " + updateMessageType + " - " + extraInfo );
    }

    /**
     * Only the type and message reach info level; the stack trace goes to debug, so it is not
     * shown unless debug logging is on.
     */
    @Override
    protected void printError( String errorType, String errorMessage, Exception e, boolean recoverableError ) {
        log.info( "[" + errorType + "] " + errorMessage );
        if ( e != null ) {
            log.debug( "", e );
        }
    }

}
