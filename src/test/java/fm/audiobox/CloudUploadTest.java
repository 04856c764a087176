/*
 * Runs the command-line application against the test cloud and checks uploads. A watched folder is
 * uploaded once and later files are picked up. After a restart, a moved file keeps its token and
 * only its DB row changes. A failed upload sends a notice naming the file. initApplication returns
 * the matching error for each reason a service cannot start. The cloud and temporary folder are
 * shared by the whole class through CloudSession.
 */
package fm.audiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.audiobox.core.models.Error;
import fm.audiobox.i18n.Texts;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.DBService;
import fm.audiobox.services.UploaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CloudUploadTest extends CloudSession {

  /**
   * File names of the media in the test user's "cloud" playlist.
   */
  private static List<String> uploaded() throws Exception {
    List<String> names = new ArrayList<String>();
    for ( com.google.gson.JsonObject media : Fixtures.media( cloud, Fixtures.EMAIL, "cloud" ) )
      names.add( media.get( "filename" ).getAsString() );
    return names;
  }

  /**
   * Opens the uploader's DB file in the folder for a single lookup and releases the connection
   * each time.
   */
  private static MediaFileTable row( File folder, File file ) throws Exception {
    DBService db = new DBService( folder, UploaderService.getDBFileName() );
    try {
      return db.findByFullPath( file.getAbsolutePath() );
    } finally {
      db.releaseConnection();
    }
  }

  @Test
  public void aFolderIsUploadedOnceWatchedAndMovesOnlyUpdateTheirRow() throws Exception {
    final File music = Fixtures.music( tmp.newFolder( "music" ) );
    Fixtures.startMain( "-nogui", "-u", Fixtures.EMAIL, "-p", Fixtures.PASSWORD, "-cloud_path", music.getAbsolutePath() );
    // Waits for the DB row of a.mp3 as well as three cloud entries, so the token lookups below
    // find rows.
    Fixtures.waitFor( "three uploads", 20, () -> uploaded().size() == 3 && row( music, new File( music, "a.mp3" ) ) != null );
    assertTrue( uploaded().containsAll( java.util.Arrays.asList( "a.mp3", "b.mp3", "c.mp3" ) ) );
    // the tag's title went with the upload
    assertEquals( "Song A", Fixtures.media( cloud, Fixtures.EMAIL, "cloud" ).stream()
        .filter( m -> m.get( "filename" ).getAsString().equals( "a.mp3" ) ).findFirst().get().get( "title" ).getAsString() );

    // added after start: uploaded within the poll interval
    Fixtures.mp3( new File( music, "sub/d.mp3" ), null, 5 );
    Fixtures.waitFor( "the new file's upload", 30, () -> uploaded().contains( "d.mp3" ) );

    // a second start uploads nothing again; a moved file keeps its token and gets its new path
    StaticAudioBox.destroyApplication();
    // A short pause after stopping the services, before the file is renamed.
    Thread.sleep( 300 );
    String token = row( music, new File( music, "sub/b.mp3" ) ).getToken();
    File moved = new File( music, "b-moved.mp3" );
    assertTrue( new File( music, "sub/b.mp3" ).renameTo( moved ) );
    // Restarts the services from the settings already in memory; an empty list means no service
    // failed its checks.
    assertTrue( StaticAudioBox.initApplication().isEmpty() );
    Fixtures.waitFor( "the moved file's row", 20, () -> row( music, moved ) != null );
    // The same token shows the move only rewrote the path instead of uploading again.
    assertEquals( token, row( music, moved ).getToken() );
  }

  @Test
  public void aFailedUploadIsReportedWithItsFile() throws Exception {
    // the stand-in cannot store what it receives: the upload fails with 500
    File storage = new File( tmp.getRoot(), "storage" );
    File aside = new File( tmp.getRoot(), "storage-aside" );
    // A plain file takes the storage folder's name, so the test cloud cannot store uploads; the
    // finally block puts the folder back for the other tests.
    assertTrue( storage.renameTo( aside ) && storage.createNewFile() );
    try {
      final File song = Fixtures.mp3( new File( tmp.newFolder( "failing" ), "x.mp3" ), null, 5 );
      Fixtures.startMain( "-nogui", "-u", Fixtures.EMAIL, "-p", Fixtures.PASSWORD, "-cloud_path", song.getParent() );
      // The notice must carry both the uploader's message and the file's absolute path.
      Fixtures.waitFor( "the upload's notice", 20, () -> {
        String notices = notices();
        return notices.contains( "[UPLOADER] Cannot upload mediafile" ) && notices.contains( song.getAbsolutePath() );
      } );
    } finally {
      StaticAudioBox.destroyApplication();
      assertTrue( storage.delete() && aside.renameTo( storage ) );
    }
  }

  @Test
  public void initApplicationReportsWhatKeepsAServiceFromStarting() throws Exception {
    // Stops the services a test that ran earlier may have left running.
    StaticAudioBox.destroyApplication();
    // This user has no cloud permission, so the first check fails.
    StaticAudioBox.setEmail( "nocloud@example.com" );
    StaticAudioBox.setPassword( Fixtures.PASSWORD );
    StaticAudioBox.login();
    StaticAudioBox.setProperty( "fm.audiobox.upload.enabled", "true" );
    StaticAudioBox.setProperty( "fm.audiobox.stream.enabled", "false" );
    // The stream is disabled, so the one error returned is the upload's.
    assertEquals( Texts.error_cloud_is_not_enabled, only( StaticAudioBox.initApplication() ) );

    StaticAudioBox.setEmail( Fixtures.EMAIL );
    StaticAudioBox.login();
    StaticAudioBox.setProperty( "fm.audiobox.upload.repository", "" );
    assertEquals( Texts.error_no_upload_folder_specified, only( StaticAudioBox.initApplication() ) );
    // A path that does not exist passes the empty check and fails the existence check.
    StaticAudioBox.setProperty( "fm.audiobox.upload.repository", new File( tmp.getRoot(), "missing" ).getAbsolutePath() );
    assertEquals( Texts.error_invalid_upload_folder, only( StaticAudioBox.initApplication() ) );

    StaticAudioBox.setProperty( "fm.audiobox.upload.enabled", "false" );
    StaticAudioBox.setProperty( "fm.audiobox.stream.enabled", "true" );
    StaticAudioBox.setProperty( "fm.audiobox.stream.repository", "" );
    assertEquals( Texts.error_no_stream_folder_specified, only( StaticAudioBox.initApplication() ) );

    // the folder watcher wants a folder, not a file
    StaticAudioBox.setProperty( "fm.audiobox.stream.service-type", "folder_watcher" );
    StaticAudioBox.setProperty( "fm.audiobox.stream.repository", tmp.newFile( "plain.txt" ).getAbsolutePath() );
    // The file exists, so every check in initApplication passes; this error comes from the
    // streamer's own init.
    assertEquals( Texts.error_invalid_folder_specified, only( StaticAudioBox.initApplication() ) );
  }

  private static String only( List<Error> errors ) {
    // Exactly one error is expected; its message is returned for comparison.
    assertEquals( 1, errors.size() );
    return errors.get( 0 ).getMessage();
  }
}
