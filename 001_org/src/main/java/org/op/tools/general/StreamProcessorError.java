/*
 * Reads a child process's error stream line by line on a daemon thread. Only lines that contain
 * "error" in any letter case are logged and passed to each observer. Reading continues until the
 * stream ends or fails, which keeps the pipe drained while the process runs.
 */
package org.op.tools.general;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.logging.Logger;
import org.op.tools.observers.Delegs;

/** drains a process's error stream on its own thread and passes the real error lines on */
public class StreamProcessorError extends Thread {
    /**
     * Copy-on-write lets observers be added while this thread iterates over them.
     */
    public final List<Delegs.StringObserver> observerErrors = new CopyOnWriteArrayList<>();
    private final InputStream stream;

    public StreamProcessorError(InputStream stream, String name) {
        super("StreamProcessorError-" + name);
        this.stream = stream;
        // As a daemon, a blocked read does not keep the JVM alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lower-casing also matches Error and ERROR; all other lines are read and dropped.
                if (line.toLowerCase().contains("error")) {
                    Logger.getLogger().log(getName() + ": " + line);
                    for (Delegs.StringObserver o : observerErrors) {
                        o.invoke(line);
                    }
                }
            }
        } catch (IOException e) {
            // stream closed with the process
        }
    }
}
