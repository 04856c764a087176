/*
 * Stand-in for the cloud client library's user model (not served by any registry), filled from
 * the cloud's answer to the login.
 */
package fm.audiobox.core.models;

public class User {

	public static class Permissions {
		private boolean cloud;
		private boolean local;

		public boolean isCloud() { return cloud; }

		public boolean isLocal() { return local; }
	}

	private String username;
	private String realName;
	private String email;
	private String authToken;
	private String acceptedExtensions;
	private long mediaFilesCount;
	private long playlistsCount;
	private long totalPlayCount;
	private Permissions permissions;

	public String getUsername() { return username; }

	public String getRealName() { return realName; }

	public String getEmail() { return email; }

	public String getAuthToken() { return authToken; }

	/** comma separated, without spaces: "mp3,m4a,..." */
	public String getAcceptedExtensions() { return acceptedExtensions; }

	public long getMediaFilesCount() { return mediaFilesCount; }

	public long getPlaylistsCount() { return playlistsCount; }

	public long getTotalPlayCount() { return totalPlayCount; }

	public Permissions getPermissions() { return permissions; }
}
