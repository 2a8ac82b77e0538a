/*
 * Points user.home at a temporary directory and checks that a first JustOneLock reports no active
 * instance and creates t10app.tmp there, that a second lock with the same name reports one, and
 * that another name does not. The finally block restores the property.
 */
package org.op.tools.misc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.op.tools.application.OsTools;

/** Single-instance lock. */
public class JustOneLockTest {

    @Test
    public void secondInstanceIsRefused() throws Exception {
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", dir.getPath());
        try {
            // OsTools.getUserDir must follow the changed property, or the lock file would land in
            // the real home.
            assertEquals(dir.getPath(), OsTools.getUserDir());
            assertFalse(new JustOneLock("t10app").isAppActive());
            assertTrue(new File(dir, "t10app.tmp").exists());
            assertTrue(new JustOneLock("t10app").isAppActive());
            assertFalse(new JustOneLock("t10other").isAppActive());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
