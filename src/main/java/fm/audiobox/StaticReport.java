/*
 * Builds the error reporter on first use from the configuration's report key and URL, and passes
 * each report overload to it unchanged.
 */
package fm.audiobox;

import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.IReport;

/**
 * Static access to the application's one error reporter, sending to the notices address of the
 * configuration.
 */
public class StaticReport {

  private static IReport report;

  /**
   * Synchronized, so callers that arrive together on first use share one reporter; getAbxConfig
   * may build the AudioBox client along the way.
   */
  private static synchronized IReport getReport() {
    if ( report == null ) {
      IConfiguration config = StaticAudioBox.getAbxConfig();
      report = new AirBrakeReport( config, config.getReportKey(), config.getReportUrl() );
    }
    return report;
  }

  public static void report( String message, String extra ) {
    getReport().report( message, extra );
  }

  public static void report( Throwable exception, String extra ) {
    getReport().report( exception, extra );
  }

  public static void report( String message, Throwable exception, String extra ) {
    getReport().report( message, exception, extra );
  }

  public static void report( String message, Throwable exception, String extra, String... data ) {
    getReport().report( message, exception, extra, data );
  }
}
