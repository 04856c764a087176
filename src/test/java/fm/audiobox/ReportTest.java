/*
 * Checks error reporting against the running cloud. A report made through StaticReport has to
 * reach the notices listing with its message, its data and the folder of the one enabled drive. A
 * burst of reports from a single AirBrakeReport is cut off after ten. count() parses the notices
 * listing as a JSON array on each call, and the waits poll it.
 */
package fm.audiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import fm.audiobox.interfaces.IConfiguration;

import org.junit.Test;

public class ReportTest extends CloudSession {

  private static int count() throws Exception {
    return JsonParser.parseString( notices() ).getAsJsonArray().size();
  }

  @Test
  public void reportsReachTheNoticesWithTheirDataAndBurstsAreThrottled() throws Exception {
    // only the desktop drive is enabled: its folder goes with the report
    StaticAudioBox.setProperty( "fm.audiobox.upload.enabled", "false" );
    StaticAudioBox.setProperty( "fm.audiobox.stream.enabled", "true" );
    StaticAudioBox.setProperty( "fm.audiobox.stream.repository", "/music/stream-folder" );
    // The trailing strings are extra data; the notice must carry both the free text and the file
    // path.
    StaticReport.report( "Cannot save the MediaFile into DB", new IllegalStateException( "boom" ), "extra-data", "FILE", "/music/x.mp3" );
    Fixtures.waitFor( "the notice", 10, () -> count() == 1 );
    String notice = notices();
    assertTrue( notice, notice.contains( "Cannot save the MediaFile into DB" ) && notice.contains( "extra-data" ) && notice.contains( "/music/x.mp3" ) );
    assertTrue( notice, notice.contains( "StreamFolder" ) && notice.contains( "/music/stream-folder" ) );
    assertTrue( notice, !notice.contains( "UploadFolder" ) );

    // within the quiet window ten reports are sent, the rest dropped
    IConfiguration config = StaticAudioBox.getAbxConfig();
    // A new reporter built from the same configuration; the test expects ten of its reports to get
    // through, regardless of the notice already sent above.
    AirBrakeReport burst = new AirBrakeReport( config, config.getReportKey(), config.getReportUrl() );
    // The (String) cast picks the report overload that takes text as its second argument; all 13
    // reports go out at once.
    for ( int i = 0; i < 13; i++ ) burst.report( "burst " + i, (String) null );
    // The one earlier notice plus ten from the burst gives 11. After a further second the count
    // must still be 11, so the last three were dropped and not just late.
    Fixtures.waitFor( "ten more notices", 10, () -> count() >= 11 );
    Thread.sleep( 1000 );
    assertEquals( 11, count() );
  }
}
