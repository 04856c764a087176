/*
 * Uploads one local media file, found in the database by the token carried as the action's file
 * name, unless a file with the same MD5 is already on the cloud. Known cloud hashes sit in a
 * static list shared by every job; it is fetched from the cloud playlist on first use and kept
 * until clearMediaFiles, and each upload adds to it. A static map keyed by token makes start
 * refuse a token that a running job holds; doTask records the token and end releases it.
 */
package fm.audiobox.services;

import fm.audiobox.StaticAudioBox;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.Action;
import fm.audiobox.core.models.Args;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.MediaFiles;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.sync.task.MD5;
import fm.audiobox.sync.util.JobTask;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyOnCloudServiceJob extends JobTask {

    private static Logger logger = LoggerFactory.getLogger(NotifyOnCloudServiceJob.class);

    private DBService dbService;
    private Action action;
    private Args args;
    private UploadMediaFileServiceJob uploadServiceJob;
    
    private boolean hasStarted = false;

    private static Map<String, NotifyOnCloudServiceJob> _jobsRunning = new HashMap<String, NotifyOnCloudServiceJob>();
    private static MediaFiles mediaFiles = null;

    public static MediaFiles getMediaFiles() {
        // A failed fetch leaves the list null, so the next call tries again.
        if (mediaFiles == null) {
            Playlist cloudPlaylist = StaticAudioBox.getCloudPlaylist();
            try {
                mediaFiles = cloudPlaylist.getMediaFilesHashesMap(false);
            } catch (ServiceException e) {
                logger.error("Cannot retrieve list of MD5", e);
            } catch (LoginException e) {
                // Login errors are passed on through fireGlobally instead of being logged, and the
                // list stays null.
                e.fireGlobally();
            }
        }
        return mediaFiles;
    }

    public static void clearMediaFiles() {
        mediaFiles = null;
    }

    public NotifyOnCloudServiceJob(String name, DBService dbService, Action action) {
        super(name);
        this.dbService = dbService;
        this.action = action;
        this.args = this.action.getArgs();
    }

    @Override
    public Object doTask() {
        String token = args.getFileName();
        // The token is recorded only here, after start has found it free, so a job whose start
        // runs while it is recorded is refused until end removes it.
        _jobsRunning.put(token, this);
        MediaFileTable mediaTable = dbService.find(token);
        if (mediaTable == null) {
            log.error("No MediaFile found into DB: " + token);
            return null;
        }

        String filePath = mediaTable != null ? mediaTable.getFullpath() : "";
        File file = new File(filePath);
        if (!file.exists() || file.isDirectory()) {
            log.error("Invalid file specified. It doesn't exist or is a directory: " + file.getAbsolutePath());
            return null;
        }

        // The hash is taken from the file's content, so a renamed or moved copy of a file already
        // uploaded still counts as present.
        MD5 md5 = new MD5("md5 of the file", file);
        String md5Hash = md5.digest();

        // A match on the cloud ends the job with null and no upload.
        boolean result = checkMediaFile(md5Hash);
        if (result) {
            log.warn("File is already on cloud: " + file.getAbsolutePath());
            return null;
        }

        MediaFile mediaFile = new MediaFile(StaticAudioBox.getAudioBox());
        uploadServiceJob = new UploadMediaFileServiceJob();
        // Both exceptions are caught, so mediaFile is returned even when the upload failed. The
        // hash is set and added to the shared list only after uploadMediaFile returns normally,
        // which lets later jobs for the same content skip the upload.
        try {
            uploadServiceJob.uploadMediaFile(mediaFile, mediaTable, file);
            
            mediaFile.setHash(md5Hash);
            if (getMediaFiles() != null)
                getMediaFiles().add(mediaFile);
        } catch (ServiceException e) {
            log.error("Error while uploading MediaFile", e);
        } catch (LoginException e) {
            log.error("LoginError", e);
            e.fireGlobally();
        }

        return mediaFile;
    }

    @Override
    public void stop() {
        super.stop();
        // Only an upload that doTask has already created can be cancelled; before that there is
        // nothing to stop.
        if (uploadServiceJob != null)
            uploadServiceJob.cancel();
    }

    @Override
    public boolean start() {
        String token = args.getFileName();
        // Records whether this job took the token, so that end removes it only for the job that
        // owns it and never for a refused duplicate.
        hasStarted = !_jobsRunning.containsKey(token);
        return hasStarted;
    }

    @Override
    public void end(Object result) {
        if (hasStarted) {
            String token = args.getFileName();
            _jobsRunning.remove(token);
        }
    }

    private boolean checkMediaFile(String md5) {
        // When the hash list cannot be had, the file counts as not on the cloud, so the upload
        // goes ahead.
        if (getMediaFiles() == null)
            return false;

        Iterator<MediaFile> iterator = getMediaFiles().iterator();
        MediaFile mf;
        // Scans the list in order and stops at the first entry whose hash equals md5; an entry
        // with a null hash never matches.
        do {
            if (!iterator.hasNext())
                return false;
            mf = iterator.next();
        } while (!md5.equals(mf.getHash()));
        return true;
    }
}
