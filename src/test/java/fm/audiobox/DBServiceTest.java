/*
 * Checks two DBService behaviours on a database created in a JUnit temporary folder. The first
 * checks that the folders found and deleted as absent from a path list are exactly the stored ones
 * not in it. The second checks that, with absolute media paths on, a file's reference path is its
 * absolute path.
 */
package fm.audiobox;

import static org.junit.Assert.assertEquals;

import fm.audiobox.models.FolderTable;
import fm.audiobox.services.DBService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBServiceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void foldersNotInTheListAreTheStoredOnesInNoneOfThePathsAndOnlyTheyAreDeleted() throws Exception {
    DBService db = new DBService( tmp.getRoot(), "test.db" );
    List<String> existing = new ArrayList<String>();
    // Twenty-three folders are stored and all but /folder17/ go into the list, so exactly one
    // stored path is missing from it.
    for ( int i = 0; i < 23; i++ ) {
      FolderTable folder = db.createFolder();
      folder.setFullpath( "/folder" + i + "/" );
      FolderTable.save( folder );
      if ( i != 17 ) existing.add( folder.getFullpath() );
    }
    List<FolderTable> gone = db.findFoldersNotIn( existing );
    assertEquals( 1, gone.size() );
    assertEquals( "/folder17/", gone.get( 0 ).getFullpath() );
    // deleting them keeps the row of every path, whatever batch it falls in
    db.deleteFolderNotIn( existing );
    // A path that matches no row makes findFoldersNotIn return every remaining row, so the count
    // must equal the 22 listed paths, proving only /folder17/ was deleted.
    assertEquals( existing.size(), db.findFoldersNotIn( Arrays.asList( "/other/" ) ).size() );
    db.releaseConnection();
  }

  @Test
  public void anAbsoluteRefPathJoinsTheFolderAndTheFileName() throws Exception {
    // as the desktop drive of an iTunes library stores the library file's row
    DBService db = new DBService( tmp.getRoot(), "test.db" );
    db.setAbsolutePathForMedia( true );
    java.io.File library = tmp.newFile( "library.xml" );
    assertEquals( library.getAbsolutePath(), db.refPathByFile( library, true ) );
    db.releaseConnection();
  }
}
