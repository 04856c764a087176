/*
 * Hands Logback the application's working directory as a property value, so its configuration can
 * use it, for example in a log file path. The directory is read once, when the class loads, and
 * every call returns that same value.
 */
package fm.audiobox.log;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.Status;

import fm.audiobox.IAbxApplication;

public class LogFile implements PropertyDefiner {

    private static String appPath = IAbxApplication.getWorkingDirectory();

    /**
     * The status methods required by the interface are empty, so anything Logback reports through
     * them is dropped.
     */
    @Override
    public void addError(String msg) {}

    @Override
    public void addError(String msg, Throwable t) {}

    @Override
    public void addInfo(String msg) {}

    @Override
    public void addInfo(String msg, Throwable t) {}

    @Override
    public void addStatus(Status status) {}

    @Override
    public void addWarn(String msg) {}

    @Override
    public void addWarn(String msg, Throwable t) {}

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void setContext(Context context) {}

    public String getPropertyValue() {
        return appPath;
    }
}
