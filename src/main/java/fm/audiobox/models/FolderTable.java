/*
 * Maps one row of the folders table, keyed by a folder's full path and holding its last-modified
 * time and file count, and writes rows through static save, update and delete methods. Each of
 * those reaches the database through the DAO stored on the row, so a row must get one from the
 * constructor or setDao before any of them is called. The three methods are synchronized on the
 * class, so calls from different threads run one at a time. Each returns true only when exactly
 * one row changed, and it reports and logs an SQL error instead of throwing it.
 */
package fm.audiobox.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import fm.audiobox.StaticReport;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "folders")
public class FolderTable {

    private static Logger log = LoggerFactory.getLogger( FolderTable.class );
    
    /**
     * Column names used in builder queries; they match the field names below, which ORMLite uses
     * as column names by default.
     */
    public final static String FULL_PATH_FIELD = "fullpath";
    
    public final static String LAST_MODIFIED_DATE_FIELD = "lastModifiedDate";
    
    public final static String NUMBER_OF_FILES_FIELD = "numberOfFiles";
    
    // This would Dao to save/retrive itself
    private Dao<FolderTable, String> folderDao;

    /**
     * The path is the primary key, so createOrUpdate in save replaces any existing row with the
     * same path rather than adding another.
     */
    @DatabaseField( id = true, unique = true, index = true, canBeNull = false )
    private String fullpath;
    
    @DatabaseField
    private long lastModifiedDate;
    
    @DatabaseField
    private long numberOfFiles;
    
    /**
     * No-argument constructor, which ORMLite needs to build rows it reads from the database; such
     * rows have no DAO until setDao is called.
     */
    public FolderTable() {
        log.info( "PlaylistTable row instanciated *without* DAO" );
    }

    public FolderTable( Dao<FolderTable, String> dao ) {
        log.info( "PlaylistTable row instanciated *with* DAO, maybe a new row" );
        setDao( dao );
    }

    /**
     * Must run before save, update or delete is given this row, since each of them dereferences
     * the DAO.
     */
    public void setDao( Dao<FolderTable, String> dao ) {
        this.folderDao = dao;
    }

    public String getFullpath() {
        return fullpath;
    }

    public void setFullpath( String fullpath ) {
        this.fullpath = fullpath;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate( long lastModifiedDate ) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public long getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles( long numberOfFiles ) {
        this.numberOfFiles = numberOfFiles;
    }

    /**
     * createOrUpdate inserts or updates by the path key; any count other than one, including zero,
     * returns false without logging, while an SQLException is logged and also returns false.
     */
    public synchronized static boolean save( FolderTable row ) {
        try {
            if ( row.folderDao.createOrUpdate( row ).getNumLinesChanged() == 1 ) {
                return true;
            }
            return false;
        } catch ( SQLException e ) {
            log.error( "Playlist couldn't be saved", e );
            return false;
        }
    }
    
    /**
     * Used when a folder's path changes: the statement targets the row matching the old path and
     * rewrites its path, date and count. save could not do this, because it keys on the new path
     * and would insert a second row. Both path values are bound through SelectArg, and the SQL
     * text is captured before it runs so the failure report can include it along with the old
     * path.
     */
    public synchronized static boolean update( FolderTable row, String oldFullPath ) {
        String sql = "";
        try {
            UpdateBuilder<FolderTable, String> updateBuilder = row.folderDao.updateBuilder();
                updateBuilder.updateColumnValue( FULL_PATH_FIELD, new SelectArg( row.fullpath ) );
                updateBuilder.updateColumnValue( LAST_MODIFIED_DATE_FIELD, row.lastModifiedDate );
                updateBuilder.updateColumnValue( NUMBER_OF_FILES_FIELD, row.numberOfFiles );
                updateBuilder.where().eq( FULL_PATH_FIELD, new SelectArg( oldFullPath ) );
                PreparedUpdate<FolderTable> pu = updateBuilder.prepare();
                sql = pu.getStatement();
            if ( row.folderDao.update( pu ) == 1 ) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            StaticReport.report( "Cannot update folder in DB: " + e.getMessage(), e, row.fullpath, "SQL", sql, "OLD_PATH", oldFullPath );
            log.error( "Folder couldn't be updated: " + e.getMessage() + " - " + sql );
            return false;
        }
    }

    /**
     * Deletes by the row's path alone; returns false when no row matched, and on an SQL error
     * reports it with the path and logs the statement instead of throwing.
     */
    public synchronized static boolean delete( FolderTable row ) {
        String sql = "";
        try {
            DeleteBuilder<FolderTable, String> deleteBuilder = row.folderDao.deleteBuilder();
            deleteBuilder.where().eq( FULL_PATH_FIELD, new SelectArg( row.fullpath ) );
            PreparedDelete<FolderTable> pd = deleteBuilder.prepare();
            sql = pd.getStatement();
            if ( row.folderDao.delete( pd ) == 1 ) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            StaticReport.report( "Cannot delete folder from DB: " + e.getMessage(), e, row.fullpath );
            log.error( "Folder couldn't be deleted: " + e.getMessage() + " - " + row.fullpath + " - " + sql );
            return false;
        }
    }
}
