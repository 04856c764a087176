package fm.audiobox;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsageTest {

  @Test
  public void helpPrintsTheOptionsAndAnUnknownOptionIsRefused() throws Exception {
    String help = Fixtures.startMain( "-help" );
    assertTrue( help, help.contains( "usage: AudioBox.fm Desktop" ) && help.contains( "-nogui" ) && help.contains( "-cloud_path" ) );

    // the environment flags are taken out before the options are read, both of them too
    String both = Fixtures.startMain( "-dev", "-test", "-help" );
    assertTrue( both, both.contains( "usage: AudioBox.fm Desktop" ) );

    String bogus = Fixtures.startMain( "-bogus" );
    assertTrue( bogus, bogus.contains( "Invalid arguments" ) && bogus.contains( "usage: AudioBox.fm Desktop" ) );
  }
}
