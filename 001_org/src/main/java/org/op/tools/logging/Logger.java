package org.op.tools.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.op.tools.app.JavaApplication;

/** the log of the app: every line goes to the console and to one shared buffer,
 * which finish() writes to log.txt beside the app's database */
public class Logger {
    /**
     * StringBuffer is synchronized, so lines from several threads can be appended at once.
     */
    private static final StringBuffer LOG = new StringBuffer();
    private static Logger logger;

    public Logger() {
        // Each new Logger replaces the shared instance. The buffer is static, so it stays shared
        // anyway.
        logger = this;
    }

    /** the shared logger, works before any app exists */
    public static synchronized Logger getLogger() {
        if (logger == null) {
            logger = new Logger();
        }
        return logger;
    }

    public void log(String line) {
        // A new SimpleDateFormat is made per call, since its instances are not thread-safe.
        String s = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line + System.lineSeparator();
        LOG.append(s);
        System.out.print(s);
    }

    public void log(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(sw.toString());
    }

    /** writes the log to the file log.txt beside the app's database */
    public void finish() {
        JavaApplication app = JavaApplication.getApp();
        // Without an app or a database path there is no folder for the log, so nothing is written.
        if (app == null || app.getDataBasePath() == null) {
            return;
        }
        // Overwrites log.txt with the whole buffer on each call.
        try (FileWriter w = new FileWriter(new File(app.getDataBasePath()).getAbsoluteFile().getParentFile() + File.separator + "log.txt")) {
            w.write(getFullMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getFullMessage() {
        return LOG.toString();
    }
}
