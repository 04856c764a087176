package fm.audiobox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fm.audiobox.i18n.Texts;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

public class UsageTest {

  @Test
  public void helpPrintsTheOptionsAndAnUnknownOptionIsRefused() throws Exception {
    String help = Fixtures.startMain( "-help" );
    assertTrue( help, help.contains( "usage: AudioBox.fm Desktop" ) && help.contains( "-nogui" ) && help.contains( "-cloud_path" ) );

    String bogus = Fixtures.startMain( "-bogus" );
    assertTrue( bogus, bogus.contains( "Invalid arguments" ) && bogus.contains( "usage: AudioBox.fm Desktop" ) );
  }

  @Test
  public void everyTextHasItsMessage() throws Exception {
    for ( Field field : Texts.class.getFields() )
      if ( Modifier.isStatic( field.getModifiers() ) && field.getType() == String.class )
        assertNotNull( "no message for " + field.getName(), field.get( null ) );
    assertTrue( Texts.get( Texts.error_db_not_loaded, "boom" ).contains( "boom" ) );
  }
}
