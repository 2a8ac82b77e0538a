/*
 * Starts a local stub vendor server with the version strings 1.2.0 and 1.0.0, then asks
 * VersionCheck about several client versions and checks the state its observer reports. The check
 * helper registers an observer that completes a future, starts the asynchronous check and waits up
 * to 20 seconds, so each call blocks until the observer has fired. The server is stopped in the
 * finally block. A last check against the now closed port must still reach the observer, and it
 * must answer unknown.
 */
package org.op.tools.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.VendorServer;

public class VersionCheckTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** the state and message the observer got for the given version */
    private Object[] check(String url, String version) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        VersionCheck check = new VersionCheck();
        // The observer gets the checked URL first, but it is stored last, so index 0 holds the
        // state and index 1 the message.
        check.stateCheckedObservers.add((v, state, message) -> result.complete(new Object[] { state, message, v }));
        check.beginCheckVersion(url + "?v=" + version, version);
        Object[] got = result.get(20, TimeUnit.SECONDS);
        assertEquals(url + "?v=" + version, got[2]);
        return got;
    }

    @Test
    public void reportsEachState() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back from the server
        // address.
        HttpServer server = VendorServer.start(0, tmp.newFolder("files"), tmp.newFolder("reports"), "1.2.0", "1.0.0");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/versioncheck";
        try {
            assertEquals(VersionCheck.STATE_VALID, check(url, "1.2.0")[0]);

            // 1.1.9 lies below 1.2.0 but above 1.0.0 and counts as deprecated, and the message
            // must name 1.2.0.
            Object[] deprecated = check(url, "1.1.9");
            assertEquals(VersionCheck.STATE_DEPRECATED, deprecated[0]);
            assertTrue(deprecated[1].toString().contains("1.2.0"));

            // 0.9.9 lies below both server versions and counts as expired.
            Object[] expired = check(url, "0.9.9");
            assertEquals(VersionCheck.STATE_EXPIRED, expired[0]);
            assertTrue(expired[1].toString().contains("1.2.0"));
        } finally {
            server.stop(0);
        }
        // no server: unknown
        assertEquals(VersionCheck.STATE_UNKNOWN, check(url, "1.2.0")[0]);
    }
}
