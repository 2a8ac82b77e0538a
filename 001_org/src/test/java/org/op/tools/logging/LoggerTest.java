/*
 * Writes through the shared Logger.getLogger() and through a separately built Logger, then reads
 * the log from both, so both must feed one collected log. It checks the order of plain lines and
 * of an exception with its stack trace, then that four threads logging 50 lines each keep every
 * thread's own lines in order.
 */
package org.op.tools.logging;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The log collects every line, in order, from the static and the app's logger and from all threads. */
public class LoggerTest {

    @Test
    public void logCollectsEveryLineInOrder() throws Exception {
        Logger.getLogger().log("t13 first");
        Logger appLogger = new Logger();
        appLogger.log("t13 second");
        Logger.getLogger().log(new IllegalStateException("t13 boom"));
        appLogger.finish();
        String log = Logger.getLogger().getFullMessage();
        // indexOf finds the first match, so each marker text must occur only once in the log.
        int first = log.indexOf("t13 first"), second = log.indexOf("t13 second"), boom = log.indexOf("java.lang.IllegalStateException: t13 boom");
        assertTrue(first >= 0 && first < second && second < boom);
        // The search starts at the exception line, so a stack frame of this test must follow it.
        assertTrue(log.indexOf("at org.op.tools.logging.LoggerTest", boom) > boom);

        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            final int tt = t;
            threads.add(new Thread(() -> {
                // The trailing semicolon stops line1 from matching inside line10 through line19.
                for (int i = 0; i < 50; i++) Logger.getLogger().log("t13 thread" + tt + " line" + i + ";");
            }));
        }
        for (Thread t : threads) t.start();
        for (Thread t : threads) t.join();
        // Read through appLogger after finish, yet it must still hold the lines the threads wrote
        // through the static logger.
        log = appLogger.getFullMessage();
        for (int t = 0; t < 4; t++) {
            int last = -1;
            for (int i = 0; i < 50; i++) {
                int at = log.indexOf("t13 thread" + t + " line" + i + ";");
                // Only each thread's own order is checked; lines of different threads may
                // interleave. Since last starts at -1, the check also proves every line was found.
                assertTrue(at > last);
                last = at;
            }
        }
    }
}
