package fm.audiobox.log;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.Status;

import fm.audiobox.IAbxApplication;

/**
 * Logback property definer that supplies the application's working directory, for example as the
 * folder for log files. The status and context methods are deliberately no-ops.
 */
public class LogFile implements PropertyDefiner {

    /**
     * Read once, when the class is loaded. If the working directory changes later, this value is
     * not updated.
     */
    private static String appPath = IAbxApplication.getWorkingDirectory();

    @Override
    public void addError(String arg0) {}

    @Override
    public void addError(String arg0, Throwable arg1) {}

    @Override
    public void addInfo(String arg0) {}

    @Override
    public void addInfo(String arg0, Throwable arg1) {}

    @Override
    public void addStatus(Status arg0) {}

    @Override
    public void addWarn(String arg0) {}

    @Override
    public void addWarn(String arg0, Throwable arg1) {}

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void setContext(Context arg0) {}

    public String getPropertyValue() {
        return appPath;
    }
}
