package fm.audiobox.interfaces;

/**
 * Sends error reports; extra is free text, data alternating key/value pairs.
 */
public interface IReport {

  public void report( String message, String extra );

  public void report( Throwable exception, String extra );

  public void report( String message, Throwable exception, String extra );

  public void report( String message, Throwable exception, String extra, String... data );
}
