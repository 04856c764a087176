package fm.audiobox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import standin.CloudStandIn;

/** Base of the tests that run the application against the cloud stand-in, one per test class. */
public abstract class CloudSession {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  protected static CloudStandIn cloud;

  @BeforeClass
  public static void startCloud() throws Exception {
    cloud = Fixtures.startCloud( tmp.newFolder( "storage" ) );
  }

  /** The error reports the stand-in received, as JSON */
  protected static String notices() throws Exception {
    return Fixtures.get( "http://localhost:" + cloud.getPort() + "/notices" );
  }

  @AfterClass
  public static void stopCloud() {
    StaticAudioBox.destroyApplication();
    cloud.stop();
  }
}
