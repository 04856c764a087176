package fm.audiobox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fm.audiobox.instance.InstanceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.CloudStandIn;

/** Shared by the tests: the cloud stand-in on a free port, sample audio files, HTTP helpers. */
public class Fixtures {

  public static final String EMAIL = "me@example.com";
  public static final String PASSWORD = "secret";

  /** Starts the stand-in with accounts for every permission and points the app at it. */
  public static CloudStandIn startCloud( File storage ) throws IOException {
    CloudStandIn cloud = new CloudStandIn( 0, storage );
    cloud.addAccount( EMAIL, PASSWORD, "Jane Doe", true, true );
    cloud.addAccount( "nocloud@example.com", PASSWORD, "", false, true );
    cloud.addAccount( "nolocal@example.com", PASSWORD, "", true, false );
    cloud.start();
    System.setProperty( "abx.cloud", "http://localhost:" + cloud.getPort() );
    new File( StaticAudioBox.SETTINGS_FILE_PATH ).delete();
    return cloud;
  }

  /** An MPEG audio file: an optional ID3v2 tag with a title, then frames of varying bytes. */
  public static File mp3( File file, String title, int frames ) throws IOException {
    file.getParentFile().mkdirs();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if ( title != null ) {
      byte[] text = ( "\0" + title ).getBytes( StandardCharsets.ISO_8859_1 );
      int size = 10 + text.length;
      out.write( new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) ( size >> 7 ), (byte) ( size & 0x7f ) } );
      out.write( new byte[] { 'T', 'I', 'T', '2', 0, 0, 0, (byte) text.length, 0, 0 } );
      out.write( text );
    }
    for ( int i = 0; i < frames; i++ ) {
      out.write( new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0 } );
      for ( int j = 0; j < 413; j++ ) out.write( ( file.getName().hashCode() + i * 7 + j ) & 0xff );
    }
    Files.write( file.toPath(), out.toByteArray() );
    return file;
  }

  /** A folder of three audio files (one in a folder with a space) and a text file */
  public static File music( File dir ) throws IOException {
    mp3( new File( dir, "a.mp3" ), "Song A", 20 );
    mp3( new File( dir, "sub/b.mp3" ), null, 15 );
    mp3( new File( dir, "with space/c.mp3" ), "Song C", 10 );
    Files.write( new File( dir, "notes.txt" ).toPath(), "not audio".getBytes() );
    return dir;
  }

  public static HttpURLConnection open( String url, String... headers ) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
    for ( int i = 0; i + 1 < headers.length; i += 2 ) connection.setRequestProperty( headers[i], headers[i + 1] );
    return connection;
  }

  public static byte[] body( HttpURLConnection connection ) throws IOException {
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    return in == null ? new byte[0] : in.readAllBytes();
  }

  public static String get( String url ) throws IOException {
    return new String( body( open( url ) ), StandardCharsets.UTF_8 );
  }

  /** The media files the stand-in holds for the account, with the given source */
  public static List<JsonObject> media( CloudStandIn cloud, String email, String source ) throws IOException {
    List<JsonObject> list = new ArrayList<JsonObject>();
    JsonArray all = JsonParser.parseString( get( "http://localhost:" + cloud.getPort() + "/admin/media?email=" + email ) ).getAsJsonArray();
    for ( JsonElement item : all )
      if ( item.getAsJsonObject().get( "source" ).getAsString().equals( source ) ) list.add( item.getAsJsonObject() );
    return list;
  }

  public static String action( CloudStandIn cloud, String query ) throws IOException {
    return get( "http://localhost:" + cloud.getPort() + "/admin/action?email=" + EMAIL + "&" + query );
  }

  public static void waitFor( String what, int seconds, Callable<Boolean> condition ) throws Exception {
    long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis( seconds );
    while ( !condition.call() ) {
      if ( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting for " + what );
      Thread.sleep( 200 );
    }
  }

  /** Runs StartMain in this JVM, as a new process would (the instance of an earlier start let go), and returns what it printed */
  public static String startMain( String... args ) throws Exception {
    InstanceManager.unregisterInstance();
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream capture = new PrintStream( printed, true );
    System.setOut( capture );
    System.setErr( capture );
    try {
      // StartMain lives in the unnamed package, reachable only by name
      Class.forName( "StartMain" ).getMethod( "main", String[].class ).invoke( null, (Object) args );
    } finally {
      System.setOut( out );
      System.setErr( err );
    }
    return printed.toString();
  }

  /** Runs StartMain in a JVM of its own, as a user starts it, and returns what it printed */
  public static String startMainProcess( String... args ) throws Exception {
    List<String> command = new ArrayList<String>( Arrays.asList( System.getProperty( "java.home" ) + "/bin/java",
        "-cp", System.getProperty( "java.class.path" ), "-Duser.home=" + System.getProperty( "user.home" ),
        "-Dabx.cloud=" + System.getProperty( "abx.cloud" ), "StartMain" ) );
    command.addAll( Arrays.asList( args ) );
    Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
    String printed = new String( process.getInputStream().readAllBytes() );
    process.waitFor( 60, TimeUnit.SECONDS );
    return printed;
  }
}
