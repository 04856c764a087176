/*
 * Checks that when the cloud offers only version 1.0.0, the update check finds nothing and says so
 * on standard output only when asked to. System.out is swapped for a buffer for the duration of
 * the test and put back in finally, together with stopping the cloud.
 */
package fm.audiobox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fm.audiobox.i18n.Texts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CloudStandIn;

public class UpdatesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void nothingNewerIsSaidOnlyWhenAsked() throws Exception {
    CloudStandIn cloud = Fixtures.startCloud( tmp.newFolder( "storage" ) );
    cloud.offerUpdate( "1.0.0", tmp.newFile( "old.jar" ) );
    new CLIApplication();
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer at once.
    System.setOut( new PrintStream( printed, true ) );
    try {
      // With false the check stays silent: no text about missing updates.
      assertFalse( Updates.checkUpdates( false ) );
      assertFalse( printed.toString(), printed.toString().contains( Texts.no_updates_found ) );
      // With true the same result is announced with Texts.no_updates_found.
      assertFalse( Updates.checkUpdates( true ) );
      assertTrue( printed.toString(), printed.toString().contains( Texts.no_updates_found ) );
      // No updates_ entry may appear in the parent of the application folder.
      assertFalse( new File( IAbxApplication.getAppDir() ).getParentFile().list( ( dir, name ) -> name.startsWith( "updates_" ) ).length > 0 );
    } finally {
      System.setOut( out );
      cloud.stop();
    }
  }
}
