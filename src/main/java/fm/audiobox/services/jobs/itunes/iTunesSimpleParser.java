/*
 * Reads an iTunes library file with the imported iTunes parsing library and turns each usable
 * track of the music playlist into a Song. Each Song is handed to observers during parse() and
 * also kept in tracks. The parser also remembers the user's own playlists, those that are neither
 * built-in nor smart, so their names and track paths can be read after parsing. A parse can be
 * halted from another thread through stopped.
 */
package fm.audiobox.services.jobs.itunes;

import com.lannebex.itunes.ItunesLibrary;
import com.lannebex.itunes.ItunesPlaylist;
import com.lannebex.itunes.ItunesTrack;
import com.lannebex.itunes.parser.ItunesLibraryParser;
import com.lannebex.itunes.parser.logging.DefaultParserStatusUpdateLogger;
import com.lannebex.itunes.util.ItunesLibraryFinder;
import com.lannebex.logging.StatusUpdateLogger;

import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticReport;
import fm.audiobox.log.iTunesLogger;
import fm.audiobox.services.jobs.Song;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class iTunesSimpleParser extends Observable {

	private static final Logger log = LoggerFactory.getLogger(iTunesSimpleParser.class);
	
	private List<Song> tracks = new ArrayList<Song>();
	/**
	 * Filled by parse() and cleared at its start.
	 */
	List<ItunesPlaylist> customPlaylists = new ArrayList<ItunesPlaylist>();
	private File fName;
	protected boolean parsing = false;
	/**
	 * Volatile, so a stop set from another thread is seen by the track loop in parse().
	 */
	protected volatile boolean stopped = false;
	
	public iTunesSimpleParser(File fname) throws IOException {
		this.fName = fname;
	}
	
	public iTunesSimpleParser(String fname) throws IOException {
		this(new File(fname));
	}
	
	public List<Song> getTracks() {
		return tracks;
	}

	public List<String> getCustomPlaylists() {
		// Duplicate names are kept once, in first-seen order: playlists Road, Gym, Road give
		// [Road, Gym].
		List<String> plsNames = new ArrayList<String>();
		
		for(ItunesPlaylist pl : customPlaylists) {
			if(plsNames.contains(pl.getName())) continue;
			plsNames.add(pl.getName());
		}
		
		return plsNames;
	}
	
	public List<String> getTracksByPlaylist(String plName) {
		List<String> trNames = new ArrayList<String>();
		
		for(ItunesPlaylist pl : customPlaylists) {
			// Only the first playlist with the given name is read, because of the break.
			if(plName.equals(pl.getName())) {
				List<ItunesTrack> iTracks = pl.getPlaylistItems();
				for(ItunesTrack tr : iTracks) {
					try {
						URL url = new URL(tr.getLocation());
						String path = url.getFile();
						trNames.add(IAbxApplication.decodePath(path));
					} catch(MalformedURLException murle) {
						log.warn(new StringBuilder("Invalid file path format for: ").append(tr.getLocation()).toString());
					}
				}
				break;
			}
		}
		
		return trNames;
	}

	public void stop() {
		this.stopped = true;
	}
	
	/**
	 * Try to find iTunes file path
	 * @return path of the iTunes library file, or null if not found
	 */
	public static String findITunesFile() {
		StatusUpdateLogger logger = new iTunesLogger();
		String path = ItunesLibraryFinder.findLibrary(logger);
		// Returns the path only when the finder gave one and it names an existing non-directory
		// file; otherwise returns null.
		if(path != null) {
			File file = new File(path);
			if(file.exists() && !file.isDirectory()) {
				return path;
			}
		}
		return null;
	}
	
	/**
	 * Parse iTunes File
	 * @throws Exception
	 */
	public void parse() throws IllegalArgumentException, Exception {
		StatusUpdateLogger logger = new iTunesLogger();
		// A file the finder does not recognise as a library is rejected before any parsing.
		boolean isItunes = ItunesLibraryFinder.fileIsItunesLibrary(this.fName.getAbsolutePath(), logger);
		if(!isItunes) {
			//not itunes file
			throw new IllegalArgumentException("no itunes file");
		}
		
		DefaultParserStatusUpdateLogger parseLogger = new iTunesLogger();
		customPlaylists.clear();
		ItunesLibrary library = ItunesLibraryParser.parseLibrary(this.fName.getAbsolutePath(), parseLogger);
		List<ItunesPlaylist> playlists = library.getPlaylists();
		ItunesPlaylist musicPlaylist = null;

		// If several playlists report isMusic, the last one wins.
		for(ItunesPlaylist pl : playlists) {
			if(pl.isMusic()) {
				musicPlaylist = pl;
			}
			// A playlist is custom when it is none of the built-in kinds and has neither smart
			// criteria nor smart info.
			if (    !pl.isAudiobooks() &&
					!pl.isMaster() &&
					!pl.isMovies() &&
					!pl.isMusic() &&
					!pl.isPodcasts() &&
					!pl.isTvShows() &&
					pl.getSmartCriteria() == null &&
					pl.getSmartInfo() == null) {
				customPlaylists.add(pl);
			}
		}
		
		// Without a music playlist no songs are emitted, though customPlaylists is already filled.
		if(musicPlaylist == null) {
			return;
		}
		
		List<ItunesTrack> iTracks = musicPlaylist.getPlaylistItems();
		for(ItunesTrack tr : iTracks) {
			if(stopped) {
				log.warn("Parser has been stopped");
				break;
			}
			// Disabled tracks and tracks with an empty kind are skipped and emit nothing.
			if(tr.isDisabled() || "".equals(tr.getKind())) {
				log.warn(new StringBuilder("track ").append(tr.getName())
					.append(" has been skipped because is disabled or bad kind: ")
					.append(tr.getKind()).toString());
				continue;
			}
			Song song = new Song();
			song.trackID = tr.getTrackID();
			song.title = tr.getName();
			song.artist = tr.getArtist();
			song.album = tr.getAlbum();
			song.genre = tr.getGenre();
			song.kind = tr.getKind();
			song.size = tr.getSize();
			song.time = tr.getTotalTime()/1000;
			song.trackNumber = tr.getTrackNumber();
			song.bitRate = tr.getBitRate();
			song.sampleRate = tr.getSampleRate();
			song.playCount = tr.getPlayCount();
			song.playDate = tr.getPlayDate();
			song.persistentID = tr.getPersistentID();
			song.trackType = tr.getTrackType();
			song.location = tr.getLocation();
			// A negative year becomes "0"; 1999 stays "1999".
			song.year = String.valueOf((tr.getYear() > -1 ? tr.getYear() : 0));
			song.itunesFile = this.fName.getAbsolutePath();
			
			setChanged();
			
			// An exception thrown by an observer is reported and logged, and the song is still
			// added to tracks.
			try {
				notifyObservers(song);
			} catch(Exception e) {
				StaticReport.report(
					new StringBuilder("[iTunes] Error while notifing observer: ").append(e.getMessage()).toString(),
					new StringBuilder(String.valueOf(song.title)).append(" - ").append(song.location).toString()
				);
				log.warn(new StringBuilder("Error while notifing observer for ")
					.append(song.title).toString(), e);
			}
			
			this.tracks.add(song);
		}
	}
	
}
