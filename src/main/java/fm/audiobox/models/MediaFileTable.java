/*
 * Maps one row of the media_files table describing a media file: its token key, md5, path, file
 * name, tags, size, dates and other stored text values. Rows are written through static save,
 * update, updateOperationTime and delete methods, each of which reaches the database through the
 * DAO stored on the row, so a row needs one from the constructor or setDao first. Every write
 * except delete stamps lastOperationTime with the current time in whole seconds. The static
 * methods are synchronized on the class, so they run one at a time across threads, and each
 * returns true only when exactly one row changed. An SQL error is reported and logged, and the
 * method returns false instead of throwing; toJson supplies the row snapshot for those reports.
 */
package fm.audiobox.models;

import com.google.gson.JsonObject;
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

@DatabaseTable( tableName = "media_files" )
public class MediaFileTable {

    private static Logger log = LoggerFactory.getLogger( MediaFileTable.class );
    
    /**
     * Column names used in builder queries and, except the last-operation time, as the keys of
     * toJson; they match the field names, which ORMLite uses as column names by default.
     */
    public final static String FULL_PATH_FIELD = "fullpath";

    public final static String MD5_FIELD = "md5";

    public final static String TOKEN_FIELD = "token";

    public final static String FILENAME_FIELD = "fileName";

    public final static String TITLE_FIELD = "title";
    
    public final static String ARTIST_FIELD = "artist";

    public final static String ALBUM_FIELD = "album";
    
    public final static String GENRE_FIELD = "genre";

    public final static String YEAR_FIELD = "year";

    public final static String SIZE_FIELD = "size";

    public final static String LASTMODIFIEDDATE_FIELD = "lastModifiedDate";

    public final static String ETAG_FIELD = "etag";

    public final static String CONTENTTYPE_FIELD = "contentType";

    public final static String REF_FILE_FIELD = "refFile";

    public final static String REF_PATH_FIELD = "refPath";

    public final static String LAST_OPERATION_TIME_FIELD = "lastOperationTime";

    // This would Dao to save/retrive itself
    private Dao<MediaFileTable, String> mediaFilesDao;

    // Database fields

    @DatabaseField( id = true, unique = true, index = true, canBeNull = false )
    private String token;

    /**
     * Declared unique and non-null like the token, but it is not the key, so save and delete match
     * rows by token only.
     */
    @DatabaseField( unique = true, index = true, canBeNull = false )
    private String md5;

    @DatabaseField
    private String fileName;

    /**
     * Unique but nullable; update binds it through a SelectArg, as it does the other free-text
     * columns.
     */
    @DatabaseField( unique = true, index = true )
    private String fullpath;

    @DatabaseField
    private String title;

    @DatabaseField
    private String artist;

    @DatabaseField
    private String album;

    @DatabaseField
    private String genre;

    @DatabaseField
    private String year;

    @DatabaseField
    private long size;

    @DatabaseField
    private long lastModifiedDate;

    @DatabaseField
    private String etag;

    /**
     * Starts as the empty string, so toJson and update write null here only if the setter was
     * given null.
     */
    @DatabaseField
    private String contentType = "";

    /**
     * Not annotated, so disc number, position, bit, sample and duration live only in memory; a row
     * read back from the database has these defaults.
     */
    private String discNumber = "";

    private String position = "";

    private String bit = "";

    private String sample = "";

    private int durationInSeconds = 0;

    /**
     * Stored and included in toJson, but update does not write it, unlike refPath; changing it on
     * an existing row needs save.
     */
    @DatabaseField
    private String refFile = "";

    @DatabaseField
    private String refPath = "";

    /**
     * Whole seconds since the epoch, set by save, update and updateOperationTime; it stays 0 until
     * one of them runs or the setter is called.
     */
    @DatabaseField
    private long lastOperationTime = 0 ;

    /**
     * @return the durationInSeconds
     */
    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    /**
     * @param durationInSeconds the durationInSeconds to set
     */
    public void setDurationInSeconds(int durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }

    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the discNumber
     */
    public String getDiscNumber() {
        return discNumber;
    }

    /**
     * @param discNumber the discNumber to set
     */
    public void setDiscNumber(String discNumber) {
        this.discNumber = discNumber;
    }

