/*
 * Runs the command-line application against the test cloud. A login prints the user's statistics
 * and stores the settings, and the level given with -log overrides the stored verbose flag. A log
 * file is written, and a second process is refused while this JVM holds the instance port. A wrong
 * password from a -config file ends with the login error and the usage. loadSettings turns the
 * stored verbose flag into the ERROR or INFO level.
 */
package fm.audiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.audiobox.i18n.Texts;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class CommandLineSessionTest extends CloudSession {

  @Test
  public void loginPrintsTheUserAndKeepsTheSettingsAndTheSecondStartIsRefused() throws Exception {
    // the level given with -log holds over the stored tray toggle
    Files.write( new File( StaticAudioBox.SETTINGS_FILE_PATH ).toPath(), "fm.audiobox.verbose-logger=false\n".getBytes() );
    // The stored "false" alone would give ERROR, but "-log debug" is in the launch arguments, so
    // the expected level is DEBUG.
    String printed = Fixtures.startMain( "-nogui", "-u", Fixtures.EMAIL, "-p", Fixtures.PASSWORD, "-log", "debug" );
    assertTrue( printed, printed.contains( "Real name: Jane Doe" ) );
    assertTrue( printed, printed.contains( "Media files count: 0" ) && printed.contains( "Playlists count: 2" ) && printed.contains( "Total play count: 0" ) );
    assertEquals( Level.DEBUG, ( (Logger) LoggerFactory.getLogger( "fm.audiobox" ) ).getLevel() );

    String settings = new String( Files.readAllBytes( new File( StaticAudioBox.SETTINGS_FILE_PATH ).toPath() ) );
    assertTrue( settings, settings.contains( "fm.audiobox.email=" + Fixtures.EMAIL ) );
    File log = new File( IAbxApplication.getWorkingDirectory(), "audiobox.log" );
    assertTrue( "log file in the working directory", log.length() > 0 );

    // this JVM holds the instance: a second start is refused
    String second = Fixtures.startMainProcess( "-nogui", "-u", Fixtures.EMAIL, "-p", Fixtures.PASSWORD );
    assertTrue( second, second.contains( Texts.application_already_running ) );
  }

  @Test
  public void aWrongPasswordFromAConfigFileEndsWithTheLoginErrorAndTheUsage() throws Exception {
    File config = tmp.newFile( "other.properties" );
    Files.write( config.toPath(), ( "fm.audiobox.email=" + Fixtures.EMAIL + "\nfm.audiobox.password=wrong\n" ).getBytes() );
    String printed = Fixtures.startMainProcess( "-nogui", "-config", config.getAbsolutePath() );
    assertTrue( printed, printed.contains( "Login error using configuration: " + config.getAbsolutePath() ) );
    assertTrue( printed, printed.contains( "usage: AudioBox.fm Desktop" ) );
  }

  @Test
  public void theStoredVerboseLoggerSetsTheLevelWhenTheSettingsLoad() throws Exception {
    String path = StaticAudioBox.SETTINGS_FILE_PATH;
    try {
      // Points the settings at a temporary file; the finally block restores the path for the other
      // tests.
      StaticAudioBox.SETTINGS_FILE_PATH = tmp.newFile( "verbose.properties" ).getAbsolutePath();
      // loadSettings sets the level only when an application is registered and its launch
      // arguments lack "-log"; the assertions below rely on this new CLIApplication meeting both.
      new CLIApplication();
      StaticAudioBox.setProperty( "fm.audiobox.verbose-logger", "false" );
      StaticAudioBox.saveSettings();
      StaticAudioBox.loadSettings();
      // "false" maps to ERROR; after saving "true", the next load gives INFO.
      assertEquals( Level.ERROR, ( (Logger) LoggerFactory.getLogger( "fm.audiobox" ) ).getLevel() );
      StaticAudioBox.setProperty( "fm.audiobox.verbose-logger", "true" );
      StaticAudioBox.saveSettings();
      StaticAudioBox.loadSettings();
      assertEquals( Level.INFO, ( (Logger) LoggerFactory.getLogger( "fm.audiobox" ) ).getLevel() );
    } finally {
      StaticAudioBox.SETTINGS_FILE_PATH = path;
    }
  }
}
