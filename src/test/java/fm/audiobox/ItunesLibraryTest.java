/*
 * Checks the iTunes import end to end: the parser on a generated library plist, then the cloud
 * drive uploading its tracks and playlist, then the desktop drive registering the tracks and
 * following rewrites of the file. The tests share the static music folder and library file set up
 * once in start. Media and playlists are read back from the running cloud through Fixtures.
 * writeLibrary takes the ids of the Music playlist, and that list is the only thing test c changes
 * when it rewrites the library.
 */
package fm.audiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fm.audiobox.services.jobs.Song;
import fm.audiobox.services.jobs.itunes.iTunesSimpleParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests run as a_, b_, c_ because they share one library file and one cloud, and c rewrites
 * the library that the earlier tests read.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ItunesLibraryTest extends CloudSession {

  /**
   * Set once in start and never reassigned; track builds its Location paths from music.
   */
  private static File music;
  private static File library;

  private static String track( int id, String name, String path, boolean disabled ) {
    return "<key>" + id + "</key><dict><key>Track ID</key><integer>" + id + "</integer><key>Name</key><string>" + name
        + "</string><key>Kind</key><string>MPEG audio file</string><key>Year</key><integer>2001</integer>"
        + ( disabled ? "<key>Disabled</key><true/>" : "" ) + "<key>Location</key><string>file://localhost"
        + new File( music, path ).getAbsolutePath().replace( " ", "%20" ) + "</string></dict>\n";
  }

  /**
   * The Playlist Items array, one dict per id that refers to a Track ID; no ids give an empty
   * array.
   */
  private static String items( int... ids ) {
    StringBuilder items = new StringBuilder( "<key>Playlist Items</key><array>" );
    for ( int id : ids ) items.append( "<dict><key>Track ID</key><integer>" + id + "</integer></dict>" );
    return items.append( "</array>" ).toString();
  }

  /** A library of a, c (with a space in its path), a disabled b and a missing file; one user playlist */
  private static void writeLibrary( int... musicIds ) throws Exception {
    // Four tracks and four playlists: the master Library, the Music playlist made of musicIds, a
    // Smart one and the user's Road trip with tracks 1 and 3. Test a expects only Road trip among
    // the custom playlists, so the parser must leave out the master, Music and smart ones.
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
        + "<plist version=\"1.0\"><dict><key>Major Version</key><integer>1</integer><key>Tracks</key><dict>\n"
        + track( 1, "Song A", "a.mp3", false ) + track( 2, "Song B", "sub/b.mp3", true ) + track( 3, "Song C", "with space/c.mp3", false )
        + track( 4, "Gone", "gone.mp3", false ) + "</dict><key>Playlists</key><array>\n"
        + "<dict><key>Name</key><string>Library</string><key>Master</key><true/>" + items( 1, 2, 3, 4 ) + "</dict>\n"
        + "<dict><key>Name</key><string>Music</string><key>Music</key><true/>" + items( musicIds ) + "</dict>\n"
        + "<dict><key>Name</key><string>Smart</string><key>Smart Info</key><data>AQ==</data>" + items( 1 ) + "</dict>\n"
        + "<dict><key>Name</key><string>Road trip</string>" + items( 1, 3 ) + "</dict>\n</array></dict></plist>\n";
    // Overwrites the file in place at the same path, which is what the desktop drive in test c has
    // to notice.
    Files.write( library.toPath(), xml.getBytes( "UTF-8" ) );
  }

  @BeforeClass
  public static void start() throws Exception {
    // Both folders come from the shared temporary folder, so their paths change from run to run.
    // The Music playlist starts with all four tracks.
    music = Fixtures.music( tmp.newFolder( "music" ) );
    library = new File( tmp.newFolder( "itunes" ), "iTunes Music Library.xml" );
    writeLibrary( 1, 2, 3, 4 );
  }

  /**
   * Filenames of the test user's media with the given source ("cloud" or "local" below), sorted by
   * natural order so the assertions don't depend on the order the cloud lists them in.
   */
  private static List<String> names( String source ) throws Exception {
    List<String> names = new ArrayList<String>();
    for ( JsonObject media : Fixtures.media( cloud, Fixtures.EMAIL, source ) ) names.add( media.get( "filename" ).getAsString() );
    names.sort( null );
    return names;
  }

  @Test
  public void a_theParserReadsTracksAndUserPlaylistsAndRefusesOtherXml() throws Exception {
    iTunesSimpleParser parser = new iTunesSimpleParser( library );
    parser.parse();
    List<String> titles = new ArrayList<String>();
    // Song B is absent because it is disabled. The remaining titles keep the order of the Tracks
    // dict, and Gone is listed even though test b does not expect its file to be uploaded.
    for ( Song song : parser.getTracks() ) titles.add( song.title );
    assertEquals( Arrays.asList( "Song A", "Song C", "Gone" ), titles );
    // The year comes back as the text "2001", not as a number.
    assertEquals( "2001", parser.getTracks().get( 0 ).year );
    assertEquals( Arrays.asList( "Road trip" ), parser.getCustomPlaylists() );
    // Playlist entries are absolute file paths, with the %20 of the Location decoded to a space.
    assertEquals( Arrays.asList( new File( music, "a.mp3" ).getAbsolutePath(), new File( music, "with space/c.mp3" ).getAbsolutePath() ),
        parser.getTracksByPlaylist( "Road trip" ) );

    File other = tmp.newFile( "other.xml" );
    // Well-formed XML that is no plist must make parse throw IllegalArgumentException. Any other
    // exception, or none, fails the test.
    Files.write( other.toPath(), "<?xml version=\"1.0\"?><catalog><book/></catalog>".getBytes() );
    try {
      new iTunesSimpleParser( other ).parse();
      fail( "not an iTunes library" );
    } catch ( IllegalArgumentException expected ) {
    }
  }

  @Test
  public void b_theCloudDriveUploadsTheLibrarysTracksAndPlaylists() throws Exception {
    Fixtures.startMain( "-nogui", "-u", Fixtures.EMAIL, "-p", Fixtures.PASSWORD, "-cloud_path", library.getAbsolutePath(), "-cloud_itunes" );
    // The media are checked right after the playlist shows up, so the drive has to create the
    // playlist after its tracks.
    Fixtures.waitFor( "the playlist", 20, () -> Fixtures.get( "http://localhost:" + cloud.getPort() + "/admin/playlists?email=" + Fixtures.EMAIL ).contains( "Road trip" ) );
    // Only a and c: Song B is disabled and gone.mp3 must not be uploaded.
    assertEquals( Arrays.asList( "a.mp3", "c.mp3" ), names( "cloud" ) );
    JsonObject playlists = JsonParser.parseString( Fixtures.get( "http://localhost:" + cloud.getPort() + "/admin/playlists?email=" + Fixtures.EMAIL ) ).getAsJsonObject();
    // The listing is a JSON object keyed by playlist name; Road trip holds its two tracks, 1 and
    // 3.
    assertEquals( 2, playlists.getAsJsonArray( "Road trip" ).size() );
  }

  @Test
  public void c_theDesktopDriveRegistersThemAndFollowsTheLibrarysChanges() throws Exception {
    Fixtures.startMain( "-nogui", "-u", Fixtures.EMAIL, "-p", Fixtures.PASSWORD, "-desktop_path", library.getAbsolutePath(), "-desktop_itunes" );
    Fixtures.waitFor( "the local files", 20, () -> names( "local" ).equals( Arrays.asList( "a.mp3", "c.mp3" ) ) );

    // a library caught half written is no list of tracks: nothing is reported deleted
    byte[] whole = Files.readAllBytes( library.toPath() );
    // More than a second passes before the rewrite, so its modification time differs from the
    // previous write even where timestamps have one-second resolution.
    Thread.sleep( 1100 );
    Files.write( library.toPath(), Arrays.copyOf( whole, whole.length / 2 ) );
    // The drive gets 14 seconds to react to the broken file before both tracks are checked to
    // still be registered.
    Thread.sleep( 14000 );
    assertEquals( Arrays.asList( "a.mp3", "c.mp3" ), names( "local" ) );

    // Only the Music playlist changes, to tracks 1 and 2. Track 3 stays in Tracks and in Road
    // trip, yet c.mp3 has to disappear locally, so the desktop drive goes by the Music playlist; b
    // stays out because it is disabled.
    writeLibrary( 1, 2 );
    Fixtures.waitFor( "c to be destroyed", 40, () -> names( "local" ).equals( Arrays.asList( "a.mp3" ) ) );
    // Dropping the local record leaves the cloud copy of c.mp3 in place.
    assertTrue( names( "cloud" ).contains( "c.mp3" ) );

    // started again with the library unchanged, after a clean stop: the tracks stay
    StaticAudioBox.destroyApplication();
    Thread.sleep( 1100 );
    // initApplication must return an empty result. Five seconds later the local media must still
    // be just a.mp3, so the restart against the unchanged file neither brings c back nor drops a.
    assertTrue( StaticAudioBox.initApplication().isEmpty() );
    Thread.sleep( 5000 );
    assertEquals( Arrays.asList( "a.mp3" ), names( "local" ) );
  }
}
