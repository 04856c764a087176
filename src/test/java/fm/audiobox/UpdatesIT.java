/*
 * Runs the built jar in its own JVM against a local cloud that offers version 9.9.9, and checks
 * the whole update. The running jar has to be replaced by the offered one, the launcher beside it
 * run with the original arguments, and no updates_ leftovers may remain in the application folder.
 * The launcher is a shell script that only writes its arguments into the file restarted, so the
 * restart can be observed without starting the application again. The test needs
 * target/audiobox.jar and target/original-audiobox.jar from the build, and a /bin/sh.
 */
package fm.audiobox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CloudStandIn;

/** Runs the packaged jar as a user does; its launcher is replaced by one that records the restart. */
public class UpdatesIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aNewerVersionReplacesTheJarAndRestartsThroughTheLauncher() throws Exception {
    CloudStandIn cloud = Fixtures.startCloud( tmp.newFolder( "storage" ) );
    Process process = null;
    // The jar offered as the update; the final check wants the installed jar to match this file
    // byte for byte.
    File newer = new File( "target/original-audiobox.jar" );
    cloud.offerUpdate( "9.9.9", newer );
    try {
      File app = tmp.newFolder( "app" );
      File jar = new File( app, "audiobox.jar" );
      // The jar runs from a copy in a temporary folder, so replacing it leaves the build output
      // alone.
      Files.copy( new File( "target/audiobox.jar" ).toPath(), jar.toPath() );
      File restarted = new File( app, "restarted" );
      File launcher = new File( app, "AudioBoxDesktop" );
      // echo "$@" writes the arguments separated by single spaces, which is the form the
      // comparison below expects.
      Files.write( launcher.toPath(), ( "#!/bin/sh\necho \"$@\" > '" + restarted.getAbsolutePath() + "'\n" ).getBytes() );
      launcher.setExecutable( true );

      // user.home points at an empty temporary folder, abx.cloud sends the client to the local
      // cloud, and all output goes to output.log in the app folder.
      process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-Duser.home=" + tmp.newFolder( "home" ),
          "-Dabx.cloud=http://localhost:" + cloud.getPort(), "-jar", jar.getAbsolutePath(), "-nogui", "-u", Fixtures.EMAIL, "-p", Fixtures.PASSWORD )
          .redirectErrorStream( true ).redirectOutput( new File( app, "output.log" ) ).start();
      // waitFor gives false if the JVM is still running after 60 seconds; the update must make the
      // application exit by itself.
      assertTrue( "the application exits for its restart", process.waitFor( 60, TimeUnit.SECONDS ) );
      // The launcher may finish writing after the JVM has gone, so its file is polled until it has
      // content.
      Fixtures.waitFor( "the launcher", 10, () -> restarted.exists() && restarted.length() > 0 );

      assertEquals( "-nogui -u " + Fixtures.EMAIL + " -p " + Fixtures.PASSWORD, new String( Files.readAllBytes( restarted.toPath() ) ).trim() );
      assertArrayEquals( Files.readAllBytes( newer.toPath() ), Files.readAllBytes( jar.toPath() ) );
      assertEquals( 0, app.listFiles( ( dir, name ) -> name.startsWith( "updates_" ) ).length );
    } finally {
      // Stops the JVM if it is still running, for example when an assertion failed before it
      // exited.
      if ( process != null ) process.destroyForcibly();
      cloud.stop();
    }
  }
}
