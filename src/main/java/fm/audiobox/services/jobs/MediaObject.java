/*
 * Represents one scanned file together with what must happen to it (State), its server token, a
 * lazily computed and cached hash, and optionally a Song parsed beforehand. extractMediaFileData
 * fills a MediaFileTable either from that Song or by reading the file's tags and audio header with
 * jaudiotagger, replacing missing values with defaults. AbstractJobService builds these objects
 * with state noop, sets the song, token, state and table, then passes them to observers.
 * DeleteMediaFilesJob uses only the file and the path-based hash.
 */
package fm.audiobox.services.jobs;

import fm.audiobox.StaticReport;
import fm.audiobox.configurations.MimeTypes;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.sync.task.MD5;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.reference.GenreTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media Object, tells if fit have to be created (not exist in the server), deleted, modified or, as 
 * a default value, nothing happen
 */
public class MediaObject implements Serializable {
	private static final long serialVersionUID = 5093726982526917577L;	
	
	/**
	 * fileFound sets created when no DB row exists and no server token is known, noop when a token
	 * is found, and modified when the path or hash changed.
	 */
	public enum State {
  	created,
  	modified,
  	deleted,
  	noop
  }
	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(MediaObject.class);
	
	/**
	 * Each object has its own parser, and the constructor sets its zone. Parsing and the Calendar
	 * read-back then use the same zone, so the year is not shifted around midnight of January 1.
	 */
	private SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/** Reference to file object */
	private File file;
	/** MD5 hex in form of string */
	private String md5Str;
	/** Reference to file token */
	private String token;	
	/** If file has already been parsed, used im case of itune xml */ 
	private boolean alreadyParsed;
	/** Song object */
	private Song song;	
	
	/**
	 * Set by fileFound just before the object is handed to observers.
	 */
	private MediaFileTable mft;
	
	/** What has to be done with the file */
	private State state;
	
	/** Init MediaObject */
	public MediaObject(File file) {
		this.alreadyParsed = false;
		// A new object defaults to created and to not yet parsed until setSong supplies a Song.
		this.state = State.created;
		this.file = file;
		dateParser.setTimeZone (TimeZone.getTimeZone ("Z")); 
	}
	
	/** Init MediaObject */
	public MediaObject(File file, State state) {
		this(file);
		this.state = state;
	}
	
	/** Set parsed attribute, to avoid useless recall to extractMediaFileData */
	public void setSong( Song song ) {
		this.song = song;
		// Passing null turns alreadyParsed back off, so extractMediaFileData reads the tags
		// itself.
		this.alreadyParsed = this.song != null;
	}

	public void setMediaFileTable( MediaFileTable mft ) {
		this.mft = mft;
	}
	
	public MediaFileTable getMediaFileTable() {
		return this.mft;
	}
	
	/** Calculate and save MD5 */
	public void md5() {
		MD5 md5Task = new MD5("Md5 of " + file.getName(), file);
		// The result is kept in md5Str, which getMd5 then returns without recomputing.
		md5Str = md5Task.digest();
	}
	
