package fm.audiobox.instance;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one application per user: the first instance holds the fixed port with a local HTTP
 * server, which also serves direct streams to browsers on the LAN through the handler set last.
 */
public class InstanceManager {

  private static final Logger log = LoggerFactory.getLogger( InstanceManager.class );

  public static final int PORT = 51432;

  public enum Status { OK, ALREADY_RUNNING }

  private static Server server;
  private static volatile Handler handler;

  public static synchronized Status registerInstance() {
    Server s = new Server( new InetSocketAddress( PORT ) );
    s.setHandler( new AbstractHandler() {
      @Override
      public void handle( String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
        Handler current = handler;
        if ( current != null ) {
          current.handle( target, baseRequest, request, response );
        }
      }
    } );
    try {
      s.start();
      server = s;
      return Status.OK;
    } catch ( Exception e ) {
      log.warn( "Port " + PORT + " is taken: " + e.getMessage() );
      try {
        s.stop();
      } catch ( Exception ignored ) {
      }
      return Status.ALREADY_RUNNING;
    }
  }

  public static synchronized void unregisterInstance() {
    if ( server != null ) {
      try {
        server.stop();
      } catch ( Exception e ) {
        log.error( "Cannot stop the instance server", e );
      }
      server = null;
    }
  }

  /** What serves the requests; null clears it */
  public static void setHandler( Handler h ) {
    handler = h;
  }
}
