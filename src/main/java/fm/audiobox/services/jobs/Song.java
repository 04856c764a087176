/*
 * Holds one track's metadata as public fields with a location URL. getFile turns the URL's decoded
 * path into a File, or "/nothing" when the URL is malformed. calcSize estimates a size from the
 * duration and a bit rate.
 */
package fm.audiobox.services.jobs;

import fm.audiobox.IAbxApplication;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class Song {
	public int trackID = 0;
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String kind;
	public int size = 0;
	public int time = 0;
	public int trackNumber;
	public Date dModified;
	public Date dAdded;
	public int bitRate = 0;
	public int sampleRate = 0;
	public int playCount = 0;
	public long playDate = 0;
	public Date dPlay;
	public String persistentID;
	public String trackType;
	public String location;
	public String year;
	public String itunesFile;
	
	public File getFile() {
		File f;
		try {
      URL url = new URL(location);
      String path = url.getFile();
      f = new File(IAbxApplication.decodePath(path));        
    } catch (MalformedURLException e) {
      f = new File("/nothing");   
    }
		return f;		
	}
	
	public int calcSize( int bRate ) {
		// Whole seconds times rate over 8 with integer division. Example: time 240000 and rate 128
		// give 240*128/8 = 3840; 1999 ms counts as 1 second.
		return ((this.time / 1000) * bRate) / 8;
	}
	public int calcSize() {
		return calcSize(this.bitRate);
	}
}
