/*
 * Sends error reports to an Airbrake service through AirbrakeNotifier. Each report overload builds
 * session data from the configuration and StaticAudioBox properties, wraps it with the message and
 * a backtrace in an AirbrakeNotice, and passes the notice to _report. _report rate-limits using
 * the shared ts and time fields, then sends on a new background thread and only logs the result.
 */
package fm.audiobox;

import airbrake.AirbrakeNotice;
import airbrake.AirbrakeNotifier;
import airbrake.Backtrace;

import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.IReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirBrakeReport implements IReport {

    private static Logger log = LoggerFactory.getLogger(AirBrakeReport.class);

    private static final int THRESHOLD = 8;
    private static int THRESHOLD_TIME = 1000 * 15; // 15 seconds

    private AirbrakeNotifier notifier;
    private String key;
    private IConfiguration configuration;

    /**
     * Time in milliseconds of the last report that was not dropped, and the count of reports
     * accepted within THRESHOLD_TIME of their predecessor; ts starts at 0, so the first report
     * always resets the count.
     */
    private long ts = 0L;
    private int time = 0;

    public AirBrakeReport (IConfiguration config, String key, String url) {
        this.configuration = config;
        this.notifier = new AirbrakeNotifier(url);
        this.key = key;
    }

    private Map<String, Object> formatExtraData () {
        Map<String, Object> data = new HashMap <String, Object>();
        // The user agent is always included, while the user email and the upload and stream
        // folders are added only when present or enabled.
        data.put("UA", this.configuration.getUserAgent());

        if(StaticAudioBox.getCurrentUser() != null && StaticAudioBox.getCurrentUser().getEmail() != null){
            data.put("User", StaticAudioBox.getCurrentUser().getEmail());
        }

        if(StaticAudioBox.getPropertyBool("fm.audiobox.upload.enabled")){
            data.put("UploadFolder", StaticAudioBox.getProperty("fm.audiobox.upload.repository"));
        }

        if(StaticAudioBox.getPropertyBool("fm.audiobox.stream.enabled")){
            data.put("StreamFolder", StaticAudioBox.getProperty("fm.audiobox.stream.repository"));
        }

        return data;
    }

    @Override
    public void report (String message, String extra) {
        final Map<String, Object> sessiondata = formatExtraData();
        if(extra != null) sessiondata.put("extra", extra);
        // With no exception, the backtrace holds only the message text, and the error class comes
        // from the current thread's stack.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        final AirbrakeNotice notice = new AirbrakeNotice(this.key,
                "AudioBox.fm Desktop",
                configuration.getEnvironment().toString(),
                message,
                st.length > 0 ? st[0].getClassName() : null,
                new Backtrace(Arrays.asList(new String[]{message})),
                sessiondata,
                sessiondata,
                new HashMap<String, Object>(),
                new ArrayList<String>(),
                true, null, null);
        this._report(notice);
    }

    @Override
    public void report (Throwable exception, String extra) {
        // The exception's message becomes the notice message, which may be null, and no extra
        // key/value pairs are sent.
        report(exception.getMessage(), exception, extra);
    }

    @Override
    public void report (String message, Throwable exception, String extra) {
        report(message, exception, extra, new String[0]);
    }

    @Override
    public void report (String message, Throwable exception, String extra, String... data) {
        final Map<String, Object> sessiondata = formatExtraData();

        // Unlike the message-only overload, an empty extra string is left out here.
        if(extra != null && !"".equals(extra)) sessiondata.put("extra", extra);

        String key = "";
        String value = "";

        // data holds alternating key/value pairs
        int l = data.length;
        // Example: data {"a","1","","2","b"} stores a=1, skips the pair with the empty key, and
        // ignores the unpaired trailing "b"; a key such as "UA" overwrites the default entry.
        for (int i = 0; i < l; i++) {
            if(i % 2 == 0) key = data[i];
            else{
                value = data[i];
                if(key != null && !"".equals(key)){
                    sessiondata.put(key, value);
                    key = value = "";
                }
            }
        }

        final Backtrace bt = new Backtrace(exception).newBacktrace(exception);
        // The top frame's class name is sent as the error class, or null when the stack trace is
        // empty.
        StackTraceElement[] st = exception.getStackTrace();
        final AirbrakeNotice notice = new AirbrakeNotice(this.key,
                "AudioBox.fm Desktop",
                configuration.getEnvironment().toString(),
                message,
                st.length > 0 ? st[0].getClassName() : null,
                bt,
                sessiondata,
                sessiondata,
                new HashMap<String, Object>(),
                new ArrayList<String>(),
                true, null, null);
        this._report(notice);
    }

    public void _report (final AirbrakeNotice notice){
        long now = System.currentTimeMillis();
        // Trace with THRESHOLD 8 and a 15 s window: calls two to ten, each within 15 s of the last
        // one sent, raise time to 9, so the eleventh is dropped. Dropped calls leave ts unchanged,
        // so sending resumes 15 s after the last sent report.
        if(now - this.ts < THRESHOLD_TIME){
            log.info("Sending report before "+THRESHOLD_TIME + "ms - " + (this.time+1));
            if(this.time > THRESHOLD) {
                log.warn("Too many request for sending error on remote service");
                return;
            }
            this.time++;
        }else{
            log.info("resetting 'times' for sending error log on remote service");
            this.time = 0;
        }
        this.ts = now;
        // Sending runs on its own thread so the caller never waits on the network; any status
        // outside 200–299 is only logged.
        Thread t = new Thread(){
            @Override public void run() {
                int result = notifier.notify(notice);
                if(result >= 200 && result < 300)
                    log.debug("successfully send report");
                else log.error("Error occurred while sending report: "+result);
            }
        };
        t.start();
    }
}
