/*
 * Keeps a local SQLite database of media files, folders and schema versions for one folder, and
 * answers lookups and deletions on it through ORMLite. The constructor opens the database, creates
 * the three tables if needed and runs the migration of the latest stored schema version;
 * releaseConnection stamps the run time and closes the connection. Paths are stored in a reference
 * form built by refPathByFile, relative to the folder unless absolute mode is set. Each query has
 * an instance wrapper and a static synchronized form that takes a DAO; every static form locks the
 * class, so queries from all instances run one at a time.
 */
package fm.audiobox.services;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fm.audiobox.StaticReport;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.models.FolderTable;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.models.SchemaVersion;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBService {
    
    public final static String DATABASE_NAME_PREFIX = ".audiobox.fm-";
    public final static String DATABASE_NAME_EXT = ".db";
    
    private static Logger log = LoggerFactory.getLogger(DBService.class);
    
    /**
     * Base folder that refPathByFile cuts relative reference paths against; it is also where the
     * database file lives.
     */
    private File folder;
    private ConnectionSource connectionSource;
    
    private Dao<MediaFileTable, String> mediaFilesDao;
    private Dao<FolderTable, String> folderDao;
    private Dao<SchemaVersion, String> schemaDao;
    /**
     * False by default; when true, refPathByFile keeps full directory paths. It can only be set
     * after construction, so any path built during the constructor's migration uses the relative
     * form.
     */
    private boolean absolutePathForMedia = false;
    
    public DBService(File folder, String name) throws SQLException, ServiceException {
        // The folder must exist, be a directory and be writable, because the database file is
        // created inside it; a null folder gives a message that names "null".
        if (folder == null || !folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
            log.error("Invalid specified folder");
            throw new ServiceException("Folder " + (folder != null ? folder.getAbsolutePath() : null) + " cannot be write or read");
        }
        
        this.folder = folder;
        
        File dbFile = new File(folder, name);
        String path = dbFile.getAbsolutePath();
        // The SQLite JDBC URL is built from the absolute path of name inside the folder, e.g.
        // folder /m and name x.db give jdbc:sqlite:/m/x.db.
        String databaseUrl = "jdbc:sqlite:" + path;
        log.info("Connecting to db: " + databaseUrl);
        
        connectionSource = new JdbcConnectionSource(databaseUrl);
        // The tables are created before the DAOs and before getCurrentVersion, which queries the
        // schema table; a table that already exists is left as it is.
        TableUtils.createTableIfNotExists(connectionSource, MediaFileTable.class);
        TableUtils.createTableIfNotExists(connectionSource, FolderTable.class);
        TableUtils.createTableIfNotExists(connectionSource, SchemaVersion.class);
        
        
        mediaFilesDao = DaoManager.createDao(connectionSource, MediaFileTable.class);
        folderDao = DaoManager.createDao(connectionSource, FolderTable.class);
        schemaDao = DaoManager.createDao(connectionSource, SchemaVersion.class);
        
        try {
            mediaFilesDao.executeRaw("PRAGMA encoding = \"UTF-8\";");
        } catch (Throwable e) {
            log.error("Cannot perform UTF-8 encode on media_files table");
        }
        
        try {
            folderDao.executeRaw("PRAGMA encoding = \"UTF-8\";");
        } catch (Throwable e) {
            log.error("Cannot perform UTF-8 encode on folder table");
        }
        
        try {
            schemaDao.executeRaw("PRAGMA encoding = \"UTF-8\";");
        } catch (Throwable e) {
            log.error("Cannot perform UTF-8 encode on schema table");
        }
        
        // Migration runs on the latest stored version, or on a fresh SchemaVersion when the table
        // is empty or unreadable. It receives this service and all three DAOs, which must already
        // exist at this point.
        getCurrentVersion().migration(this, mediaFilesDao, folderDao, schemaDao);
    }
    
    public File getFolder() {
        return folder;
    }
    
    public void setAbsolutePathForMedia(boolean b) {
        absolutePathForMedia = b;
    }
    
    public boolean isAbsolutePathForMedia() {
        return absolutePathForMedia;
    }
    
    public SchemaVersion getCurrentVersion() {
        return getCurrentVersion(schemaDao, this);
    }
    
    /**
     * Returns the last row in the order that queryForAll gives. A query error is logged as a
     * warning and treated like an empty table, giving a new SchemaVersion bound to db.
     */
    synchronized public static SchemaVersion getCurrentVersion(Dao<SchemaVersion, String> dao, DBService db) {
        try {
            List<SchemaVersion> allVersions = dao.queryForAll();
            if (allVersions.size() > 0) {
                return allVersions.get(allVersions.size() - 1);
            }
        } catch (SQLException e) {
            log.warn("No SchemaVersion got from db: " + e.getMessage());
        }
        return new SchemaVersion(db);
    }
    
    /**
     * Turns a file into the path stored in the database. Directories are made relative to the
     * service folder and end with the separator; files become their parent's reference path plus
     * their name. For example, with folder /m and file /m/a/x.mp3, the parent gives "/a/" and the
     * result is "/a/x.mp3". When absolute mode is on, directory paths are returned whole and
     * without a trailing separator, which a file's name is then joined with.
     */
    public String refPathByFile(File file, boolean withFile) {
        // A path that does not exist fails isDirectory, so it is handled as a file.
        if (file.isDirectory()) {
            String path = file.getAbsolutePath();
            if (isAbsolutePathForMedia()) {
                return path;
            }
            
            // For a directory inside the folder, withFile is ignored and the part after the folder
            // is returned: the folder /m itself gives "/" and /m/a gives "/a/". The separator is
            // added before the prefix test so that a sibling such as /music does not count as
            // lying in /m.
            path += File.separator;
            if (path.startsWith(getFolder().getAbsolutePath() + File.separator)) {
                return path.substring(getFolder().getAbsolutePath().length());
            }
        }
        
        // A directory outside the folder falls through to here and climbs its parents. None of
        // them matches, and the file-system root has no parent, so the result is "": for /x/y the
        // chain runs /x, then /, then ends with "".
        File parent = file.getParentFile();
        if (parent == null) {
            log.error("Cannot retrieve path of media_file: " + file.getAbsolutePath());
            return "";
        } else if (!withFile) {
            return refPathByFile(parent, false);
        } else {
            // In absolute mode the parent path has no trailing separator, so one is inserted here:
            // /m/a/x.mp3 becomes "/m/a" + "/" + "x.mp3".
            return refPathByFile(parent, false) + (isAbsolutePathForMedia() ? File.separator : "") + file.getName();
        }
    }
    
    public String refPathByFile(String filePath, boolean withFile) {
        File file = new File(filePath);
        return refPathByFile(file, withFile);
    }
    
    /**
     * Stamps the latest schema version with the current time in whole seconds and saves it before
     * closing, because the save needs the open connection; this call belongs after all other use
     * of the service.
     */
    public void releaseConnection() throws SQLException {
        SchemaVersion sv = getCurrentVersion();
        sv.setLastRunningTime(System.currentTimeMillis() / 1000);
        schemaDao.createOrUpdate(sv);
        connectionSource.close();
    }
    
    /**
     * New rows get this service's DAO, as rows returned by the finders do through setDao.
     */
    public MediaFileTable createMediaFile() {
        return new MediaFileTable(mediaFilesDao);
    }
    
    public FolderTable createFolder() {
        return new FolderTable(folderDao);
    }
    
    public MediaFileTable find(String token) {
        return find(token, mediaFilesDao);
    }
    
    /**
     * Looks the row up by its primary key, the token. It returns null both when no row has that
     * token and on a query error; errors are also sent to StaticReport with the token.
     */
    synchronized public static MediaFileTable find(String token, Dao<MediaFileTable, String> dao) {
        try {
            MediaFileTable mediaTable = dao.queryForId(token);
            if (mediaTable != null) {
                mediaTable.setDao(dao);
            }
            return mediaTable;
        } catch (SQLException e) {
            log.error("Cannot find Mediafile by token " + token + ": " + e.getMessage());
            StaticReport.report("Cannot find MediaFile by token: " + e.getMessage(), e, token);
            return null;
        }
    }
    
    public FolderTable findFolder(String fullPath, boolean withFile) {
        return findFolder(fullPath, withFile, folderDao, this);
    }
    
    /**
     * The given path goes through refPathByFile before it is matched against the fullpath column,
     * so callers pass a file-system path, not a stored one. When several rows match, the first one
     * returned is used. The SQL text is kept for the error report and stays empty if the failure
     * comes before prepare.
     */
    synchronized public static FolderTable findFolder(String fullPath, boolean withFile, Dao<FolderTable, String> dao, DBService db) {
        String refFullPath = "";
        String sql = "";
        
        try {            
            refFullPath = db.refPathByFile(fullPath, withFile);
            
            QueryBuilder<FolderTable, String> queryBuilder = dao.queryBuilder();
            Where<FolderTable, String> where = queryBuilder.where();
            
            where.eq("fullpath", new SelectArg(refFullPath));
            
            PreparedQuery<FolderTable> preparedQuery = queryBuilder.prepare();
            sql = preparedQuery.getStatement();
            
            List<FolderTable> folderList = dao.query(preparedQuery);
            if (folderList != null && folderList.size() > 0) {
                folderList.get(0).setDao(dao);
                return folderList.get(0);
            }
        } catch (SQLException e) {
            log.error("Cannot find Folder by path " + fullPath + ": " + e.getMessage() + " - " + sql);
            StaticReport.report("Cannot find Folder by path: " + e.getMessage(), e, fullPath, "SQL", sql, "FULL_PATH", refFullPath);
        }
        return null;
    }
    
    public MediaFileTable findByMd5(String md5) {
        return findByMd5(md5, mediaFilesDao);
    }
        
    /**
     * SelectArg binds the hash as a statement argument instead of pasting it into the SQL. The
     * first match is returned, and null means either no match or an error.
     */
    synchronized public static MediaFileTable findByMd5(String md5, Dao<MediaFileTable, String> dao) {
        String sql = "";
        
        try {
            QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
            Where<MediaFileTable, String> where = queryBuilder.where();

            SelectArg selectArg = new SelectArg(md5);
            where.eq("md5", selectArg);

            PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
            sql = preparedQuery.getStatement();
            
            List<MediaFileTable> mediaList = dao.query(preparedQuery);
            if (mediaList.size() <= 0)
                return null;
            MediaFileTable mediaTable = mediaList.get(0);
            mediaTable.setDao(dao);
            return mediaTable;
        } catch (SQLException e) {
            StaticReport.report("Cannot find MediaFile by MD5: " + e.getMessage(), e, md5, "SQL", sql);
            log.error("Cannot find MediaFile by MD5: " + e.getMessage() + " - " + sql);
        }
        return null;
    }
    
    public boolean deleteMediaFilesByItunesPath(String refFilePath) {
        return deleteMediaFilesByItunesPath(refFilePath, mediaFilesDao);
    }
    
    /**
     * Returns true only when exactly one row is deleted. No match, several matches and errors all
     * give false, and when there are several matches those rows are still removed.
     */
    synchronized public static boolean deleteMediaFilesByItunesPath(String refFilePath, Dao<MediaFileTable, String> dao) {
        String sql = "";
        DeleteBuilder<MediaFileTable, String> deleteBuilder = dao.deleteBuilder();
        try {
            deleteBuilder.where().eq("refFile", new SelectArg(refFilePath));
            PreparedDelete<MediaFileTable> pd = deleteBuilder.prepare();
            sql = pd.getStatement();
            
            if (dao.delete(pd) == 1)
                return true;
            else
                return false;
        } catch (SQLException e) {
            StaticReport.report("Cannot delete MediaFile by itunes file: " + e.getMessage(), e, refFilePath, "SQL", sql);
            log.error("Cannot delete files by itunes file: " + e.getMessage() + " - " + sql);
        }
        return false;
    }
        
    public List<MediaFileTable> findByItunesPath(String refFilePath) {
        return findByItunesPath(refFilePath, mediaFilesDao);
    }
        
    /**
     * Unlike findAllMediaFilesBeforeTime, an error here gives null rather than an empty list, so
     * callers must check for null.
     */
    synchronized public static List<MediaFileTable> findByItunesPath(String refFilePath, Dao<MediaFileTable, String> dao) {
        String sql = "";
        try {
            QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
            Where<MediaFileTable, String> where = queryBuilder.where();

            SelectArg selectArg = new SelectArg(refFilePath);
            where.eq("refFile", selectArg);

            PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
            sql = preparedQuery.getStatement();
            
            return dao.query(preparedQuery);
        } catch (SQLException e) {
            StaticReport.report("Cannot find MediaFile by itunes file: " + e.getMessage(), e, refFilePath, "SQL", sql);
            log.error("Cannot find MediaFile by itunes file: " + e.getMessage() + " - " + sql);
        }
        return null;
    }
    
    public MediaFileTable findByFullPath(String path) {
        return findByFullPath(path, mediaFilesDao, this);
    }
    
    /**
     * The path is compared with the fullpath column exactly as given, with no refPathByFile
     * conversion, unlike findFolder.
     */
    synchronized public static MediaFileTable findByFullPath(String fullpath, Dao<MediaFileTable, String> dao, DBService db) {
        String sql = "";
        
        try {
            QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
            Where<MediaFileTable, String> where = queryBuilder.where();

            where.eq("fullpath", new SelectArg(fullpath));

            PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
            sql = preparedQuery.getStatement();
            
            List<MediaFileTable> mediaList = dao.query(preparedQuery);
            if (mediaList.size() <= 0)
                return null;
            MediaFileTable mediaTable = mediaList.get(0);
            mediaTable.setDao(dao);
            return mediaTable;
        } catch (SQLException e) {
            StaticReport.report("Cannot find MediaFile by fullpath: " + e.getMessage(), e, fullpath, "SQL", sql);
            log.error("Cannot find MediaFile by fullpath: " + e.getMessage() + " - " + sql);
        }
        return null;
    }
    
    public MediaFileTable findByPathAndFileName(String folder, String filename) {
        return findByPathAndFileName(folder, filename, mediaFilesDao, this);
    }
    
    synchronized public static MediaFileTable findByPathAndFileName(String folder, String filename, Dao<MediaFileTable, String> dao, DBService db) {
        String sql = "";
        
        try {
            QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
            Where<MediaFileTable, String> where = queryBuilder.where();

            // The folder is reduced with withFile false. An existing directory inside the service
            // folder gives its relative form, e.g. /m/a gives "/a/", while a path that is not an
            // existing directory is treated as a file, and its parent's form is used. Because
            // folder is reassigned here, the error report carries the converted value.
            folder = db.refPathByFile(folder, false);
            where.eq("refPath", new SelectArg(folder)).and().eq("fileName", new SelectArg(filename));
            

            PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
            sql = preparedQuery.getStatement();
            
            List<MediaFileTable> mediaList = dao.query(preparedQuery);
            if (mediaList.size() <= 0)
                return null;
            MediaFileTable mediaTable = mediaList.get(0);
            mediaTable.setDao(dao);
            return mediaTable;
        } catch (SQLException e) {
            StaticReport.report("Cannot find MediaFile by path and filename: " + e.getMessage(), e, null, "FOLDER", folder, "FILE", filename);
            log.error("Cannot find MediaFile by path and filename: " + e.getMessage() + " - " + sql);
        }
        return null;
    }
    
    public List<MediaFileTable> findAllMediaFilesBeforeTime(long time) {
        return findAllMediaFilesBeforeTime(time, mediaFilesDao);
    }
    
    /**
     * Matches rows whose lastOperationTime is strictly below time: with time 100, a row at 99 is
     * kept and a row at 100 is dropped. Under SQL rules a NULL value makes the test unknown, so
     * such a row is left out. An error gives an empty list.
     */
    synchronized public static List<MediaFileTable> findAllMediaFilesBeforeTime(long time, Dao<MediaFileTable, String> dao) {
        String sql = "";
        try {
            QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
            Where<MediaFileTable, String> where = queryBuilder.where();

            where.not(where.ge("lastOperationTime", time));

            PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
            sql = preparedQuery.getStatement();
            
            return dao.query(preparedQuery);
        } catch (SQLException e) {
            StaticReport.report("Cannot find MediaFile before time: " + e.getMessage(), e, String.valueOf(time), "SQL", sql);
            log.error("Error occurrs: " + sql, e);
        }
        return new ArrayList<MediaFileTable>();
    }
    
    public boolean deleteFolderIn(List<String> paths) {
        return deleteFolderIn(paths, folderDao);
    }
    
    /**
     * Deletes paths 10 at a time, so each IN list holds at most 10 arguments; 23 paths run as 10,
     * 10 and then 3. The list is cleared after each batch, and the remainder is deleted after the
     * loop. An empty list runs no statement. True means every batch ran, not that any row matched,
     * and batches that ran before an error are not undone here.
     */
    synchronized public static boolean deleteFolderIn(List<String> paths, Dao<FolderTable, String> dao) {
        String sql = "";
        try {
            List<Object> arguments = new ArrayList<Object>();
            for (String path : paths) {
                arguments.add(new SelectArg(path));
                if (arguments.size() >= 10) {
                    DeleteBuilder<FolderTable, String> deleteBuilder = dao.deleteBuilder();
                    deleteBuilder.where().in("fullpath", arguments);
                    PreparedDelete<FolderTable> pd = deleteBuilder.prepare();
                    sql = pd.getStatement();
                    dao.delete(pd);

                    arguments.clear();
                }
            }
            
            if (arguments.size() > 0) {
                DeleteBuilder<FolderTable, String> deleteBuilder = dao.deleteBuilder();
                deleteBuilder.where().in("fullpath", arguments);
                PreparedDelete<FolderTable> pd = deleteBuilder.prepare();
                sql = pd.getStatement();
                dao.delete(pd);

                arguments.clear();
            }
            
            return true;
        } catch (SQLException e) {
            StaticReport.report("Cannot delete folder in: " + e.getMessage(), sql);
            log.error("Cannot delete folders in: " + e.getMessage() + " - " + sql);
        }
        return false;
    }
    
    public boolean deleteFolderNotIn(List<String> paths) {
        return deleteFolderNotIn(paths, folderDao);
    }
    
    /**
     * Deletes the rows in none of the paths, found as findFoldersNotIn finds them, in batches of
     * 10 as deleteFolderIn does.
     */
    synchronized public static boolean deleteFolderNotIn(List<String> paths, Dao<FolderTable, String> dao) {
        List<String> gone = new ArrayList<String>();
        // If the lookup fails it returns an empty list, so nothing is deleted and deleteFolderIn,
        // given an empty list, still returns true.
        for (FolderTable folder : findFoldersNotIn(paths, dao)) gone.add(folder.getFullpath());
        return deleteFolderIn(gone, dao);
    }
    
    public List<FolderTable> findFoldersNotIn(List<String> paths) {
        return findFoldersNotIn(paths, folderDao);
    }
    
    /**
     * Each query runs against its own set of arguments; a row outside one batch may still be in
     * another, so only the rows in none of the paths are returned, once each.
     */
    synchronized public static List<FolderTable> findFoldersNotIn(List<String> paths, Dao<FolderTable, String> dao) {
        // With an empty paths list no query runs, so the result is empty rather than every row,
        // and deleteFolderNotIn deletes nothing for it.
        List<FolderTable> results = new ArrayList<FolderTable>();
        String sql = "";
        try {
            List<SelectArg> arguments = new ArrayList<SelectArg>();
            for (String path : paths) {
                arguments.add(new SelectArg(path));
                // Each batch's NOT IN query returns every row outside those 10 paths, so one row
                // can come back from several batches; with 23 paths, a row in none of them arrives
                // three times before the filter below.
                if (arguments.size() >= 10) {
                    QueryBuilder<FolderTable, String> queryBuilder = dao.queryBuilder();
                    Where<FolderTable, String> where = queryBuilder.where();
                    where.notIn("fullpath", arguments);
    
                    PreparedQuery<FolderTable> pq = queryBuilder.prepare();
                    sql = pq.getStatement();
                    
                    results.addAll(dao.query(pq));
                    arguments.clear();
                }
            }
            
            if (arguments.size() > 0) {
                QueryBuilder<FolderTable, String> queryBuilder = dao.queryBuilder();
                Where<FolderTable, String> where = queryBuilder.where();
                where.notIn("fullpath", arguments);

                PreparedQuery<FolderTable> pq = queryBuilder.prepare();
                sql = pq.getStatement();

                results.addAll(dao.query(pq));
            }
        } catch (SQLException e) {
            StaticReport.report("Cannot find folder not in: " + e.getMessage(), sql);
            log.error("Cannot find folders not in: " + e.getMessage() + " - " + sql);
            // An error drops any partial results and yields an empty list.
            return new ArrayList<FolderTable>();
        }
        List<FolderTable> gone = new ArrayList<FolderTable>();
        // the paths, then each row returned: a row is added once, and only when in none of them
        Set<String> seen = new HashSet<String>(paths);
        for (FolderTable folder : results) {
            // With 11 paths p1 to p11, the first batch returns rows p11 and q, and the second
            // returns rows p1 to p10 and q again; the set already holds every path, so only one q
            // is kept.
            if (seen.add(folder.getFullpath())) gone.add(folder);
        }
        return gone;
    }
    
    
    public List<MediaFileTable> findAllMediaFiles() {
        return findAllMediaFiles(mediaFilesDao);
    }
    
    /**
     * Errors give an empty list, so a failure looks the same as an empty table.
     */
    synchronized public static List<MediaFileTable> findAllMediaFiles(Dao<MediaFileTable, String> dao) {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            StaticReport.report("Cannot find all MediaFile: " + e.getMessage(), null);
            log.error("Cannot find all MediaFile: " + e.getMessage());
            return new ArrayList<MediaFileTable>();
        }
    }
}
