/*
 * Takes one desktop drive session from start to finish. A music folder of fixture files is built
 * and StartMain runs once without a GUI. The tests a_ to f_ then run in name order, because each
 * relies on the state the earlier ones left: registration, cloud and LAN streaming, folder
 * watching, cloud actions and finally clearing. Helpers read the account's media list from the
 * cloud's admin endpoint and read the drive's own database, whose file lives inside the music
 * folder.
 */
package fm.audiobox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import fm.audiobox.core.models.MediaFile;
import fm.audiobox.instance.InstanceManager;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.DBService;
import fm.audiobox.services.StreamerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One desktop drive session, as "-nogui -desktop_path DIR" starts it, taken through its jobs in order. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class DesktopDriveTest extends CloudSession {

  /**
   * Root of the watched folder, set once before any test and shared by all of them.
   */
  private static File music;

  @BeforeClass
  public static void startDrive() throws Exception {
    music = Fixtures.music( tmp.newFolder( "music" ) );
    Fixtures.startMain( "-nogui", "-u", Fixtures.EMAIL, "-p", Fixtures.PASSWORD, "-desktop_path", music.getAbsolutePath() );
  }

  /**
   * Scans the account's whole local media list for this filename and returns its token, or null
   * when none matches; the deletion test relies on that null.
   */
  private static String token( String filename ) throws Exception {
    for ( JsonObject media : Fixtures.media( cloud, Fixtures.EMAIL, "local" ) )
      if ( media.has( "filename" ) && media.get( "filename" ).getAsString().equals( filename ) ) return media.get( "token" ).getAsString();
    return null;
  }

  /**
   * Opens the drive's database fresh for each lookup and releases it in finally, so polling
   * through waitFor leaves no connection open; the tests read a null result as no row.
   */
  private static MediaFileTable row( String token ) throws Exception {
    DBService db = new DBService( music, StreamerService.getDBFileName() );
    try {
      return db.find( token );
    } finally {
      db.releaseConnection();
    }
  }

  /**
   * Returns the bytes from the first 0xff onward, which skips a tag up to the first frame sync;
   * for a.mp3 the tag is 10 header bytes, 10 frame-header bytes and 7 text bytes, so the audio
   * starts at offset 27, while b.mp3 has no tag and starts at 0.
   */
  private static byte[] audio( String path ) throws Exception {
    byte[] bytes = Files.readAllBytes( new File( music, path ).toPath() );
    int start = 0;
    while ( ( bytes[start] & 0xff ) != 0xff ) start++;
    return Arrays.copyOfRange( bytes, start, bytes.length );
  }

  @Test
  public void a_eachAudioFileIsRegisteredAsLocalAndTheChannelConnects() throws Exception {
    // Three because notes.txt is not audio; only the three .mp3 files are registered.
    Fixtures.waitFor( "three local files", 20, () -> Fixtures.media( cloud, Fixtures.EMAIL, "local" ).size() == 3 );
    Fixtures.waitFor( "their rows", 10, () -> row( token( "c.mp3" ) ) != null );
    // The row keeps the absolute path, including the folder whose name has a space.
    assertEquals( new File( music, "with space/c.mp3" ).getAbsolutePath(), row( token( "c.mp3" ) ).getFullpath() );
    Fixtures.waitFor( "the daemon channel", 15, () -> Fixtures.action( cloud, "name=check" ).equals( "sent" ) );
  }

  @Test
  public void b_theCloudStreamsALocalFileWholeAndInRanges() throws Exception {
    String base = "http://localhost:" + cloud.getPort() + "/stream/";
    // after its ID3 tag, the whole file
    HttpURLConnection whole = Fixtures.open( base + token( "a.mp3" ) );
    // The body streamed through the cloud is the file without its tag, so for a.mp3 it equals the
    // bytes from offset 27 onward.
    assertArrayEquals( audio( "a.mp3" ), Fixtures.body( whole ) );
    assertEquals( 200, whole.getResponseCode() );
    // a file without a tag comes whole, byte for byte
    assertArrayEquals( Files.readAllBytes( new File( music, "sub/b.mp3" ).toPath() ), Fixtures.body( Fixtures.open( base + token( "b.mp3" ) ) ) );

    HttpURLConnection range = Fixtures.open( base + token( "a.mp3" ), "Range", "bytes=100-199" );
    // Range offsets count within the tag-less audio, so bytes=100-199 maps to file bytes 127-226,
    // and the total in Content-Range is 20 frames of 417 bytes, 8340.
    assertArrayEquals( Arrays.copyOfRange( audio( "a.mp3" ), 100, 200 ), Fixtures.body( range ) );
    assertEquals( 206, range.getResponseCode() );
    assertEquals( "bytes 100-199/" + audio( "a.mp3" ).length, range.getHeaderField( "Content-Range" ) );

    // Sending back the full response's ETag as If-None-Match must get 304 Not Modified.
    assertEquals( 304, Fixtures.open( base + token( "a.mp3" ), "If-None-Match", whole.getHeaderField( "ETag" ) ).getResponseCode() );

    // known to the cloud, unknown to this computer
    MediaFile stranger = new MediaFile( StaticAudioBox.getAudioBox() );
    // The hash matches no file in the music folder, so after notifyAsLocal the drive holds no row
    // for the token it gets.
    stranger.setHash( "not-here" );
    stranger.notifyAsLocal( null );
    assertEquals( 404, Fixtures.open( base + stranger.getToken() ).getResponseCode() );
  }

  @Test
  public void c_browsersOnTheLanGetTheIconAndTheFile() throws Exception {
    // The LAN server on InstanceManager.PORT takes the user's auth token as the first path
    // segment.
    String base = "http://localhost:" + InstanceManager.PORT + "/" + StaticAudioBox.getCurrentUser().getAuthToken();
    assertArrayEquals( IAbxApplication.getResourceAsStream( "icons/audiobox_16.png" ).readAllBytes(), Fixtures.body( Fixtures.open( base + "/check" ) ) );

    // Unlike the cloud path, the LAN stream returns the file as stored, tag included, and its
    // ranges count from the file's first byte.
    byte[] file = Files.readAllBytes( new File( music, "a.mp3" ).toPath() );
    assertArrayEquals( file, Fixtures.body( Fixtures.open( base + "/stream/" + token( "a.mp3" ) ) ) );
    HttpURLConnection range = Fixtures.open( base + "/stream/" + token( "a.mp3" ), "Range", "bytes=100-199" );
    assertEquals( 206, range.getResponseCode() );
    assertArrayEquals( Arrays.copyOfRange( file, 100, 200 ), Fixtures.body( range ) );

    assertEquals( 404, Fixtures.open( base + "/stream/unknown" ).getResponseCode() );
    // A token other than the user's gets 404 even for /check.
    assertEquals( 404, Fixtures.open( "http://localhost:" + InstanceManager.PORT + "/wrong-token/check" ).getResponseCode() );
  }

  @Test
  public void d_filesAddedOrDeletedAfterStartFollow() throws Exception {
    // d.mp3 has no tag and 4 frames; the wait covers both the cloud entry and the database row,
    // since the folder is followed asynchronously.
    File added = Fixtures.mp3( new File( music, "sub/d.mp3" ), null, 4 );
    Fixtures.waitFor( "the added file", 30, () -> token( "d.mp3" ) != null && row( token( "d.mp3" ) ) != null );
    String token = token( "d.mp3" );
    assertTrue( added.delete() );
    // The token is taken before the delete because token("d.mp3") turns null once the entry is
    // gone, and the row must still be looked up by the old token.
    Fixtures.waitFor( "the deleted file", 30, () -> token( "d.mp3" ) == null && row( token ) == null );
  }

  @Test
  public void e_theCloudsActionsAreFollowed() throws Exception {
    PrintStream out = System.out;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured with autoflush so the printed message reaches the buffer; the original
    // stream comes back in finally, even on a timeout.
    System.setOut( new PrintStream( printed, true ) );
    try {
      Fixtures.action( cloud, "name=message&message=Hello%20there" );
      Fixtures.waitFor( "the message", 10, () -> printed.toString().contains( "- Hello there -" ) );
    } finally {
      System.setOut( out );
    }

    final String token = token( "c.mp3" );
    Fixtures.action( cloud, "name=uploadToCloud&file_name=" + token );
    // The cloud-source list was empty until now, so a size of one means the c.mp3 upload arrived.
    Fixtures.waitFor( "the upload", 15, () -> Fixtures.media( cloud, Fixtures.EMAIL, "cloud" ).size() == 1 );

    // disconnect: the drive stops and the LAN server no longer answers for it
    Fixtures.action( cloud, "name=disconnect" );
    String check = "http://localhost:" + InstanceManager.PORT + "/" + StaticAudioBox.getCurrentUser().getAuthToken() + "/check";
    // Polls /check on the LAN server until it answers 404.
    Fixtures.waitFor( "the drive to stop", 10, () -> Fixtures.open( check ).getResponseCode() == 404 );
  }

  @Test
  public void f_clearDesktopRemovesTheDatabaseAndEmptiesTheLocalPlaylist() throws Exception {
    // The running application is torn down and streaming switched off in the saved settings before
    // the second start; the session's database file must still exist at that point.
    StaticAudioBox.destroyApplication();
    StaticAudioBox.setProperty( "fm.audiobox.stream.enabled", "false" );
    StaticAudioBox.saveSettings();
    File db = new File( music, StreamerService.getDBFileName() );
    assertTrue( db.exists() );
    Fixtures.startMain( "-nogui", "-clear_desktop" );
    assertFalse( db.exists() );
    // Clearing deletes the database inside the music folder and leaves the account with no local
    // media.
    assertEquals( 0, Fixtures.media( cloud, Fixtures.EMAIL, "local" ).size() );
  }
}