    /**
     * @return the position
     */
    public String getPosition() {
        return position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * @return the bit
     */
    public String getBit() {
        return bit;
    }

    /**
     * @param bit the bit to set
     */
    public void setBit(String bit) {
        this.bit = bit;
    }

    /**
     * @return the sample
     */
    public String getSample() {
        return sample;
    }

    /**
     * @param sample the sample to set
     */
    public void setSample(String sample) {
        this.sample = sample;
    }


    /**
     * No-argument constructor for ORMLite when it reads rows; those rows need setDao before any
     * static write method is used on them.
     */
    public MediaFileTable() {
    }

    public MediaFileTable(Dao<MediaFileTable, String> dao) {
        setDao(dao);
    }

    public void setDao(Dao<MediaFileTable, String> dao) {
        this.mediaFilesDao = dao;
    }

    /**
     * @return the lastOperationTime
     */
    public long getLastOperationTime() {
        return lastOperationTime;
    }

    /**
     * @param lastOperationTime the lastOperationTime to set
     */
    public void setLastOperationTime( long lastOperationTime ) {
        this.lastOperationTime = lastOperationTime;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }
    
    /**
     * @param token the token to set
     */
    public void setToken( String token ) {
        this.token = token;
    }

    /**
     * @return the md5
     */
    public String getMd5() {
        return md5;
    }

    /**
     * @param md5 the md5 to set
     */
    public void setMd5( String md5 ) {
        this.md5 = md5;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName( String fileName ) {
        this.fileName = fileName;
    }

    /**
     * @return full path
     */
    public String getFullpath() {
        return fullpath;
    }

    /**
     * @param fullPath ( full path ) to set
     */
    public void setFullpath( String fullPath ) {
        this.fullpath = fullPath;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @return the artist
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @param artist the artist to set
     */
    public void setArtist( String artist ) {
        this.artist = artist;
    }

    /**
     * @return the album
     */
    public String getAlbum() {
        return album;
    }

    /**
     * @param album the album to set
     */
    public void setAlbum( String album ) {
        this.album = album;
    }

    /**
     * @return the genre
     */
    public String getGenre() {
        return genre;
    }

    /**
     * @param genre the genre to set
     */
    public void setGenre( String genre ) {
        this.genre = genre;
    }

    /**
     * @return the etag
     */
    public String getEtag() {
        return etag;
    }

    /**
     * @param etag the etag to set
     */
    public void setEtag( String etag ) {
        this.etag = etag;
    }

    /**
     * @return the refFile
     */
    public String getRefFile() {
        return refFile;
    }

    /**
     * @param refFile the refFile to set
     */
    public void setRefFile( String refFile ) {
        this.refFile = refFile;
    }

    /**
     * @return the refPath
     */
    public String getRefPath() {
        return refPath;
    }
    
    /**
     * @return path + name
     */
    public String getFilePathAndName() {
        // Plain concatenation with no separator added, so refPath must already end with one:
        // "/music/" and "a.mp3" give "/music/a.mp3".
        return ( getRefPath() + getFileName() );
    }

    /**
     * @param refPath the refPath to set
     */
    public void setRefPath( String refPath ) {
        this.refPath = refPath;
    }

    /**
     * The time is stamped on the object before the write, so the stored row carries it, and the
     * object keeps it even if the write fails. createOrUpdate matches on the token key. A count
     * other than one returns false, and an SQLException is reported with the row's JSON and
     * logged.
     */
    public synchronized static boolean save( MediaFileTable row ) {
        try {
            row.setLastOperationTime( System.currentTimeMillis() / 1000L );
            if ( row.mediaFilesDao.createOrUpdate( row ).getNumLinesChanged() == 1 ) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            StaticReport.report( "Cannote save MediaFile: " + e.getMessage(), e, row.toJson().toString() );
            log.error( "MediaFile not saved: " + e.getMessage() + " - " + row.toJson().toString() );
            return false;
        }
    }

    /**
     * Touches only the last-operation column of the row whose token matches, so other changes made
     * to the object stay unsaved. The builder is created outside the try block, so only failures
     * while preparing or running the statement are caught and reported.
     */
    public synchronized static boolean updateOperationTime( MediaFileTable row ) {
        String sql = "";
        row.lastOperationTime = ( System.currentTimeMillis() / 1000L );
        UpdateBuilder<MediaFileTable, String> updateBuilder = row.mediaFilesDao.updateBuilder();
        try {
            updateBuilder.updateColumnValue( LAST_OPERATION_TIME_FIELD, row.lastOperationTime );
            updateBuilder.where().eq( TOKEN_FIELD, row.getToken() );
            PreparedUpdate<MediaFileTable> pu = updateBuilder.prepare();
            sql = pu.getStatement();
            if ( row.mediaFilesDao.update( pu ) == 1 ) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            StaticReport.report( "Cannot update operation on MediaFile: " + e.getMessage(), e, null, "SQL", sql );
            log.error( "Cannot update operation time: " + sql );
            return false;
        }
    }
    
    /**
     * Rewrites every stored column except refFile for the row whose token equals olderToken, which
     * lets the token itself change. save could not do that, because it would insert a new row
     * under the new token. Free-text values are bound through SelectArg, and each argument is also
     * kept in the locals declared above so the failure report can show what was bound. If the
     * failure comes before a value is assigned, the report shows the placeholder Object's text
     * instead.
     */
    public synchronized static boolean update( MediaFileTable row, String olderToken ) {
        String sql = "";
        Object _fullpath = new Object(); 
        Object _title = new Object();
        Object _filename = new Object();
        Object _artist = new Object();
        Object _album = new Object();
        Object _genre = new Object();
        Object _refpath = new Object();
        try {
            UpdateBuilder<MediaFileTable, String> updateBuilder = row.mediaFilesDao.updateBuilder();
                row.lastOperationTime = ( System.currentTimeMillis() / 1000L );
                updateBuilder.updateColumnValue( FULL_PATH_FIELD, _fullpath = new SelectArg( row.fullpath ) );
                updateBuilder.updateColumnValue( MD5_FIELD, row.md5 );
                updateBuilder.updateColumnValue( TOKEN_FIELD, row.token );
                updateBuilder.updateColumnValue( FILENAME_FIELD, _filename = new SelectArg( row.fileName ) );
                updateBuilder.updateColumnValue( TITLE_FIELD, _title = new SelectArg( row.title ) );
                updateBuilder.updateColumnValue( ARTIST_FIELD, _artist = new SelectArg( row.artist ) );
                updateBuilder.updateColumnValue( ALBUM_FIELD, _album = new SelectArg( row.album ) );
                updateBuilder.updateColumnValue( GENRE_FIELD, _genre = new SelectArg( row.genre ) );
                updateBuilder.updateColumnValue( YEAR_FIELD, row.year );
                updateBuilder.updateColumnValue( SIZE_FIELD, row.size );
                updateBuilder.updateColumnValue( LASTMODIFIEDDATE_FIELD, row.lastModifiedDate );
                updateBuilder.updateColumnValue( ETAG_FIELD, row.etag );
                updateBuilder.updateColumnValue( CONTENTTYPE_FIELD, row.contentType );
                updateBuilder.updateColumnValue( REF_PATH_FIELD, _refpath = new SelectArg( row.refPath ) );
                updateBuilder.updateColumnValue( LAST_OPERATION_TIME_FIELD, row.lastOperationTime );
                // olderToken equals row.token when the key is not changing; if no row has that
                // token, the count is zero and the method returns false.
                updateBuilder.where().eq( TOKEN_FIELD, olderToken );
                PreparedUpdate<MediaFileTable> pu = updateBuilder.prepare();
                sql = pu.getStatement();
            if ( row.mediaFilesDao.update( pu ) == 1 ) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            StaticReport.report( 
                "Cannot update MediaFile: " + e.getMessage(), 
                e, row.toJson().toString(), "SQL", sql, 
                "fullpath", _fullpath.toString(),
                "fileName", _filename.toString(),
                "title", _title.toString(),
                "artist", _artist.toString(),
                "album", _album.toString(),
                "genre", _genre.toString(),
                "refPath", _refpath.toString() 
            );
            log.error( "MediaFile couldn't be updated: " + sql, e );
            return false;
        }
    }

    /**
     * Deletes by token only, so the object's other values need not match the stored row; zero
     * matches returns false.
     */
    public synchronized static boolean delete( MediaFileTable row ) {
        String sql = "";
        try {
            DeleteBuilder<MediaFileTable, String> deleteBuilder = row.mediaFilesDao.deleteBuilder();
            deleteBuilder.where().eq( TOKEN_FIELD, row.token );
            PreparedDelete<MediaFileTable> pd = deleteBuilder.prepare();
            sql = pd.getStatement();
            if ( row.mediaFilesDao.delete( pd ) == 1 ) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            StaticReport.report( "Cannot delete MediaFile: " + e.getMessage(), e, row.toJson().toString(), "SQL", sql );
            log.error( "MediaFile couldn't be deleted: " + e.getMessage() + " - " + sql );
            return false;
        }
    }

    /**
     * @return the year
     */
    public String getYear() {
        return year;
    }

    /**
     * @param year the year to set
     */
    public void setYear(String year) {
        this.year = year;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the lastModifiedDate
     */
    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * @param lastModifiedDate the lastModifiedDate to set
     */
    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * Builds a flat JSON snapshot, used here for error reports. Gson stores null strings as JSON
     * null, and the fields that are not stored, along with lastOperationTime, are left out.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty( FULL_PATH_FIELD, this.fullpath );
        json.addProperty( MD5_FIELD, this.md5 );
        json.addProperty( TOKEN_FIELD, this.token );
        json.addProperty( FILENAME_FIELD, this.fileName );
        json.addProperty( TITLE_FIELD, this.title );
        json.addProperty( ARTIST_FIELD, this.artist );
        json.addProperty( ALBUM_FIELD, this.album );
        json.addProperty( GENRE_FIELD, this.genre );
        json.addProperty( YEAR_FIELD, this.year );
        json.addProperty( SIZE_FIELD, this.size );
        json.addProperty( LASTMODIFIEDDATE_FIELD, this.lastModifiedDate );
        json.addProperty( ETAG_FIELD, this.etag );
        json.addProperty( CONTENTTYPE_FIELD, this.contentType );
        json.addProperty( REF_FILE_FIELD, this.refFile );
        json.addProperty( REF_PATH_FIELD, this.refPath );
        return json;
    } 
}