	/** @return MD5 of the file content, or of its path when md5OnFile is false */
	public String getMd5(boolean md5OnFile) {
		// The hash is computed once per object: later calls return the cached value even if they
		// pass the other flag.
		if ( md5Str == null ) {
			if ( !md5OnFile ) {
				try {
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					String toHash = file.getAbsolutePath();
		    	byte[] array = md5.digest(toHash.getBytes("UTF-8"));
		    	StringBuffer sb = new StringBuffer();
		    	for (int i = 0; i < array.length; ++i) {
		          // Each byte becomes exactly two hex digits: OR-ing 0x100 forces three digits and
		          // substring(1,3) drops the leading 1, e.g. 0x0A gives "10a" and then "0a".
		          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).toUpperCase().substring(1,3));
		       }
		     md5Str = sb.toString().toLowerCase(); 
		    } catch (UnsupportedEncodingException e) {
		    	log.error("No UTF-8 support", e);
		    	StaticReport.report("No UTF-8 support while encoding md5", file.getAbsolutePath());
		    } catch (NoSuchAlgorithmException e) {
		    	log.error("No Md5 support", e);
		    	StaticReport.report("No MD5 support while encoding md5", file.getAbsolutePath());
		    }
				if ( md5Str == null ) {
					// On failure the empty string is cached, so callers never get null and the
					// digest is not retried.
					md5Str = "";
				}
			} else {
				md5();
			}
		}
		
		return md5Str;
	}
	
	/** @return the file */
	public File getFile() {
		return file;
	}
	
	/** @return the state */
	public State getState() {
		return state;
	}
	
	/** Set the state */
	public void setState(State state) {
		this.state = state;
	}
	
	/** @return Server Token */
	public String getToken() {
		return token;
	}
	
	/** Set server token */
	public void setToken( String token ) {
		this.token = token;
	}
	
	/** 
	 * Extract song properties from file 
	 * @return false if contentType is invalid
	 */
	public boolean extractMediaFileData( MediaFileTable mediaFile, boolean md5OnFile ) {
		// if song hasn't been passed by a previous call of the parser, parse it myself
		if ( alreadyParsed ) {
			// With a Song already set, fields come from it and the tags are never read.
			return bindSongToMediaTable(mediaFile, md5OnFile);
		}
		String number = "", title="", artist="", album="", year="", bit="", sample="", discNumber="", contentType="";
		int duration = 0;
    long size = 0;
    String genre = "";

		Tag tag = null;
		AudioHeader ah = null;

		File file = getFile();
		contentType = MimeTypes.getMime(file);
		if ( contentType == null ) {
			log.warn("This file has an invalid mime type: " + file.getName());
			// With no MIME type the method returns false before writing anything to mediaFile.
			return false;
		}	
		
		// Any read error is logged and ignored. tag and ah then stay null, size stays 0, and the
		// defaults below are used.
		try {
			AudioFile media = AudioFileIO.read(file);
			tag = media.getTag();
			ah = media.getAudioHeader();
	    size = file.length();
		} catch (InvalidAudioFrameException e1) {
			log.error(e1.getMessage());
		} catch (CannotReadException e1) {
			log.error(e1.getMessage());
		} catch (IOException e1) {
      log.error(e1.getMessage(), e1);
	  } catch (TagException e1) {
  		log.error(e1.getMessage());
  	} catch (ReadOnlyFileException e1) {
  		log.error(e1.getMessage());
  	}
		
		if ( tag != null ) {
			number = tag.getFirst(FieldKey.TRACK);
    	title = tag.getFirst(FieldKey.TITLE);
    	artist = tag.getFirst(FieldKey.ARTIST);
    	album = tag.getFirst(FieldKey.ALBUM);
    	year = tag.getFirst(FieldKey.YEAR);
    	genre = tag.getFirst(FieldKey.GENRE);
    	discNumber = tag.getFirst(FieldKey.DISC_NO);
		}
		
		if ( ah != null ) {
    	duration = ah.getTrackLength();
    	bit = ah.getBitRate();
    	sample = ah.getSampleRate();
		}
    
    try {
			// Example: "2009-05-01T12:00:00" becomes "2009". A plain "2009" fails to parse and is
			// kept as it is.
			Date date = dateParser.parse(year);
    	Calendar c = Calendar.getInstance(dateParser.getTimeZone());
    	c.setTime(date);
    	year = String.valueOf(c.get(Calendar.YEAR));
  	} catch (ParseException e) {
  		log.info("Unable to parse year for input \"" + year + "\": " + e.getMessage());
    } catch (NumberFormatException e) {
  		log.info("Year '" + year + "' appear to be misformatted: " + e.getMessage());  		
    }

  	// The literal text "null" is treated like a missing value. A title that is also empty falls
  	// back to the file name.
  	bit = (bit != null && !bit.equals("null") ) ? bit : "";
  	sample = (sample != null && !sample.equals("null") ) ? sample : "";
  	number = (number != null && !number.equals("null") ) ? number  : "0";
  	title = (title != null && !title.equals("null") && !"".equals(title) ) ? title : file.getName();
  	artist = (artist != null && !artist.equals("null") ) ? artist : "";
  	album = (album != null && !album.equals("null") ) ? album : "";
  	year = (year != null && !year.equals("null") ) ? year : "0";
  	genre = (genre != null && !genre.equals("null") ) ? genre : "";
  	discNumber = (discNumber != null && !discNumber.equals("null") ) ? discNumber : "0";

    // \d* also matches empty runs, which the length check skips. A numeric genre such as "17" or
    // "(17)" is replaced by GenreTypes' value for that id, and the last numeric run wins.
    Pattern p2 = Pattern.compile("\\d*");
    Matcher m = p2.matcher(genre.trim());
    try {
    	while ( m.find() ) {
       	String grp = ( m.group(0) !=  null ) ? m.group(0) : "";	
    		if ( grp.length() > 0 ) {
    			int gen = Integer.parseInt(m.group(0));
    			genre = GenreTypes.getInstanceOf().getValueForId(gen); 
    		}
    	}
    } catch ( NumberFormatException e ) {
    	
    } catch ( IllegalStateException e ) {
    	
    }
		  
		// The lookup can yield null, so this step restores an empty string; "<Undefined>" is also
		// blanked.
		genre = ( genre != null ) ? genre : "";
		genre = ("<Undefined>").equalsIgnoreCase(genre) ? "" : genre;

		mediaFile.setDiscNumber(discNumber);
		mediaFile.setTitle(title);
		mediaFile.setArtist(artist);
		mediaFile.setAlbum(album);
		mediaFile.setYear(year);
		mediaFile.setGenre(genre);
		mediaFile.setSize(size);
		mediaFile.setBit(bit);
		mediaFile.setSample(sample);
		mediaFile.setDurationInSeconds(duration);
		mediaFile.setPosition(number);
		mediaFile.setContentType(contentType);
		
		return true;
	}
	
	/** Bind song to media */
	public boolean bindSongToMediaTable( MediaFileTable mediaFile, boolean md5OnFile) {
		// Unlike the tag path, this path also sets the hash and leaves the disc number unset.
		int number = song.trackNumber;
		String title = song.title; 
		String artist = song.artist;
		String album = song.album; 
		String year = song.year;
		long bit = song.bitRate; 
		long sample = song.sampleRate;
		String genre = song.genre;
		long size = song.size;
		int duration = song.time;
		
		File file = getFile();
		String contentType = MimeTypes.getMime(file);
		
		mediaFile.setTitle(title);
		mediaFile.setArtist(artist);
		mediaFile.setAlbum(album);
		mediaFile.setYear(year);
		mediaFile.setGenre(genre);
		mediaFile.setSize(size);
		mediaFile.setBit(bit+"");
		mediaFile.setSample(sample+"");
		mediaFile.setDurationInSeconds(duration);
		mediaFile.setPosition(number+"");
		mediaFile.setContentType(contentType);
		mediaFile.setMd5(getMd5(md5OnFile));
		// Fields are written even when the MIME type is null; only the return value reports it.
		return contentType != null;
	}
}
