/*
 * Picks one platform implementation per JVM when the class loads, checking Windows, then Mac, then
 * Linux. Any other OS makes class initialization throw.
 */
package fm.audiobox.platforms;

import fm.audiobox.IAbxApplication;

public class PlatformFactory {

	private static IPlatformUtils platform = null;

	static {
		if (IAbxApplication.WINDOWS) {
			platform = new WindowsPlatform();
		} else if (IAbxApplication.MAC) {
			platform = new MacPlatform();
		} else if (IAbxApplication.LINUX) {
			platform = new LinuxPlatform();
		} else {
			throw new RuntimeException("No platform supported: " + IAbxApplication.OS);
		}
	}

	public static IPlatformUtils getPlatform() {
		return platform;
	}

	public static boolean setStartupAtLogin(boolean value) {
		if (platform == null) {
			return false;
		}
		// On the default platform setStartup always returns false.
		return platform.setStartup(value);
	}

}
